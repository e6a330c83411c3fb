// Stand-in for CameraX 1.0's API, written for this project: a camera device can't be had under
// Robolectric. Only the members the app calls are here. The process has a back and a front camera.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/** Binds use cases to the process's cameras. */
public final class ProcessCameraProvider {
    private static ProcessCameraProvider instance;

    private final Camera backCamera = new Camera(CameraSelector.LENS_FACING_BACK);
    private final Camera frontCamera = new Camera(CameraSelector.LENS_FACING_FRONT);

    private ProcessCameraProvider() {
    }

    /** The process-wide provider, in an already completed future. */
    public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(
            Context context) {
        if (instance == null) {
            instance = new ProcessCameraProvider();
        }
        return Futures.immediateFuture(instance);
    }

    public boolean hasCamera(CameraSelector cameraSelector)
            throws CameraInfoUnavailableException {
        return cameraFor(cameraSelector) != null;
    }

    /**
     * Binds the use cases to the selected camera and returns it. The lifecycle owner is not
     * observed: use cases stay bound until unbindAll.
     */
    public Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector,
            UseCase... useCases) {
        Camera camera = cameraFor(cameraSelector);
        if (camera == null) {
            throw new IllegalArgumentException(
                    "No camera with lens facing " + cameraSelector.getLensFacing());
        }
        camera.attach(useCases);
        return camera;
    }

    /** Unbinds every use case from both cameras; each camera's torch goes off. */
    public void unbindAll() {
        backCamera.detachAll();
        frontCamera.detachAll();
    }

    private Camera cameraFor(CameraSelector cameraSelector) {
        switch (cameraSelector.getLensFacing()) {
            case CameraSelector.LENS_FACING_BACK:
                return backCamera;
            case CameraSelector.LENS_FACING_FRONT:
                return frontCamera;
            default:
                return null;
        }
    }
}
