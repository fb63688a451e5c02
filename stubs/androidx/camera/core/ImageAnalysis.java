// Stand-in for CameraX's ImageAnalysis, written for this app's calls: the use case that hands camera
// frames to an analyzer on the analyzer's executor. The stand-in camera (ImageFileCamera) sends frames
// of the image file's own size and drops those that come while the analyzer still holds one, as
// STRATEGY_KEEP_ONLY_LATEST asks; the target aspect ratio is not used.
package androidx.camera.core;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private Executor mExecutor;
    private Analyzer mAnalyzer;

    private ImageAnalysis() {
    }

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        mExecutor = executor;
        mAnalyzer = analyzer;
    }

    // Called by ImageFileCamera; returns false when no analyzer is set.
    synchronized boolean deliver(ImageProxy image) {
        if (mAnalyzer == null) {
            return false;
        }
        final Analyzer analyzer = mAnalyzer;
        mExecutor.execute(() -> analyzer.analyze(image));
        return true;
    }

    public static final class Builder {
        public Builder setTargetAspectRatio(int aspectRatio) {
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
