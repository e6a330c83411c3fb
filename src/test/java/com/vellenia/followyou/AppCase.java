package com.vellenia.followyou;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.cv.tnn.activity.StartActivity;
import com.vellenia.blelibrary.BleManager;
import com.vellenia.blelibrary.DeviceConnectedBus;
import com.vellenia.followyou.activity.CameraActivity;
import com.vellenia.followyou.activity.KeepActivity;
import com.vellenia.followyou.ble.FollowDeviceManager;
import com.vellenia.followyou.common.Constants;
import com.vellenia.followyou.detectcore.ScreenRecorder;
import com.vellenia.followyou.service.RecordService;
import com.vellenia.followyou.utils.DeviceTrunByRectUtil;
import com.vellenia.followyou.utils.FileUtil;
import com.vellenia.followyou.utils.ScreenSwitchUtil;
import com.vellenia.net.util.SharedPreferencesUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.function.BooleanSupplier;

import standin.HolderStandIn;

/**
 * Shared set-up: one sandbox runs every test, so the app's process-wide state is reset here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected static final String HOLDER_ADDRESS = "11:22:33:44:55:66";
    protected static final String[] PERMISSIONS = {Manifest.permission.MANAGE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
    protected Application app;
    protected HolderStandIn holder;
    /**
     * The screens openCamera went through.
     */
    protected StartActivity start;
    protected ActivityController<KeepActivity> keep;

    @Before
    public void resetProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setStatic(BleManager.class, "sInstance", null);
        setStatic(DeviceConnectedBus.class, "sInstance", null);
        setStatic(ScreenSwitchUtil.class, "mInstance", null);
        setStatic(DeviceTrunByRectUtil.class, "instance", null);
        setStatic(EventBus.class, "defaultInstance", null);
        setStatic(StartActivity.class, "lastAppversion", 0L);
        setStatic(FileUtil.class, "lastSave", 0L);
        StartActivity.isSendKey = false;
        CameraActivity.inSys = false;
        CameraActivity.isFristStart = false;
        CameraActivity.mLensFacing = 0;
        FollowDeviceManager.getInstance().mFollowDevice = null;
        // The phone's shared storage, where the camera keeps its media.
        ShadowEnvironment.addExternalDir("emulated");
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper until done holds, for work that comes back from other threads.
     */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            try {
                if (done.getAsBoolean()) {
                    return;
                }
            } catch (ConcurrentModificationException e) {
                // Read while another thread was adding to it; looked at again on the next turn.
            }
            Thread.sleep(10);
            idle();
        }
        fail("timed out");
    }

    protected void agreed() {
        SharedPreferencesUtil.putString("pykey", "1");
    }

    /**
     * Bluetooth on, GPS on and the permissions the scan asks for held.
     */
    protected void readyToScan() {
        agreed();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Activity.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    protected static StartActivity startApp() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    /**
     * From the start screen, as a user: press scan, the holder advertises and is connected.
     */
    protected HolderStandIn connectHolder(StartActivity start) {
        HolderStandIn holder = new HolderStandIn("YBZ-01", HOLDER_ADDRESS);
        start.findViewById(com.cv.tnn.R.id.btn_start_scan).performClick();
        idleFor(500);
        holder.advertise();
        idleFor(600);
        return holder;
    }

    /**
     * As a user: connected, through the keep screen onto the camera screen, screen capture
     * allowed and, with cameraAllowed, the camera permissions held.
     */
    protected ActivityController<CameraActivity> openCamera() {
        return openCamera(true);
    }

    protected ActivityController<CameraActivity> openCamera(boolean cameraAllowed) {
        readyToScan();
        start = startApp();
        holder = connectHolder(start);
        if (cameraAllowed) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        }
        return enterCamera();
    }

    /**
     * From the start screen that just connected: through the keep screen onto the camera screen,
     * screen capture allowed.
     */
    protected ActivityController<CameraActivity> enterCamera() {
        return enterCamera(new Intent());
    }

    /**
     * The same, with the given screen-capture grant.
     */
    protected ActivityController<CameraActivity> enterCamera(Intent grant) {
        keep = Robolectric.buildActivity(KeepActivity.class, shadowOf(start).getNextStartedActivity()).setup();
        keep.get().findViewById(R.id.btn_next).performClick();
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class,
                shadowOf(keep.get()).getNextStartedActivity()).setup();
        Intent consent = shadowOf(camera.get()).getNextStartedActivityForResult().intent;
        shadowOf(camera.get()).receiveResult(consent, Activity.RESULT_OK, grant);
        idle();
        return camera;
    }

    /**
     * Installs another app with a launcher activity.
     */
    protected ComponentName installLauncherApp(String packageName) {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        return main;
    }

    /**
     * The user answers the system's permission dialog that activity opened.
     */
    protected static void answerPermissions(Activity activity, boolean grant) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? 0 : -1);
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /**
     * The capture service's own ScreenRecorder, where captured frames go to the detector.
     */
    protected static ScreenRecorder recorder(CameraActivity camera) throws Exception {
        Field service = CameraActivity.class.getDeclaredField("mRecordService");
        service.setAccessible(true);
        Field recorder = RecordService.class.getDeclaredField("mScreenRecorder");
        recorder.setAccessible(true);
        return (ScreenRecorder) recorder.get(service.get(camera));
    }

    /**
     * A captured frame, as wide as the capture: a dark room with a skin-toned face at each left
     * edge given, 28 px wide.
     */
    protected static Bitmap frame(int... faceLefts) {
        Bitmap frame = Bitmap.createBitmap(
                Constants.VIDEO_WIDTH, 1024, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xFF303030);
        Canvas canvas = new Canvas(frame);
        Paint skin = new Paint();
        skin.setColor(0xFFE0AC8A);
        for (int left : faceLefts) {
            canvas.drawRect(left, 140, left + 28, 280, skin);
        }
        return frame;
    }

    protected static int resOf(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * A finger down at (x, y) that moves to (toX, y) and lifts: a tap when toX == x.
     */
    protected static void touch(View view, float x, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (toX != x) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x + toX) / 2, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, toX, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, y, 0));
    }
}
