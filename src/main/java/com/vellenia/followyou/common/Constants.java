/*
 * Shared tag, keys and capture size. VIDEO_WIDTH is fixed at class load as half the screen width,
 * so 1080 gives 540.
 */
package com.vellenia.followyou.common;

import com.vellenia.followyou.utils.ScreenUtils;

public class Constants {
    public static final String TAG = "随拍";
    public static final String APP_ID = "YOUR_APP_ID";
    public static final String SDK_KEY = "YOUR_SDK_KEY";
    public static final int VIDEO_HEIGHT = 1024;
    public static final int VIDEO_WIDTH = ScreenUtils.getScreenWidth() / 2 ;
}
