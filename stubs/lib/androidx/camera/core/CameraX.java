// Stand-in for androidx.camera.core.CameraX of CameraX camera-core 1.0.0-alpha, which Maven Central
// does not serve. Own code, written from the app's callers (ux/VideoPushFragment). The camera is a
// device, so this one makes plain generated frames: about 10 a second on a background thread while
// any use case is bound, until unbindAll. Each frame is one solid colour that changes with a frame
// counter. It has both lenses.
package androidx.camera.core;

import androidx.lifecycle.LifecycleOwner;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CameraX {
    public enum LensFacing { FRONT, BACK }

    private static final List<UseCase> bound = new ArrayList<>();
    private static Thread camera;

    private CameraX() {}

    /**
     * Always true here for either lens, unlike CameraX, which asks the device's cameras.
     */
    public static boolean hasCameraWithLensFacing(LensFacing lensFacing) throws CameraInfoUnavailableException {
        return true;
    }

    public static String getCameraWithLensFacing(LensFacing lensFacing) throws CameraInfoUnavailableException {
        return String.valueOf(lensFacing.ordinal());
    }

    /**
     * lifecycleOwner is ignored here: frames start at once and stop only at unbindAll, while
     * CameraX starts and stops bound use cases with the owner's lifecycle.
     */
    public static synchronized void bindToLifecycle(LifecycleOwner lifecycleOwner, UseCase... useCases) {
        bound.addAll(Arrays.asList(useCases));
        for (UseCase useCase : useCases)
            useCase.onBind();
        if (camera == null) {
            camera = new Thread(CameraX::run, "CameraX stand-in camera");
            camera.start();
        }
    }

    public static synchronized void unbindAll() {
        for (UseCase useCase : bound)
            useCase.onUnbind();
        bound.clear();
        if (camera != null)
            camera.interrupt();
        camera = null;
    }

    private static void run() {
        for (int counter = 0; ; counter++) {
            // Mid-grey luma with the chroma going round the colour circle, one turn in 10 s.
            double angle = 2 * Math.PI * (counter % 100) / 100;
            byte u = (byte) (128 + 100 * Math.cos(angle));
            byte v = (byte) (128 + 100 * Math.sin(angle));
            synchronized (CameraX.class) {
                if (camera != Thread.currentThread()) return;
                for (UseCase useCase : bound)
                    useCase.onFrame(counter, (byte) 128, u, v);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
