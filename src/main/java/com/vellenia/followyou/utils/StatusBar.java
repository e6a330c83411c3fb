/*
 * Makes an activity's status bar transparent with content laid out beneath it, and switches the
 * status bar icons between dark and light. Both methods act only above API 23 (M) and do nothing
 * otherwise.
 */
package com.vellenia.followyou.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class StatusBar {

    public static void fitSystemBar(Activity activity) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Window window = activity.getWindow();
            // LAYOUT_FULLSCREEN with LAYOUT_STABLE lets content extend under the status bar;
            // LIGHT_STATUS_BAR gives dark icons on a light background.
            window.getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            // The window must draw system bar backgrounds, with translucency cleared, for
            // setStatusBarColor to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    public static void lightStatusBar(Activity activity, boolean light) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            View view = activity.getWindow().getDecorView();
            // The current flags are read first, so only the light-status-bar bit changes and the
            // layout flags set by fitSystemBar are kept.
            int flag = view.getSystemUiVisibility();
            if (light) {
                flag |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flag &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            view.setSystemUiVisibility(flag);
        }
    }
}
