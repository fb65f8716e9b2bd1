// Stand-in for androidx.camera.core.ImageAnalysis of CameraX camera-core 1.0.0-alpha, which Maven
// Central does not serve. Own code, written from the app's callers (ux/VideoPushFragment). While bound,
// each frame of the stand-in camera (CameraX) reaches the analyzer on its executor as a YUV_420_888
// image of the target resolution: one solid colour with a white band that moves with the frame
// counter. As with ACQUIRE_LATEST_IMAGE, a frame that comes while the analyzer is busy is dropped.
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.util.Size;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageAnalysis extends UseCase {
    public enum ImageReaderMode { ACQUIRE_LATEST_IMAGE }

    public interface Analyzer {
        void analyze(ImageProxy image, int rotationDegrees);
    }

    private final Size size;
    private final AtomicBoolean busy = new AtomicBoolean();
    private volatile Executor executor;
    private volatile Analyzer analyzer;

    public ImageAnalysis(ImageAnalysisConfig config) {
        size = config.targetResolution;
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    @Override
    void onFrame(int counter, byte y, byte u, byte v) {
        final Analyzer a = analyzer;
        if (a == null || !busy.compareAndSet(false, true)) return;
        int w = size.getWidth(), h = size.getHeight();
        byte[] luma = new byte[w * h], cb = new byte[w * h / 4], cr = new byte[w * h / 4];
        Arrays.fill(luma, y);
        int band = (counter * 8) % h;
        Arrays.fill(luma, band * w, Math.min(band + 8, h) * w, (byte) 235);
        Arrays.fill(cb, u);
        Arrays.fill(cr, v);
        final ImageProxy image = new Frame(w, h, new Plane(luma, w), new Plane(cb, w / 2), new Plane(cr, w / 2));
        executor.execute(() -> {
            try {
                // rotationDegrees is always 0 in this stub, unlike CameraX, which passes the
                // frame's rotation relative to the target rotation.
                a.analyze(image, 0);
            } finally {
                busy.set(false);
            }
        });
    }

    private static final class Frame implements ImageProxy {
        private final int width, height;
        private final PlaneProxy[] planes;

        Frame(int width, int height, PlaneProxy... planes) {
            this.width = width;
            this.height = height;
            this.planes = planes;
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public PlaneProxy[] getPlanes() { return planes; }
    }

    private static final class Plane implements ImageProxy.PlaneProxy {
        private final ByteBuffer buffer;
        private final int rowStride;

        Plane(byte[] bytes, int rowStride) {
            buffer = ByteBuffer.wrap(bytes);
            this.rowStride = rowStride;
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return 1; }
        @Override public ByteBuffer getBuffer() { return buffer; }
    }
}
