// Stand-in for androidx.camera.core.PreviewConfig of CameraX camera-core 1.0.0-alpha, which Maven
// Central does not serve. Own code, written from the app's callers (ux/VideoPushFragment).
package androidx.camera.core;

import android.util.Size;

public final class PreviewConfig {
    final CameraX.LensFacing lensFacing;
    final int targetRotation;
    final Size targetResolution;

    private PreviewConfig(Builder b) {
        lensFacing = b.lensFacing;
        targetRotation = b.targetRotation;
        targetResolution = b.targetResolution;
    }

    public static final class Builder {
        private CameraX.LensFacing lensFacing = CameraX.LensFacing.BACK;
        private int targetRotation;
        private Size targetResolution = new Size(640, 480);

        public Builder setLensFacing(CameraX.LensFacing lensFacing) {
            this.lensFacing = lensFacing;
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            targetRotation = rotation;
            return this;
        }

        public Builder setTargetResolution(Size resolution) {
            targetResolution = resolution;
            return this;
        }

        public PreviewConfig build() {
            return new PreviewConfig(this);
        }
    }
}
