/*
 * Lazily creates one shared holder whose public mFollowDevice field gives every class the same
 * FollowDevice; it stays null until assigned.
 */
package com.vellenia.followyou.ble;

public class FollowDeviceManager {

    private FollowDeviceManager() {

    }

    private static FollowDeviceManager sFollowDeviceManager = null;

    public static FollowDeviceManager getInstance() {
        if (sFollowDeviceManager == null) {
            sFollowDeviceManager = new FollowDeviceManager();
        }
        return sFollowDeviceManager;
    }


    public FollowDevice mFollowDevice;
}
