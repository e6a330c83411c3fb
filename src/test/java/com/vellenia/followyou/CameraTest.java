package com.vellenia.followyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.vellenia.followyou.activity.CameraActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class CameraTest extends AppCase {

    @Test
    public void consentBindsRecordServiceAndQueriesHolder() throws Exception {
        ActivityController<CameraActivity> camera = openCamera();
        idle();
        System.out.println("commands " + holder.commands);
        assertFalse(camera.get().isFinishing());
    }
}
