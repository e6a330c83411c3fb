// Stand-in for CameraX 1.0's API, written for this project: a camera device can't be had under
// Robolectric. Only the members the app calls are here.
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

/** Controls of a camera. */
public interface CameraControl {
    /** Turns the torch on or off; the returned future is already complete. */
    ListenableFuture<Void> enableTorch(boolean torch);
}
