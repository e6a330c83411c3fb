package com.vellenia.followyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.vellenia.followyou.activity.CameraActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

public class CameraTest extends AppCase {

    @Test
    public void consentBindsRecordServiceAndQueriesHolder() throws Exception {
        ActivityController<CameraActivity> camera = openCamera();
        Field field = CameraActivity.class.getDeclaredField("mRecordService");
        field.setAccessible(true);
        Service service = (Service) field.get(camera.get());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        android.app.job.JobScheduler jobs = (android.app.job.JobScheduler) app.getSystemService(Activity.JOB_SCHEDULER_SERVICE);
        assertEquals(1, jobs.getAllPendingJobs().size());
        System.out.println("commands " + holder.commands);
        ImageView countdown = camera.get().findViewById(R.id.iv_sj_countdown);
        assertEquals(R.mipmap.ic_countdown, resOf(countdown.getDrawable()));
        assertFalse(camera.get().isFinishing());
    }

    @Test
    public void shutterSavesScansAndShowsThumbnail() throws Exception {
        ActivityController<CameraActivity> camera = openCamera();
        camera.get().findViewById(R.id.take_view).performClick();
        waitFor(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        String path = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        System.out.println("saved " + path + " " + new File(path).length());
        ImageView album = camera.get().findViewById(R.id.iv_album);
        waitFor(() -> album.getDrawable() instanceof androidx.core.graphics.drawable.RoundedBitmapDrawable);
    }
}
