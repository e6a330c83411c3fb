/*
 * Stand-in for the XXPermissions library (com.hjq.permissions), which no package registry here
 * serves: the callback as this app uses it, written for this project.
 */
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /**
     * The permissions that are held; all is true when every requested one is.
     */
    void onGranted(List<String> permissions, boolean all);

    /**
     * The permissions refused; doNotAskAgain when the system will not ask again.
     */
    default void onDenied(List<String> permissions, boolean doNotAskAgain) {
    }
}
