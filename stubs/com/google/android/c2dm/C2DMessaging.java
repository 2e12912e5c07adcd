/*
 * Stand-in for Google's C2DM client library (com.google.android.c2dm): keeps the registration id
 * the device got, in its own preferences. The C2DM service is retired, so register() issues a
 * fresh random registration id on the device and hands it to the app's C2DMBaseReceiver as the
 * REGISTRATION intent that the service would send.
 */
package com.google.android.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class C2DMessaging {

    public static final String REQUEST_UNREGISTRATION_INTENT = "com.google.android.c2dm.intent.UNREGISTER";
    public static final String EXTRA_APPLICATION_PENDING_INTENT = "app";

    private static final String PREFERENCE = "com.google.android.c2dm";
    private static final String REGISTRATION_ID = "dm_registration";

    /** Registers the device; the registration id arrives at the app's C2DMBaseReceiver. */
    public static void register(Context context, String senderId) {
        Intent registration = new Intent(C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT);
        // senderId is never read here, unlike the library, which sends it as the sender extra of a
        // REGISTER intent to com.google.android.gsf.
        registration.putExtra(C2DMBaseReceiver.EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
        C2DMBaseReceiver.runIntentInService(context, registration);
    }

    public static void unregister(Context context) {
        Intent regIntent = new Intent(REQUEST_UNREGISTRATION_INTENT);
        regIntent.setPackage("com.google.android.gsf");
        regIntent.putExtra(EXTRA_APPLICATION_PENDING_INTENT,
            PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        context.startService(regIntent);
    }

    /** The registration id this device got, or "" when it has none. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(REGISTRATION_ID, "");
    }

    public static void clear(Context context) {
        prefs(context).edit().remove(REGISTRATION_ID).commit();
    }

    static void setRegistrationId(Context context, String registrationId) {
        prefs(context).edit().putString(REGISTRATION_ID, registrationId).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
    }
}
