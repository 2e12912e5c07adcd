package com.oblezo.mvutil.device;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.oblezo.mvutil.Log;

import java.io.File;

/**
 * Device and application version helpers.
 */
public class DeviceUtils {

    private static final String TAG = "DeviceUtils";

    /**
     * The versionName of the application's package, or "" if it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getVersionName", e);
            return "";
        }
    }

    /**
     * One part of the dotted versionName: 0 = major, 1 = minor, 2 = patch; 0 when the part is
     * missing or not a number.
     */
    public static int getVersion(Context context, int idx) {
        String[] parts = getVersionName(context).split("\\.");
        if (idx < parts.length) {
            try {
                return Integer.parseInt(parts[idx].replaceAll("[^0-9].*$", ""));
            } catch (NumberFormatException e) {
                Log.w(TAG, "getVersion: " + parts[idx]);
            }
        }
        return 0;
    }

    public static boolean isCurrentVersionLowerOrEqualTo(int sdk) {
        return Build.VERSION.SDK_INT <= sdk;
    }

    /**
     * Screen size in pixels as "width x height".
     */
    public static String getDeviceResolution(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /**
     * True when the build is signed with test keys or an su binary is present.
     */
    public static boolean isDeviceRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        String[] paths = { "/system/app/Superuser.apk", "/system/bin/su", "/system/xbin/su", "/sbin/su" };
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs a banner with the application version and the device, under the given name.
     */
    public static void banner(Activity activity, String name) {
        Log.i(name, "==== " + name + " " + getVersionName(activity) + " | " + Build.MANUFACTURER + " " + Build.MODEL
                + " | Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ") ====");
    }
}
