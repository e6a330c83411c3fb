// Stand-in for CameraX 1.0's API, written for this project: a camera device can't be had under
// Robolectric. Only the members the app calls are here.
package androidx.camera.core;

/** Reports a failed picture; imageCaptureError is one of ImageCapture's ERROR_ constants. */
public class ImageCaptureException extends Exception {

    public ImageCaptureException(int imageCaptureError, String message, Throwable cause) {
        super(message, cause);
    }
}
