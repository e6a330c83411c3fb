/*
 * Stand-in for the XXPermissions library (com.hjq.permissions), which no package registry here
 * serves: the calls this app makes, written for this project. Permissions already held answer at
 * once; the others are asked of the system through a headless fragment, which gets the answer.
 */
package com.hjq.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Collects permission names through permission(); request() calls onGranted(list, true) at once
 * when all are already held, and otherwise adds a headless RequestFragment with commitNow and asks
 * the system for only the missing ones. The fragment removes itself, sorts the whole requested
 * list into held and refused, and calls onGranted only if any are held (all true only when none
 * are refused). It then calls onDenied, with the permanent-refusal flag, if any are refused, so
 * one answer can reach both callbacks.
 */
public final class XXPermissions {
    private final Activity mActivity;
    private final List<String> mPermissions = new ArrayList<>();

    private XXPermissions(Activity activity) {
        mActivity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public static boolean isGranted(Context context, String... permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * After a refusal: whether the system will not ask for one of these again.
     */
    public static boolean isPermanentDenied(Activity activity, String... permissions) {
        for (String permission : permissions) {
            if (!isGranted(activity, permission) && !activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    public XXPermissions permission(String... permissions) {
        mPermissions.addAll(Arrays.asList(permissions));
        return this;
    }

    public void request(OnPermissionCallback callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : mPermissions) {
            if (!isGranted(mActivity, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onGranted(new ArrayList<>(mPermissions), true);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.mPermissions = mPermissions.toArray(new String[0]);
        fragment.mCallback = callback;
        mActivity.getFragmentManager().beginTransaction().add(fragment, RequestFragment.class.getName()).commitNow();
        fragment.requestPermissions(missing.toArray(new String[0]), RequestFragment.REQUEST_CODE);
    }

    /**
     * Receives the system's answer to one request, then removes itself.
     */
    public static class RequestFragment extends Fragment {
        static final int REQUEST_CODE = 1025;
        String[] mPermissions;
        OnPermissionCallback mCallback;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || mCallback == null) {
                return;
            }
            Activity activity = getActivity();
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            List<String> answered = Arrays.asList(permissions);
            for (String permission : mPermissions) {
                int index = answered.indexOf(permission);
                boolean held = index < 0 ? isGranted(activity, permission)
                        : index < grantResults.length && grantResults[index] == PackageManager.PERMISSION_GRANTED;
                (held ? granted : denied).add(permission);
            }
            if (!granted.isEmpty()) {
                mCallback.onGranted(granted, denied.isEmpty());
            }
            if (!denied.isEmpty()) {
                mCallback.onDenied(denied, isPermanentDenied(activity, denied.toArray(new String[0])));
            }
        }
    }
}
