// Stand-in for androidx.camera.core.UseCase of CameraX camera-core 1.0.0-alpha, which Maven Central
// does not serve. Own code: only the base type CameraX.bindToLifecycle takes, plus the hooks through
// which the stand-in camera (CameraX) feeds its generated frames to bound use cases.
package androidx.camera.core;

public abstract class UseCase {
    void onBind() {}

    /** Called on the camera thread for every generated frame while bound. */
    abstract void onFrame(int counter, byte y, byte u, byte v);

    void onUnbind() {}
}
