// Stand-in for androidx.camera.core.ImageAnalysisConfig of CameraX camera-core 1.0.0-alpha, which Maven
// Central does not serve. Own code, written from the app's callers (ux/VideoPushFragment). The
// stand-in camera makes the same frames for each lens and rotation: only the resolution is kept.
package androidx.camera.core;

import android.util.Size;

public final class ImageAnalysisConfig {
    final Size targetResolution;

    private ImageAnalysisConfig(Builder b) {
        targetResolution = b.targetResolution;
    }

    public static final class Builder {
        private Size targetResolution = new Size(640, 480);

        public Builder setLensFacing(CameraX.LensFacing lensFacing) {
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public Builder setTargetResolution(Size resolution) {
            targetResolution = resolution;
            return this;
        }

        public Builder setImageReaderMode(ImageAnalysis.ImageReaderMode mode) {
            return this;
        }

        public ImageAnalysisConfig build() {
            return new ImageAnalysisConfig(this);
        }
    }
}
