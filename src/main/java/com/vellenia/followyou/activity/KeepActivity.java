package com.vellenia.followyou.activity;

import android.content.Intent;
import android.os.Bundle;

import com.vellenia.followyou.R;

/**
 * Shown once the holder is connected; it leads into the camera screen. Without a holder it
 * closes (BaseActivity).
 */
public class KeepActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keep);
        findViewById(R.id.btn_next).setOnClickListener(v ->
                startActivity(new Intent(KeepActivity.this, CameraActivity.class)));
    }
}
