package com.vellenia.followyou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.vellenia.followyou.R;
import com.vellenia.followyou.ble.FollowDeviceManager;
import com.vellenia.followyou.event.FaceDetectedEvent;
import com.vellenia.followyou.utils.DeviceTrunByRectUtil;
import com.vellenia.followyou.view.PlatformBottomSheetDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Hands over to a live-streaming app picked in the platform sheet. While this screen lives the
 * holder keeps following the faces of the screen capture, as the camera screen does not then.
 */
public class LiveActivity extends BaseActivity {

    /**
     * Message 1, sent 10 s after the last turn, stops the holder, as on the camera screen.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 1 && FollowDeviceManager.getInstance().mFollowDevice != null) {
                FollowDeviceManager.getInstance().mFollowDevice.stop();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        PlatformBottomSheetDialog dialog = new PlatformBottomSheetDialog();
        dialog.setOnPlatformSelectListener(platform -> {
            Intent intent = getPackageManager().getLaunchIntentForPackage(platform.getPackageName());
            if (intent == null) {
                Toast.makeText(this, R.string.app_not_installed, Toast.LENGTH_SHORT).show();
            } else {
                startActivity(intent);
            }
        });
        dialog.show(getSupportFragmentManager(), "platform");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFaceDetected(FaceDetectedEvent event) {
        if (event.mRect != null) {
            DeviceTrunByRectUtil.trun(mHandler, event.mRect, null, CameraActivity.mLensFacing, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
    }
}
