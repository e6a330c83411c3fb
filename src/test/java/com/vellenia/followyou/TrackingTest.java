/*
 * Feeds detection frames to the camera activity's ScreenRecorder through selfBodyML. It then
 * checks the last command the holder received, compared either as "code:value" text or by its
 * command byte. The tests cover the single- and multi-face icons, the countdown and saved photo,
 * the sweep after a face is lost, and the orientation read from the accelerometer. Timed behaviour
 * is checked by advancing the looper clock with idleFor.
 */
package com.vellenia.followyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import com.vellenia.followyou.activity.CameraActivity;
import com.vellenia.followyou.common.Constants;
import com.vellenia.followyou.detectcore.ScreenRecorder;
import com.vellenia.followyou.event.RecoderStartEvent;
import com.vellenia.followyou.utils.ScreenSwitchUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSensor;

/**
 * Frames of the screen capture turn the holder toward the faces.
 */
public class TrackingTest extends AppCase {

    @Test
    public void firstFrameAfterConsentStartsHolderForTenSeconds() {
        openCamera();
        // A static flag on the class, expected set right after the camera opens and cleared by the
        // first start event.
        assertEquals(true, CameraActivity.isFristStart);
        // What the capture loop posts with the first frame.
        EventBus.getDefault().post(new RecoderStartEvent());
        idle();
        assertEquals("f2:150", holder.lastCommand().toString());
        assertFalse(CameraActivity.isFristStart);
        // After ten seconds of looper time the last command becomes 0xf3, which bounds how long
        // the start command stays in effect.
        idleFor(10_000);
        assertEquals(0xf3, holder.lastCommand().command);
    }

    @Test
    public void faceLeftOfCentreTurnsHolderAndTwoFacesLightMultiIcon() throws Exception {
        CameraActivity camera = openCamera().get();
        // The pixel offsets and speeds in the comments below are worked out against this width, so
        // they change if it does.
        assertEquals(160, Constants.VIDEO_WIDTH);
        ScreenRecorder recorder = recorder(camera);
        recorder.selfBodyML(frame(14));
        idle();
        // Box 14..42, centre 28: 52 px left of centre, beyond a sixth (26); speed (52 - 13) * 0.7.
        assertEquals("f2:27", holder.lastCommand().toString());
        assertEquals(R.mipmap.danren_green, resOf(camera.findViewById(R.id.danrenImg).getBackground()));
        // No idle comes before these checks, so the icons must change inside selfBodyML itself.
        recorder.selfBodyML(frame(14, 112));
        assertEquals(R.mipmap.duoren_green, resOf(camera.findViewById(R.id.duorenImg).getBackground()));
        assertEquals(R.mipmap.danren_gary, resOf(camera.findViewById(R.id.danrenImg).getBackground()));
    }

    @Test
    public void centredFaceStopsHolderCountsDownAndTakesPhoto() throws Exception {
        CameraActivity camera = openCamera().get();
        // The countdown is switched on before the centred face arrives; otherwise no countdown or
        // photo would follow.
        camera.findViewById(R.id.iv_sj_countdown).performClick();
        recorder(camera).selfBodyML(frame(66));
        idle();
        assertEquals(0xf3, holder.lastCommand().command);
        TextView countdown = camera.findViewById(R.id.tv_countdown);
        // Each second of looper time shows the next digit; one more second hides the label, and a
        // further second leads to the save.
        for (String shown : new String[]{"3", "2", "1"}) {
            idleFor(1000);
            assertEquals(shown, countdown.getText().toString());
            assertEquals(View.VISIBLE, countdown.getVisibility());
        }
        idleFor(1000);
        assertEquals(View.GONE, countdown.getVisibility());
        idleFor(1000);
        // Polls until exactly one path has been scanned instead of asserting at once.
        waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().size() == 1);
    }

    @Test
    public void lostFaceSweepsTowardLastSideOnceThenStops() throws Exception {
        CameraActivity camera = openCamera().get();
        ScreenRecorder recorder = recorder(camera);
        // A box on the right side is expected to send 0xf1, the side the sweep below repeats.
        recorder.selfBodyML(frame(126));
        idle();
        assertEquals(0xf1, holder.lastCommand().command);
        // An empty frame means the face is lost, and the holder is expected to keep turning the
        // same way at 150.
        recorder.selfBodyML(frame());
        idle();
        assertEquals("f1:150", holder.lastCommand().toString());
        int sent = holder.commands.size();
        // A second empty frame sends nothing new for nine seconds, then 0xf3 after the tenth, so
        // the sweep runs once.
        recorder.selfBodyML(frame());
        idleFor(9_000);
        assertEquals(sent, holder.commands.size());
        idleFor(1_000);
        assertEquals(0xf3, holder.lastCommand().command);
    }

    @Test
    public void landscapeReadingSetsOrientationAndFrameWidth() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Added before openCamera so that the activity finds an accelerometer when it registers
        // its listener.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        CameraActivity camera = openCamera().get();
        // The phone on its side: gravity along x.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{9.8f, 0, 0}).build());
        idle();
        assertEquals(270, ScreenSwitchUtil.init(app).currOrientation);
        // Box 70..98 is centred in a portrait frame, far left in a 1024 px landscape one: (428 - 85) * 0.7.
        recorder(camera).selfBodyML(frame(66));
        idle();
        // The frame that stops the holder in portrait now turns it, which shows that the wider
        // landscape frame is used.
        assertEquals("f2:240", holder.lastCommand().toString());
    }
}
