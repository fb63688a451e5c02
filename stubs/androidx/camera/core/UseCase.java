// Stand-in for CameraX's UseCase, written for this app's calls: what ProcessCameraProvider binds.
package androidx.camera.core;

public abstract class UseCase {
}
