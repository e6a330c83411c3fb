/*
 * Tracks device rotation from the accelerometer and keeps two values: currOrientation, snapped to
 * 0, 90, 180 or 270, and isPortrait. The main listener turns each reading into an angle in degrees
 * and posts it to mHandler, which updates both fields on the handler's thread. A second listener
 * is used only after toggleScreen. It waits until the device is tilted to match the forced
 * orientation, then re-registers the main listener and removes itself. init lazily builds one
 * shared instance; start must be called before any updates arrive, and stop unregisters both
 * listeners.
 */
package com.vellenia.followyou.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * 屏幕切换工具类
 */

public class ScreenSwitchUtil {
    private static final String TAG = "ScreenSwitchUtil";

    private SensorManager sensorManager;
    private Sensor sensor;
    private Activity mActivity;
    private OrientationSensorListener listener;
    /**
     * Public and read directly by callers; only mHandler writes it, so it stays 0 until start is
     * called and a reading arrives.
     */
    public int currOrientation = 0;//当前旋转角度：0、90、180、270
    /**
     * Written by toggleScreen and mHandler; starts true.
     */
    private boolean isPortrait = true;//判断是否是竖屏,true代表竖屏,false代表横屏
    private static volatile ScreenSwitchUtil mInstance;

    private ScreenSwitchUtil(Context context) {
        Log.d(TAG, "init orientation listener.");
        sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // mHandler is a field initializer and is already set when the constructor body runs. Its
        // no-argument Handler binds to the Looper of the thread that builds the instance, so init
        // must run on a thread with a Looper, and handleMessage runs there.
        listener = new OrientationSensorListener(mHandler);


        toggleSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        toggleSensor = toggleSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        toggleListener = new ToggleSensorListener();
    }

    /**
     * Double-checked locking on the volatile mInstance. Only the first call's context is used;
     * later calls return the existing instance whatever context they pass.
     */
    public static ScreenSwitchUtil init(Context context) {
        if (mInstance == null) {
            synchronized (ScreenSwitchUtil.class) {
                if (mInstance == null) {
                    mInstance = new ScreenSwitchUtil(context);
                }
            }
        }
        return mInstance;
    }

    public void start(Activity mActivity) {
        Log.d(TAG, "start orientation listener.");
        // The stored activity is the one toggleScreen later rotates; it stays held until another
        // call replaces it.
        this.mActivity = mActivity;
        this.start();
    }

    public void start() {
        Log.d(TAG, "start orientation listener.");
        sensorManager.registerListener(listener, sensor,
                SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        Log.d(TAG, "stop orientation listener.");
        // The toggle listener is removed too, so a stop that comes between toggleScreen and the
        // matching tilt leaves nothing registered.
        sensorManager.unregisterListener(listener);
        toggleSensorManager.unregisterListener(toggleListener);
    }



    /**
     * 横竖屏切换
     */
    private ScreenSwitchUtil.ToggleSensorListener toggleListener;
    private SensorManager toggleSensorManager;
    private Sensor toggleSensor;

    /**
     * Manual switch. The main listener is paused so a physical tilt cannot immediately flip
     * isPortrait back. The toggle listener resumes it once the device is actually held in the
     * chosen way. isPortrait flips even
     * with no activity.
     */
    public void toggleScreen() {
        sensorManager.unregisterListener(listener);
        toggleSensorManager.registerListener(toggleListener, toggleSensor,
                SensorManager.SENSOR_DELAY_UI);
        if (isPortrait) {
            isPortrait = false;
            if (mActivity != null) {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            isPortrait = true;
            if (mActivity != null) {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    public boolean isPortrait() {
        return isPortrait;
    }

    /**
     * Never changes isPortrait or currOrientation; it only decides when the main listener may
     * resume.
     */
    public class ToggleSensorListener implements
            SensorEventListener {
        public static final int ORIENTATION_UNKNOWN = -1;
        private static final int _DATA_X = 0;
        private static final int _DATA_Y = 1;
        private static final int _DATA_Z = 2;

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            float[] values = event.values;
            int orientation = ORIENTATION_UNKNOWN;
            float x = -values[_DATA_X];
            float y = -values[_DATA_Y];
            float z = -values[_DATA_Z];
            // magnitude is the squared length in the x-y plane. When z squared exceeds four times
            // it, the screen faces nearly up or down, and orientation stays -1.
            float magnitude = x * x + y * y;
            // Don't trust the angle if the magnitude is small compared to the y
            // value
            if (magnitude * 4 >= z * z) {
                float oneEightyOverPi = 57.29577957855f;
                float angle = (float) Math.atan2(-y, x) * oneEightyOverPi;
                // Example: held upright, raw y is about 9.8, so atan2(9.8, 0) is 90 degrees and
                // orientation is 0. With raw x about 9.8 instead, atan2(0, -9.8) is 180 degrees,
                // giving -90, normalised to 270.
                orientation = 90 - Math.round(angle);
                // normalize to 0 - 359 range
                while (orientation >= 360) {
                    orientation -= 360;
                }
                while (orientation < 0) {
                    orientation += 360;
                }
            }

            // Resumes the main listener once a landscape tilt (225 to 315) matches a forced
            // landscape, or a portrait tilt (315 to 45) matches a forced portrait. An orientation
            // of -1 and the exact values 0, 45, 225 and 315 match neither branch, so the toggle
            // listener keeps waiting.
            if (orientation > 225 && orientation < 315) {
                if (!isPortrait) {
                    sensorManager.registerListener(listener, sensor,
                            SensorManager.SENSOR_DELAY_UI);
                    toggleSensorManager.unregisterListener(toggleListener);
                }
            } else if ((orientation > 315 && orientation < 360)
                    || (orientation > 0 && orientation < 45)) {
                if (isPortrait) {
                    sensorManager.registerListener(listener, sensor,
                            SensorManager.SENSOR_DELAY_UI);
                    toggleSensorManager.unregisterListener(toggleListener);
                }
            }
        }
    }

    /**
     * Only measures: every reading, including -1 for unknown, goes to the handler as message 888
     * with the angle in arg1. Both fields are therefore changed on the handler's thread, not
     * inside the sensor callback.
     */
    public class OrientationSensorListener implements SensorEventListener {
        public static final int ORIENTATION_UNKNOWN = -1;
        private static final int _DATA_X = 0;
        private static final int _DATA_Y = 1;
        private static final int _DATA_Z = 2;
        private Handler rotateHandler;

        public OrientationSensorListener(Handler rHandler) {
            rotateHandler = rHandler;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            float[] values = event.values;
            int orientation = ORIENTATION_UNKNOWN;
            float x = -values[_DATA_X];
            float y = -values[_DATA_Y];
            float z = -values[_DATA_Z];
            float magnitude = x * x + y * y;
            // Don't trust the angle if the magnitude is small compared to the y
            // value
            if (magnitude * 4 >= z * z) {
                float oneEightyOverPi = 57.29577957855f;
                float angle = (float) Math.atan2(-y, x) * oneEightyOverPi;
                orientation = 90 - Math.round(angle);
                // normalize to 0 - 359 range
                while (orientation >= 360) {
                    orientation -= 360;
                }
                while (orientation < 0) {
                    orientation += 360;
                }
            }
            if (rotateHandler != null) {
                rotateHandler.obtainMessage(888, orientation, 0).sendToTarget();
            }
        }
    }

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 888) {
                int orientation = msg.arg1;
                // Snaps the angle to a quarter turn; for example, 100 becomes 90. The boundaries
                // 45, 135, 225, 315 and 0, and -1, match no branch and leave both fields
                // unchanged. Only the 270 and 0 ranges update isPortrait.
                if (orientation > 45 && orientation < 135) {
                    currOrientation = 90;
                } else if (orientation > 135 && orientation < 225) {
                    currOrientation = 180;
                } else if (orientation > 225 && orientation < 315) {
                    currOrientation = 270;
                    if (isPortrait) {
                        Log.e("test", "切换成横屏");
                        isPortrait = false;
                    }
                } else if ((orientation > 315 && orientation < 360)
                        || (orientation > 0 && orientation < 45)) {
                    currOrientation = 0;
                    if (!isPortrait) {
                        Log.e("test", "切换成竖屏");
                        isPortrait = true;
                    }
                }
            }
        }
    };

}
