// Stand-in for androidx.camera.core.ImageProxy of CameraX camera-core 1.0.0-alpha, which Maven Central
// does not serve. Own code, written from the app's callers (ux/VideoPushFragment: toNv21, handleFrame).
package androidx.camera.core;

import java.nio.ByteBuffer;

/**
 * CameraX's ImageProxy also has close() and getTimestamp(), absent here.
 */
public interface ImageProxy {
    int getFormat();

    int getWidth();

    int getHeight();

    PlaneProxy[] getPlanes();

    interface PlaneProxy {
        int getRowStride();

        int getPixelStride();

        ByteBuffer getBuffer();
    }
}
