/*
 * Drives CameraActivity after a HolderStandIn is connected, through the same start, keep and
 * camera screens a user passes. It covers screen-capture consent and refusal, the capture thread's
 * lifetime under a fake MediaProjection, camera and audio permission requests, photos and videos
 * handed to the media scanner, the lens, torch and countdown controls, the album button and
 * thumbnail, and closing when the holder disconnects. Most tests begin with openCamera, which
 * leaves start, keep and holder in AppCase's fields. The capture tests use captureCamera instead,
 * which installs a process-wide compatibility delegate that clearCompatibility removes after each
 * test.
 */
package com.vellenia.followyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.app.job.JobScheduler;
import android.compat.Compatibility;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.projection.IMediaProjection;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.camera.view.PreviewView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.vellenia.followyou.activity.CameraActivity;
import com.vellenia.followyou.ble.FollowDeviceManager;
import com.vellenia.followyou.detectcore.ScreenRecorder;
import com.vellenia.followyou.utils.ScreenUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The camera screen with the holder connected.
 */
public class CameraTest extends AppCase {

    @Test
    public void refusingScreenCaptureCloses() {
        // Connected, but the camera screen is built without the keep screen's intent; unlike the
        // empty screen in the last test, it stays open until consent is refused.
        readyToScan();
        connectHolder(startApp());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // The capture consent request is answered with RESULT_CANCELED and no data, as when the
        // user declines.
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(camera.getString(R.string.reject_record), ShadowToast.getTextOfLatestToast());
        assertTrue(camera.isFinishing());
        // idle runs the closing screen's teardown; only after it is the holder's device cleared
        // from FollowDeviceManager.
        idle();
        assertNull(FollowDeviceManager.getInstance().mFollowDevice);
        // The camera was not set up for the closing screen.
        PreviewView preview = camera.findViewById(R.id.view_finder);
        // The PreviewView's first child is the ImageView that previewColor reads in other tests;
        // it stays empty here.
        assertNull(((ImageView) preview.getChildAt(0)).getDrawable());
    }

    /**
     * A screen-capture grant as the system hands it over; its projection notes each call made on it.
     */
    private static Intent captureGrant(List<String> calls) {
        // A one-element array, so that the Binder made first can return the proxy that is only
        // created after it.
        IMediaProjection[] projection = new IMediaProjection[1];
        // Returning the proxy from queryLocalInterface lets Android's interface lookup on this
        // binder use it directly instead of wrapping the binder in a remote stub.
        Binder token = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return projection[0];
            }
        };
        // Every method call is recorded by name. asBinder returns the token, boolean methods
        // return false, int methods return 0, and any other return type, void included, gets null.
        projection[0] = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    Class<?> type = method.getReturnType();
                    return method.getName().equals("asBinder") ? token
                            : type == boolean.class ? false : type == int.class ? 0 : null;
                });
        Bundle extras = new Bundle();
        // The token goes under the extra key that a system screen-capture grant uses, so the app
        // reads this Intent as a real grant.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    /**
     * Finds the capture thread by its stack: the first thread, in map order, with a frame in a
     * nested or anonymous class of ScreenRecorder. Returns null while none is running, which is
     * what waitFor polls on.
     */
    private static Thread captureThread() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(ScreenRecorder.class.getName() + "$")) {
                    return thread.getKey();
                }
            }
        }
        return null;
    }

    private CameraActivity captureCamera(List<String> calls) throws Exception {
        // As on a device for this app: a projection needs a registered callback only from target
        // SDK 34, and the manifest targets 33.
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long changeId) {
                // Only this one change reports as disabled; every other change stays enabled.
                return changeId != 269849258L;
            }
        });
        readyToScan();
        start = startApp();
        holder = connectHolder(start);
        // The fake grant replaces enterCamera's empty Intent, so capture really starts and its
        // calls land in calls.
        CameraActivity camera = enterCamera(captureGrant(calls)).get();
        waitFor(() -> captureThread() != null);
        return camera;
    }

    /**
     * The delegate is static for the whole process; without clearing it, later tests would still
     * see the change disabled.
     */
    @After
    public void clearCompatibility() {
        Compatibility.clearBehaviorChangeDelegate();
    }

    @Test
    public void runningTheRecorderAgainEndsCapture() throws Exception {
        // CopyOnWriteArrayList because the capture thread adds calls while the test thread reads
        // them.
        List<String> calls = new CopyOnWriteArrayList<>();
        CameraActivity camera = captureCamera(calls);
        Thread capture = captureThread();
        // A second run of the same recorder, on the test thread, ends the capture already running.
        recorder(camera).run();
        // The timed join turns a capture that never ends into a failed assertion instead of a hung
        // test.
        capture.join(2000);
        assertFalse(capture.isAlive());
        assertTrue(calls.contains("stop"));
    }

    @Test
    public void closingTheCameraScreenEndsCapture() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        CameraActivity camera = captureCamera(calls);
        Thread capture = captureThread();
        camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // idle runs the closing that the back key started, which ends the capture.
        idle();
        capture.join(2000);
        assertFalse(capture.isAlive());
        assertTrue(calls.contains("stop"));
    }

    @Test
    public void permissionsTheSystemWillNotAskForAgainAreNotRequestedAgain() {
        // Camera and audio permissions are not granted, so the camera screen asks for them.
        CameraActivity camera = openCamera(false).get();
        // With the rationale shown for both, the first refusal still lets the app ask again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        answerPermissions(camera, false);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        // This answer needs a second request to exist, so the first refusal did lead to a new
        // request. After it, RECORD_AUDIO has no rationale, which marks it refused for good.
        answerPermissions(camera, false);
        ShadowActivity.IntentForResult next = shadowOf(camera).getNextStartedActivityForResult();
        // Passes when no activity was started or when the next one is not a permission request.
        assertFalse(next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction()));
    }

    @Test
    public void consentStartsCaptureServiceQueriesHolderAndShowsPreview() throws Exception {
        CameraActivity camera = openCamera().get();
        Field field = CameraActivity.class.getDeclaredField("mRecordService");
        field.setAccessible(true);
        // mRecordService is read by reflection to reach the capture service, whose shadow keeps
        // its foreground notification.
        Service service = (Service) field.get(camera);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(1, ((JobScheduler) app.getSystemService(Activity.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().size());
        // The last frame the holder received after connecting is the 0xf5 query.
        assertEquals(0xf5, holder.lastCommand().command);
        // The holder answered that its countdown is off.
        assertEquals(R.mipmap.ic_countdown, resOf(((ImageView) camera.findViewById(R.id.iv_sj_countdown)).getDrawable()));
        // The colour the preview bitmap shows with lens facing 0; after switching the lens, the
        // lens test below sees 0xFF2060C0.
        assertEquals(0xFFC06020, previewColor(camera));
    }

    /**
     * Reads the top-left pixel of the bitmap in the preview's ImageView; a missing drawable or one
     * that is not a BitmapDrawable makes this throw.
     */
    private static int previewColor(CameraActivity camera) {
        PreviewView preview = camera.findViewById(R.id.view_finder);
        return ((BitmapDrawable) ((ImageView) preview.getChildAt(0)).getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void shutterAndVolumeUpSaveScanAndShowPhotos() throws Exception {
        CameraActivity camera = openCamera().get();
        camera.findViewById(R.id.take_view).performClick();
        waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().size() == 1);
        String photo = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        // Photos go under the first external media directory as .jpeg files, and the file must
        // decode as an image.
        assertTrue(photo.startsWith(camera.getExternalMediaDirs()[0].getPath()) && photo.endsWith(".jpeg"));
        assertNotNull(BitmapFactory.decodeFile(photo));
        ImageView album = camera.findViewById(R.id.iv_album);
        // The album thumbnail becomes a RoundedBitmapDrawable once the new photo has loaded off
        // the main thread.
        waitFor(() -> album.getDrawable() instanceof RoundedBitmapDrawable);
        Thread.sleep(2);
        // Volume up is consumed (onKeyDown returns true) and takes a second photo, so the saved
        // paths reach two.
        assertTrue(camera.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().size() == 2);
    }

    @Test
    public void shutterBeforeCameraIsBoundSaysSoUntilPermissionsAreGranted() {
        CameraActivity camera = openCamera(false).get();
        camera.findViewById(R.id.take_view).performClick();
        // The camera is not bound yet because permissions are missing, so the shutter only shows
        // the failure toast.
        assertEquals(camera.getString(R.string.take_pic_fail), ShadowToast.getTextOfLatestToast());
        answerPermissions(camera, true);
        idle();
        // Granting binds the camera after the fact and the preview appears without reopening the
        // screen.
        assertEquals(0xFFC06020, previewColor(camera));
    }

    @Test
    public void modeSwitchSelectsVideoAndRecordButtonRecords() throws Exception {
        CameraActivity camera = openCamera().get();
        View modes = camera.findViewById(R.id.scroll_view);
        View record = camera.findViewById(R.id.record_view);
        // Drawn once, as on screen, so that the labels have their places; then a tap on "video".
        modes.draw(new Canvas(Bitmap.createBitmap(modes.getWidth(), modes.getHeight(), Bitmap.Config.ARGB_8888)));
        Paint paint = new Paint();
        // Uses a 16 sp paint for the two-character label so its measured width matches the drawn
        // one. The video label's centre is taken as half the width plus 1.5 label widths: in a
        // 1080 px strip with a 40 px label, x = 540 + 60 = 600.
        paint.setTextSize(ScreenUtils.sp2px(16));
        Rect label = new Rect();
        paint.getTextBounds("拍照", 0, 2, label);
        float videoLabel = modes.getWidth() / 2f + label.width() * 1.5f;
        // The tap is two pixels above the bottom edge, at the label's height.
        touch(modes, videoLabel, videoLabel, modes.getHeight() - 2);
        assertEquals(View.VISIBLE, record.getVisibility());
        // A swipe to the right returns to photo mode, where take_view shows; a swipe to the left
        // goes back to video mode and hides take_view.
        touch(modes, 100, 300, modes.getHeight() / 2f);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.take_view).getVisibility());
        touch(modes, 300, 100, modes.getHeight() / 2f);
        assertEquals(View.VISIBLE, record.getVisibility());
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.take_view).getVisibility());
        // The first tap starts recording and hides the action row; the second stops it, shows the
        // row again and leads to an .mp4 being scanned.
        touch(record, 10, 10, 10);
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.ll_action_row).getVisibility());
        touch(record, 10, 10, 10);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.ll_action_row).getVisibility());
        waitFor(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().iterator().next().endsWith(".mp4"));
    }

    @Test
    public void lensTorchAndCountdownControls() {
        CameraActivity camera = openCamera().get();
        ImageView flash = camera.findViewById(R.id.iv_flash);
        flash.performClick();
        // Before the lens switch, the torch button shows the unselected icon after its click.
        assertEquals(R.drawable.ic_cap_flash, resOf(flash.getDrawable()));
        camera.findViewById(R.id.iv_lens).performClick();
        assertEquals(1, CameraActivity.mLensFacing);
        // mLensFacing 1 comes with a different preview colour than the 0xFFC06020 of facing 0.
        assertEquals(0xFF2060C0, previewColor(camera));
        flash.performClick();
        assertEquals(R.drawable.ic_cap_flash_selected, resOf(flash.getDrawable()));
        flash.performClick();
        assertEquals(R.drawable.ic_cap_flash, resOf(flash.getDrawable()));
        ImageView countdown = camera.findViewById(R.id.iv_sj_countdown);
        countdown.performClick();
        assertEquals(R.mipmap.ic_countdown_selected, resOf(countdown.getDrawable()));
        // idle delivers the countdown command to the holder; "f4:1" is what setCountDown(true)
        // sends in ConnectTest.
        idle();
        assertEquals("f4:1", holder.lastCommand().toString());
    }

    @Test
    public void albumOpensGalleryAppOrDocumentPicker() {
        CameraActivity camera = openCamera().get();
        camera.findViewById(R.id.ll_to_album).performClick();
        // With no launcher app installed, the album button opens the document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(camera).getNextStartedActivity().getAction());
        ComponentName gallery = installLauncherApp("com.example.gallery");
        camera.findViewById(R.id.ll_to_album).performClick();
        // Once a package with a launcher activity is installed, the same click starts that app's
        // main activity.
        assertEquals(gallery, shadowOf(camera).getNextStartedActivity().getComponent());
    }

    /**
     * Inserts a 64×48 image of one solid colour into the external images collection, written
     * through the content resolver.
     */
    private void addImage(int color) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void albumThumbnailShowsNewestImage() throws Exception {
        // Green is inserted last, so a green thumbnail shows that the newest image is chosen.
        addImage(Color.RED);
        addImage(Color.GREEN);
        ImageView album = openCamera().get().findViewById(R.id.iv_album);
        waitFor(() -> album.getDrawable() instanceof RoundedBitmapDrawable);
        // Pixel (10, 10) lies inside the 64×48 image, so it carries the solid colour.
        assertEquals(Color.GREEN, ((RoundedBitmapDrawable) album.getDrawable()).getBitmap().getPixel(10, 10));
    }

    @Test
    public void withoutHolderOrOnDisconnectTheScreenCloses() {
        // AppCase's reset leaves mFollowDevice null, so a camera screen built with no holder
        // finishes during setup.
        assertTrue(Robolectric.buildActivity(CameraActivity.class).setup().get().isFinishing());
        CameraActivity camera = openCamera().get();
        holder.disconnect();
        // idle delivers the disconnect callback that finishes the screen.
        idle();
        assertTrue(camera.isFinishing());
    }
}
