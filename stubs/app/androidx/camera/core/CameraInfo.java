// Stand-in for CameraX 1.0's API, written for this project: a camera device can't be had under
// Robolectric. Only the members the app calls are here.
package androidx.camera.core;

import androidx.lifecycle.LiveData;

/** Read-only state of a camera. */
public interface CameraInfo {
    /** Torch state: 0 is off, 1 is on. */
    LiveData<Integer> getTorchState();
}
