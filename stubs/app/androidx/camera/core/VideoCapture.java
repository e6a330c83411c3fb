// Stand-in for CameraX 1.0's API, written for this project: a camera device can't be had under
// Robolectric. Only the members the app calls are here. There is no video encoder: a recording
// file holds the camera's frame as JPEG bytes twice, once written at start and once at stop.
package androidx.camera.core;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

/** Records from the bound camera into a file. */
public final class VideoCapture extends UseCase {
    public static final int ERROR_RECORDING_IN_PROGRESS = 3;
    public static final int ERROR_FILE_IO = 4;
    public static final int ERROR_INVALID_CAMERA = 5;

    private File file;
    private OutputStream out;
    private Executor executor;
    private OnVideoSavedCallback callback;

    private VideoCapture() {
    }

    /**
     * Opens the file and writes the first frame before returning. When unbound, already
     * recording or the file can't be written, runs onError on the executor instead.
     */
    public void startRecording(OutputFileOptions options, Executor executor,
            OnVideoSavedCallback callback) {
        Camera camera = getCamera();
        if (camera == null) {
            executor.execute(() -> callback.onError(ERROR_INVALID_CAMERA,
                    "Not bound to a valid camera", null));
            return;
        }
        if (out != null) {
            executor.execute(() -> callback.onError(ERROR_RECORDING_IN_PROGRESS,
                    "A recording is already in progress", null));
            return;
        }
        OutputStream stream = null;
        try {
            stream = new FileOutputStream(options.file);
            camera.writeFrame(stream);
        } catch (IOException e) {
            closeQuietly(stream);
            options.file.delete();
            executor.execute(() -> callback.onError(ERROR_FILE_IO,
                    "Cannot write video: " + e.getMessage(), e));
            return;
        }
        this.file = options.file;
        this.out = stream;
        this.executor = executor;
        this.callback = callback;
    }

    /**
     * Writes the last frame and closes the file, then runs onVideoSaved (or onError) on the
     * executor given to startRecording. Does nothing when not recording.
     */
    public void stopRecording() {
        if (out == null) {
            return;
        }
        File savedFile = file;
        OutputStream stream = out;
        Executor savedExecutor = executor;
        OnVideoSavedCallback savedCallback = callback;
        file = null;
        out = null;
        executor = null;
        callback = null;
        try (stream) {
            getCamera().writeFrame(stream);
        } catch (IOException e) {
            savedFile.delete();
            savedExecutor.execute(() -> savedCallback.onError(ERROR_FILE_IO,
                    "Cannot write video: " + e.getMessage(), e));
            return;
        }
        savedExecutor.execute(() -> savedCallback.onVideoSaved(new OutputFileResults()));
    }

    /** Unbinding ends a running recording, which is saved as by stopRecording. */
    @Override
    void onDetached() {
        stopRecording();
        super.onDetached();
    }

    private static void closeQuietly(OutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
                // The write already failed; that error is the one reported.
            }
        }
    }

    public interface OnVideoSavedCallback {
        void onVideoSaved(OutputFileResults outputFileResults);

        void onError(int videoCaptureError, String message, Throwable cause);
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

        public VideoCapture build() {
            return new VideoCapture();
        }
    }
}
