// Stand-in for androidx.camera.core.CameraInfoUnavailableException of CameraX camera-core 1.0.0-alpha,
// which Maven Central does not serve. Own code, written from the app's callers (video push).
package androidx.camera.core;

public class CameraInfoUnavailableException extends Exception {
    public CameraInfoUnavailableException(String message) {
        super(message);
    }
}
