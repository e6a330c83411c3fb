package com.vellenia.followyou.activity;

import androidx.appcompat.app.AppCompatActivity;

import com.vellenia.followyou.ble.FollowDeviceManager;

/**
 * Screens that need a connected holder: on resume without one, noDeviceResume runs.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        if (FollowDeviceManager.getInstance().mFollowDevice == null) {
            noDeviceResume();
        }
    }

    /**
     * By default the screen closes; a screen that works without a holder overrides this.
     */
    protected void noDeviceResume() {
        finish();
    }
}
