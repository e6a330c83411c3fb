/*
 * An immutable entry of the platform sheet: the name shown, the app's package and its logo
 * resource.
 */
package com.vellenia.followyou.model;

/**
 * A live-streaming app offered in the platform sheet.
 */
public class Platform {
    private final String platformName;
    /**
     * Launched through getLaunchIntentForPackage; without a launch intent the app counts as not
     * installed.
     */
    private final String packageName;
    private final int logoImgId;

    public Platform(String platformName, String packageName, int logoImgId) {
        this.platformName = platformName;
        this.packageName = packageName;
        this.logoImgId = logoImgId;
    }

    public String getPlatformName() {
        return platformName;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getLogoImgId() {
        return logoImgId;
    }
}
