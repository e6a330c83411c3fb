// Stand-in for CameraX 1.0's API, written for this project: a camera device can't be had under
// Robolectric. Only the members the app calls are here.
package androidx.camera.core;

import android.graphics.Bitmap;

/** Shows the bound camera's frame through a surface provider (PreviewView's). */
public final class Preview extends UseCase {
    /** Receives the frames of the bound camera. */
    public interface SurfaceProvider {
        void showFrame(Bitmap frame);
    }

    private SurfaceProvider surfaceProvider;

    private Preview() {
    }

    /** Sets the provider; if the preview is bound, the camera's frame is shown at once. */
    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
        showFrame();
    }

    @Override
    void onAttached(Camera camera) {
        super.onAttached(camera);
        showFrame();
    }

    private void showFrame() {
        Camera camera = getCamera();
        if (camera != null && surfaceProvider != null) {
            surfaceProvider.showFrame(camera.getFrame());
        }
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
