package com.vellenia.followyou.utils;

import android.graphics.Rect;
import android.os.Handler;

import androidx.camera.core.CameraSelector;

import com.cv.tnn.activity.StartActivity;
import com.vellenia.followyou.FollowyouApp;
import com.vellenia.followyou.ble.FollowDeviceManager;
import com.vellenia.followyou.common.Constants;

/**
 * 根据目标区域位置转动设备
 */

public class DeviceTrunByRectUtil {


 static ScreenSwitchUtil instance;

    /**
     * Turns the follow device toward the horizontal centre of boundTrun. A false isFront does
     * nothing; null or true acts. With the front lens, a target left of centre turns toRight; the
     * back lens mirrors the direction.
     */
    public static void trun(Handler handler, Rect boundTrun, Boolean isFront,int lensFacing,TrunCallBack callBack) {
        int currentScreenWidth;
   if (instance==null){
       instance = ScreenSwitchUtil.init(FollowyouApp.getInstans());
   }
        // At 0 or 180 degrees the frame width is Constants.VIDEO_WIDTH; at other angles it is
        // Constants.VIDEO_HEIGHT.
        if (instance.currOrientation == 0 || instance.currOrientation == 180) {
            currentScreenWidth = Constants.VIDEO_WIDTH;
        } else {
            currentScreenWidth = Constants.VIDEO_HEIGHT;
        }

        // The target centre must be more than a sixth of the width off centre before the device
        // turns. Example: width 1024 gives diff 170; a centre at 300 gives diffCenter -212, and
        // speed is (212-85)*0.7, truncated to 88.
        int diff = currentScreenWidth / 6;
        // With no device connected, nothing happens and the callback is not called.
        if (FollowDeviceManager.getInstance().mFollowDevice != null) {
            if (isFront == null || isFront) {
                int diffCenter = (boundTrun.left + boundTrun.width() / 2 - currentScreenWidth / 2);
                // 计算偏移量
                int speed =
                        (int) (Math.abs(Math.abs(diffCenter) - diff / 2) * 0.7);
                if (-diffCenter > (diff)) { // 右移
                    // Each turn restarts a 10 s delayed message 1; the centred branch only cancels
                    // it.
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, StartActivity.trun_loop_time);
                    if (lensFacing==CameraSelector.LENS_FACING_FRONT){
                        FollowDeviceManager.getInstance().mFollowDevice.toRight(speed);
                        if(callBack!=null){
                            callBack.callback(true,true);
                        }
                    }else {
                        FollowDeviceManager.getInstance().mFollowDevice.toLeft(speed);
                        if(callBack!=null){
                            callBack.callback(true,false);
                        }
                    }

                } else if (diffCenter > (diff)) { // 左移
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, StartActivity.trun_loop_time);
                    if (lensFacing==CameraSelector.LENS_FACING_FRONT) {
                        FollowDeviceManager.getInstance().mFollowDevice.toLeft(speed);
                        if(callBack!=null){
                            callBack.callback(true,false);
                        }

                    }else {
                        FollowDeviceManager.getInstance().mFollowDevice.toRight(speed);
                        if(callBack!=null){
                            callBack.callback(true,true);
                        }

                    }
                } else {
                    handler.removeMessages(1);
                    // 目标居中时停止转动
                    FollowDeviceManager.getInstance().mFollowDevice.stop();
                    if(callBack!=null){
                        callBack.callback(false,true);
                    }

                }
            }
        }

    }


  public   interface TrunCallBack{
        void callback(boolean trun, boolean isRight);
    }
}
