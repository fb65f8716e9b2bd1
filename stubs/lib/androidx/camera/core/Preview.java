// Stand-in for androidx.camera.core.Preview of CameraX camera-core 1.0.0-alpha, which Maven Central
// does not serve. Own code, written from the app's callers (ux/ViewFinderTransformer.kt). When bound,
// it hands a SurfaceTexture of the target resolution to the output listener on the main thread, then
// paints each frame's colour of the stand-in camera (CameraX) into it on a thread of its own.
package androidx.camera.core;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class Preview extends UseCase {
    public interface OnPreviewOutputUpdateListener {
        void onUpdated(PreviewOutput output);
    }

    public static final class PreviewOutput {
        private final SurfaceTexture surfaceTexture;
        private final Size textureSize;

        PreviewOutput(SurfaceTexture surfaceTexture, Size textureSize) {
            this.surfaceTexture = surfaceTexture;
            this.textureSize = textureSize;
        }

        public SurfaceTexture getSurfaceTexture() { return surfaceTexture; }
        public Size getTextureSize() { return textureSize; }
        /**
         * Always 0 in this stub; CameraX gives the rotation between the sensor and the target
         * rotation.
         */
        public int getRotationDegrees() { return 0; }
    }

    private final Size size;
    private final AtomicBoolean painting = new AtomicBoolean();
    private OnPreviewOutputUpdateListener listener;
    private Surface surface;
    private ExecutorService painter;

    public Preview(PreviewConfig config) {
        size = config.targetResolution;
    }

    public void setOnPreviewOutputUpdateListener(OnPreviewOutputUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    void onBind() {
        SurfaceTexture texture = new SurfaceTexture(false);
        texture.setDefaultBufferSize(size.getWidth(), size.getHeight());
        surface = new Surface(texture);
        painter = Executors.newSingleThreadExecutor();
        final PreviewOutput output = new PreviewOutput(texture, size);
        final OnPreviewOutputUpdateListener l = listener;
        if (l != null)
            new Handler(Looper.getMainLooper()).post(() -> l.onUpdated(output));
    }

    @Override
    void onFrame(int counter, byte y, byte u, byte v) {
        if (!painting.compareAndSet(false, true)) return;
        final Surface s = surface;
        final int color = yuvToColor(y & 0xff, (u & 0xff) - 128, (v & 0xff) - 128);
        painter.execute(() -> {
            try {
                Canvas canvas = s.lockCanvas(null);
                canvas.drawColor(color);
                s.unlockCanvasAndPost(canvas);
            } catch (RuntimeException e) {
                // The view finder has released the texture; this frame is not shown.
            } finally {
                painting.set(false);
            }
        });
    }

    @Override
    void onUnbind() {
        painter.execute(surface::release);
        painter.shutdown();
    }

    private static int yuvToColor(int y, int u, int v) {
        return Color.rgb(clamp(y + 1.402 * v), clamp(y - 0.344 * u - 0.714 * v), clamp(y + 1.772 * u));
    }

    private static int clamp(double c) {
        return (int) Math.max(0, Math.min(255, c));
    }
}
