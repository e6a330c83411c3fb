// Stand-in for CameraX 1.0's API, written for this project: a camera device can't be had under
// Robolectric. Only the members the app calls are here. A picture is the bound camera's frame
// saved as a real JPEG file.
package androidx.camera.core;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

/** Takes pictures from the bound camera. */
public final class ImageCapture extends UseCase {
    public static final int ERROR_FILE_IO = 1;
    public static final int ERROR_INVALID_CAMERA = 4;

    private ImageCapture() {
    }

    /**
     * Writes the frame to the file before returning, then runs onImageSaved on the executor.
     * When unbound or the file can't be written, runs onError on the executor instead.
     */
    public void takePicture(OutputFileOptions options, Executor executor,
            OnImageSavedCallback callback) {
        Camera camera = getCamera();
        if (camera == null) {
            ImageCaptureException error = new ImageCaptureException(ERROR_INVALID_CAMERA,
                    "Not bound to a valid camera", null);
            executor.execute(() -> callback.onError(error));
            return;
        }
        try (OutputStream out = new FileOutputStream(options.file)) {
            camera.writeFrame(out);
        } catch (IOException e) {
            options.file.delete();
            ImageCaptureException error = new ImageCaptureException(ERROR_FILE_IO,
                    "Cannot save picture: " + e.getMessage(), e);
            executor.execute(() -> callback.onError(error));
            return;
        }
        executor.execute(() -> callback.onImageSaved(new OutputFileResults()));
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static final class OutputFileOptions {
        final File file;

        private OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static final class OutputFileResults {
        /** Null for a file output, as in CameraX. */
        public Uri getSavedUri() {
            return null;
        }
    }

    public static final class Builder {
        /** Accepted and ignored: the frame is always 640x480. */
        public Builder setTargetAspectRatio(int aspectRatio) {
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture();
        }
    }
}
