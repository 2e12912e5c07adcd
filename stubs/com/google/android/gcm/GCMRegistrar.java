// Stand-in for the Google GCM client library's com.google.android.gcm.GCMRegistrar, called by
// pico.gcm.GCMWrapper. Google's GCM service (and the Google Services Framework that registers an
// app) is not available, so this registrar works on the device alone: register() issues a fresh
// random registration id and delivers it to the app's <package>.GCMIntentService as the
// REGISTRATION intent that GSF would send through GCMBroadcastReceiver. checkManifest() checks what
// the manifest declares, as the library does.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {

    static final String PREFERENCES = "com.google.android.gcm";
    static final String PROPERTY_REG_ID = "regId";
    static final String PERMISSION_GCM_INTENTS = "com.google.android.c2dm.permission.SEND";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
        // Only the API level is checked here, unlike the library, which also throws
        // UnsupportedOperationException when the com.google.android.gsf package is not installed.
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
        }
    }

    /**
     * Throws IllegalStateException unless the manifest uses the permission
     * &lt;package&gt;.permission.C2D_MESSAGE and declares a receiver guarded by
     * com.google.android.c2dm.permission.SEND.
     */
    public static void checkManifest(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String permissionName = packageName + ".permission.C2D_MESSAGE";
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS | PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not get package info for " + packageName);
        }
        boolean permissionFound = false;
        // Only uses-permission entries are searched here, unlike the library, which looks up the
        // permission's own definition and also checks that the guarded receivers handle the
        // REGISTRATION and RECEIVE actions.
        if (packageInfo.requestedPermissions != null) {
            for (String permission : packageInfo.requestedPermissions) {
                if (permissionName.equals(permission)) {
                    permissionFound = true;
                }
            }
        }
        if (!permissionFound) {
            throw new IllegalStateException("Application does not use permission " + permissionName);
        }
        boolean receiverFound = false;
        if (packageInfo.receivers != null) {
            for (ActivityInfo receiver : packageInfo.receivers) {
                if (PERMISSION_GCM_INTENTS.equals(receiver.permission)) {
                    receiverFound = true;
                }
            }
        }
        if (!receiverFound) {
            throw new IllegalStateException("No receiver allowed to receive " + PERMISSION_GCM_INTENTS);
        }
    }

    public static void register(Context context, String... senderIds) {
        // senderIds are ignored here, unlike the library, which sends them comma-joined in a
        // REGISTER intent to com.google.android.gsf.
        String registrationId = UUID.randomUUID().toString();
        Intent intent = new Intent(GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        intent.putExtra(GCMConstants.EXTRA_REGISTRATION_ID, registrationId);
        GCMBaseIntentService.runIntentInService(context, intent, context.getPackageName() + ".GCMIntentService");
    }

    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    static void setRegistrationId(Context context, String regId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
