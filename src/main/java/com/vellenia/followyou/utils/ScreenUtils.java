/*
 * Reports screen size and density and converts between dp, sp and pixels, all using the
 * DisplayMetrics from Resources.getSystem() obtained when the class loads.
 */
package com.vellenia.followyou.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class ScreenUtils {
    private static DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
    /**
     * 获取屏幕宽度
     */
    public static int getScreenWidth() { return displayMetrics.widthPixels;}
    /**
     * 获取屏幕高度
     */
    public static int getScreenHeight() {return displayMetrics.heightPixels; }
    /**
     * 获取屏幕密度
     */
    public static float getDensity() { return displayMetrics.density; }

    public static int dp2px(int dpValue) {
        return dp2px((float)dpValue);
    }
    public static int dp2px(float dpValue) {
        // The cast truncates: 1.5 dp at density 2.75 is 4.125 and returns 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, displayMetrics);
    }

    public static int sp2px(float spValue) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, displayMetrics);
    }

    public static int px2dp(int pxValue) {
        // Rounds rather than truncates: 101 px at density 2.75 is 36.7 and returns 37.
        return Math.round(pxValue / getDensity());
    }

}
