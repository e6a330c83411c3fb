package com.vellenia.followyou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.KeyEvent;

import com.cv.tnn.R;
import com.cv.tnn.activity.StartActivity;
import com.vellenia.blelibrary.BleManager;
import com.vellenia.followyou.activity.CameraActivity;
import com.vellenia.followyou.activity.KeepActivity;
import com.vellenia.followyou.ble.FollowDevice;
import com.vellenia.followyou.ble.FollowDeviceManager;
import com.vellenia.followyou.event.DisconnectedEvent;
import com.vellenia.followyou.utils.CheackUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.HolderStandIn;

/**
 * Finding, connecting and commanding the holder.
 */
public class ConnectTest extends AppCase {

    @Test
    public void scanConnectsHolderSendsKeyAndLeadsIntoCamera() {
        readyToScan();
        StartActivity start = startApp();
        HolderStandIn holder = connectHolder(start);
        assertNotNull(FollowDeviceManager.getInstance().mFollowDevice);
        // The key the app sent has 16 bytes, the length getRandomkey gives in the last test.
        assertEquals(16, holder.key.length);
        Intent keep = shadowOf(start).getNextStartedActivity();
        assertEquals(KeepActivity.class.getName(), keep.getComponent().getClassName());
        KeepActivity keepActivity = Robolectric.buildActivity(KeepActivity.class, keep).setup().get();
        keepActivity.findViewById(com.vellenia.followyou.R.id.btn_next).performClick();
        assertEquals(CameraActivity.class.getName(), shadowOf(keepActivity).getNextStartedActivity().getComponent().getClassName());
        // The keep screen stays open under the camera screen it started.
        assertFalse(keepActivity.isFinishing());
    }

    @Test
    public void keepWithoutHolderCloses() {
        // With no holder connected, KeepActivity finishes during setup.
        assertTrue(Robolectric.buildActivity(KeepActivity.class).setup().get().isFinishing());
    }

    @Test
    public void bluetoothOffAsksToEnableAndCancellingCloses() {
        readyToScan();
        // Everything else is made ready first, so only the Bluetooth check fails.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        StartActivity start = startApp();
        start.findViewById(R.id.btn_start_scan).performClick();
        Intent ask = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // Declining the enable request finishes the start screen.
        shadowOf(start).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(start.isFinishing());
    }

    @Test
    public void locationOffOpensItsSettings() {
        readyToScan();
        shadowOf((LocationManager) app.getSystemService(Activity.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        StartActivity start = startApp();
        start.findViewById(R.id.btn_start_scan).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(start).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void permissionsRefusedForGoodSaySo() {
        readyToScan();
        // Reverses the grants readyToScan made, so the scan press asks for them.
        shadowOf(app).denyPermissions(PERMISSIONS);
        StartActivity start = startApp();
        start.findViewById(R.id.btn_start_scan).performClick();
        answerPermissions(start, false);
        assertEquals(start.getString(R.string.not_granted_ble), ShadowToast.getTextOfLatestToast());
        // No scan starts after the refusal.
        assertFalse(BleManager.getInstance(start).isScan());
    }

    @Test
    public void otherNamesAreIgnoredAndNothingFoundIn8sSaysSo() {
        readyToScan();
        StartActivity start = startApp();
        start.findViewById(R.id.btn_start_scan).performClick();
        // 500 ms lets the scan start before the foreign device advertises; 8000 ms runs past the
        // time limit after which the toast appears.
        idleFor(500);
        new HolderStandIn("Some Speaker", "AA:BB:CC:DD:EE:FF").advertise();
        idleFor(8000);
        assertNull(FollowDeviceManager.getInstance().mFollowDevice);
        assertEquals(start.getString(R.string.device_need_open), ShadowToast.getTextOfLatestToast());
        assertTrue(start.findViewById(R.id.btn_start_scan).isShown());
    }

    @Test
    public void connectionErrorRescans() {
        readyToScan();
        StartActivity start = startApp();
        // Unlike "Some Speaker" above, this name leads to a connection attempt, and accepting =
        // false makes that attempt fail.
        HolderStandIn holder = new HolderStandIn("Phone Stand", HOLDER_ADDRESS);
        holder.accepting = false;
        start.findViewById(R.id.btn_start_scan).performClick();
        idleFor(500);
        holder.advertise();
        idle();
        assertNull(FollowDeviceManager.getInstance().mFollowDevice);
        // The failed attempt stopped the scan; onError started a new one.
        assertTrue(BleManager.getInstance(start).isScan());
        // After the rescan the list of found devices starts empty.
        assertTrue(start.mFilteredList.isEmpty());
    }

    /**
     * For each DisconnectedEvent, whether the holder's GATT was closed by then.
     */
    public static class Events {
        /**
         * One entry per event received, in order.
         */
        final List<Boolean> seen = new ArrayList<>();
        HolderStandIn holder;

        @Subscribe
        public void on(DisconnectedEvent event) {
            // Reads the GATT's state at the moment the event arrives, not after the test ends.
            seen.add(shadowOf(holder.gatt).isClosed());
        }
    }

    @Test
    public void disconnectToastsResetsAndPostsEvent() {
        readyToScan();
        org.robolectric.android.controller.ActivityController<StartActivity> controller =
                Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity start = controller.get();
        HolderStandIn holder = connectHolder(start);
        // Each resume registers the callbacks again: they must still report once.
        controller.pause().resume();
        Events events = new Events();
        events.holder = holder;
        // Registered after pause and resume, so only events from the disconnect below are
        // recorded.
        EventBus.getDefault().register(events);
        holder.disconnect();
        idle();
        assertEquals("蓝牙连接已断开，请重新连接", ShadowToast.getTextOfLatestToast());
        assertNull(FollowDeviceManager.getInstance().mFollowDevice);
        // The key-sent flag is reset as well.
        assertFalse(StartActivity.isSendKey);
        // Reported once, while the GATT is still open for the cache refresh.
        assertEquals("[false]", events.seen.toString());
    }

    @Test
    public void leavingTheCameraReportsTheClosedLinkSoTheHolderConnectsAgain() throws Exception {
        // Going back on the camera screen closes the link, which shows the same toast as a holder
        // disconnect.
        openCamera().get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals("蓝牙连接已断开，请重新连接", ShadowToast.getTextOfLatestToast());
        // The keep screen finishes itself when resumed after the link is gone.
        keep.pause().resume();
        assertTrue(keep.get().isFinishing());
        // The scan ignores results within 3 s (wall clock) of the last one it took.
        java.lang.reflect.Field last = StartActivity.class.getDeclaredField("lastConnTime");
        last.setAccessible(true);
        // The scan is on the start screen that openCamera kept; clearing lastConnTime stops the 3
        // s rule from ignoring the holder's new advertisement.
        last.set(start, 0L);
        holder = connectHolder(start);
        // The reconnection sends a new key.
        assertNotNull(holder.key);
        // One face at left edge 14 goes to the new capture's recorder; the command it causes must
        // reach the holder over the second connection.
        recorder(enterCamera().get()).selfBodyML(frame(14));
        idle();
        assertEquals("f2:27", holder.lastCommand().toString());
    }

    @Test
    public void commandsReachTheHolderEncoded() {
        readyToScan();
        HolderStandIn holder = connectHolder(startApp());
        FollowDevice device = FollowDeviceManager.getInstance().mFollowDevice;
        device.toLeft(120);
        device.toRight(300);
        device.stop();
        device.setCountDown(true);
        idle();
        // f3's argument is read from the recorded command rather than fixed here; f4:1 comes from
        // setCountDown(true).
        assertEquals("[f1:120, f2:44, f3:" + holder.commands.get(2).argument + ", f4:1]", holder.commands.toString());
        // On the air a frame does not show its command.
        assertNotEquals(0xaa, holder.frames.get(1)[0] & 0xff);
    }

    @Test
    public void frameEncodingIsUndoneOnlyWithTheSameKey() {
        byte[] key = CheackUtils.getRandomkey();
        assertEquals(16, key.length);
        // swap applied twice gives back the same key.
        assertArrayEquals(key, CheackUtils.swap(CheackUtils.swap(key)));
        byte[] frame = {(byte) 0xaa, (byte) 0xf1, 120, 1, 2, 3, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        long seed = CheackUtils.initjm(key);
        // The encoded frame differs from the plain one.
        byte[] sent = CheackUtils.encode(seed, frame);
        assertFalse(java.util.Arrays.equals(frame, sent));
        // Encoding the sent bytes again with a seed from the same key gives back the plain frame,
        // so encode undoes itself.
        assertArrayEquals(frame, CheackUtils.encode(CheackUtils.initjm(key), sent));
        // Flipping one bit of the key gives a seed that no longer restores the frame.
        key[0] ^= 1;
        assertFalse(java.util.Arrays.equals(frame, CheackUtils.encode(CheackUtils.initjm(key), sent)));
    }
}
