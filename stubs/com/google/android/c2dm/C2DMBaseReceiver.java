/*
 * Stand-in for Google's C2DM client library (com.google.android.c2dm, not served by any
 * registry; the C2DM service itself is retired): the base service that receives C2DM
 * registration results and messages and hands them to the subclass's callbacks.
 */
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public abstract class C2DMBaseReceiver extends IntentService {

    public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    private final String senderId;

    public C2DMBaseReceiver(String senderId) {
        super(senderId);
        this.senderId = senderId;
    }

    public String getSenderId() {
        return senderId;
    }

    /**
     * Starts the app's C2DM client (the service of the package that takes the C2DM intents) with
     * the intent.
     */
    static void runIntentInService(Context context, Intent intent) {
        // No wake lock is held here, and the service is found by querying the package for the
        // action. Google's library instead acquires a wake lock and uses the fixed name package
        // plus .C2DMReceiver.
        List<ResolveInfo> clients = context.getPackageManager().queryIntentServices(
            new Intent(intent.getAction()).setPackage(context.getPackageName()), 0);
        if (clients.isEmpty()) {
            return;
        }
        context.startService(new Intent(intent).setClassName(context, clients.get(0).serviceInfo.name));
    }

    /** A message pushed through C2DM. */
    protected abstract void onMessage(Context context, Intent intent);

    /** Registration failed; errorId is the C2DM error name. */
    public abstract void onError(Context context, String errorId);

    /** The device got its C2DM registration id. */
    public void onRegistered(Context context, String registrationId) {
    }

    /** The device's C2DM registration was removed. */
    public void onUnregistered(Context context) {
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        if (REGISTRATION_CALLBACK_INTENT.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            String error = intent.getStringExtra(EXTRA_ERROR);
            // A SERVICE_NOT_AVAILABLE error is not retried here; Google's library schedules a
            // retry with backoff.
            if (error != null) {
                C2DMessaging.clear(context);
                onError(context, error);
            } else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
                C2DMessaging.clear(context);
                onUnregistered(context);
            } else if (registrationId != null) {
                C2DMessaging.setRegistrationId(context, registrationId);
                onRegistered(context, registrationId);
            }
        } else if (C2DM_INTENT.equals(intent.getAction())) {
            onMessage(context, intent);
        }
    }
}
