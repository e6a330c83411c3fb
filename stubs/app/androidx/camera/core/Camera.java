// Stand-in for CameraX 1.0's API, written for this project: a camera device can't be had under
// Robolectric. Only the members the app calls are here. The "device" is one still frame per lens:
// a 640x480 bitmap of one plain colour, blue for the back lens and orange for the front lens.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.Futures;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** One camera (lens) and the use cases bound to it. */
public final class Camera {
    /** Colour of the back lens frame (opaque blue). */
    static final int BACK_COLOR = 0xFF2060C0;
    /** Colour of the front lens frame (opaque orange). */
    static final int FRONT_COLOR = 0xFFC06020;

    private final Bitmap frame;
    private final MutableLiveData<Integer> torchState = new MutableLiveData<>();
    private final List<UseCase> useCases = new ArrayList<>();
    private final CameraInfo cameraInfo = () -> torchState;
    private final CameraControl cameraControl = torch -> {
        setTorch(torch);
        return Futures.immediateVoidFuture();
    };

    /** Made by ProcessCameraProvider, one per lens. */
    public Camera(int lensFacing) {
        frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        frame.eraseColor(lensFacing == CameraSelector.LENS_FACING_FRONT ? FRONT_COLOR : BACK_COLOR);
        setTorch(false);
    }

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    public CameraControl getCameraControl() {
        return cameraControl;
    }

    /** Binds use cases to this camera (used by ProcessCameraProvider). */
    public void attach(UseCase... cases) {
        for (UseCase useCase : cases) {
            if (useCase.getCamera() != null && useCase.getCamera() != this) {
                throw new IllegalStateException("Use case is already bound to another camera");
            }
        }
        for (UseCase useCase : cases) {
            if (useCase.getCamera() == null) {
                useCases.add(useCase);
                useCase.onAttached(this);
            }
        }
    }

    /** Unbinds all use cases (used by ProcessCameraProvider). The camera closes: torch goes off. */
    public void detachAll() {
        if (useCases.isEmpty()) {
            return;
        }
        List<UseCase> detached = new ArrayList<>(useCases);
        useCases.clear();
        for (UseCase useCase : detached) {
            useCase.onDetached();
        }
        setTorch(false);
    }

    Bitmap getFrame() {
        return frame;
    }

    /** Writes the current frame to out as JPEG bytes. */
    void writeFrame(OutputStream out) throws IOException {
        if (!frame.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
            throw new IOException("JPEG compression failed");
        }
    }

    private void setTorch(boolean on) {
        // LiveData may only be set on the main thread; from elsewhere the value is posted there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            torchState.setValue(on ? 1 : 0);
        } else {
            torchState.postValue(on ? 1 : 0);
        }
    }
}
