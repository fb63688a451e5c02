// Stand-in for CameraX's ImageProxy, written for this app's calls: one camera frame handed to an
// ImageAnalysis.Analyzer. The camera sends no other frame until it is closed.
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
    ImageInfo getImageInfo();

    Image getImage();

    @Override
    void close();
}
