// Stand-in for CameraX's ImageInfo, written for this app's calls: the rotation of a frame.
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
