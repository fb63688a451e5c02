// Stand-in for CameraX's CameraSelector, written for this app's calls. The stand-in device has one
// camera (ImageFileCamera), which serves whichever lens is asked for.
package androidx.camera.core;

public final class CameraSelector {
    public static final int LENS_FACING_BACK = 1;

    private CameraSelector() {
    }

    public static final class Builder {
        public Builder requireLensFacing(int lensFacing) {
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector();
        }
    }
}
