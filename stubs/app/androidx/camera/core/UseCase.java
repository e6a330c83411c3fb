// Stand-in for CameraX 1.0's API, written for this project: a camera device can't be had under
// Robolectric. Only the members the app calls are here.
package androidx.camera.core;

/** Common base of Preview, ImageCapture and VideoCapture. A use case is bound to one camera. */
public abstract class UseCase {
    private Camera camera;

    UseCase() {
    }

    /** The camera this use case is bound to, or null. */
    Camera getCamera() {
        return camera;
    }

    void onAttached(Camera camera) {
        this.camera = camera;
    }

    void onDetached() {
        camera = null;
    }
}
