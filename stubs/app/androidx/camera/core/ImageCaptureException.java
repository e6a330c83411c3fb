// Stand-in for CameraX 1.0's API, written for this project: a camera device can't be had under
// Robolectric. Only the members the app calls are here.
package androidx.camera.core;

/** Reports a failed picture; the error code is one of ImageCapture's ERROR_ constants. */
public class ImageCaptureException extends Exception {
    private final int imageCaptureError;

    public ImageCaptureException(int imageCaptureError, String message, Throwable cause) {
        super(message, cause);
        this.imageCaptureError = imageCaptureError;
    }

    public int getImageCaptureError() {
        return imageCaptureError;
    }
}
