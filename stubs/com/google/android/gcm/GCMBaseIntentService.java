// Stand-in for the Google GCM client library's com.google.android.gcm.GCMBaseIntentService: an
// IntentService that turns the GCM REGISTRATION and RECEIVE intents into the onRegistered,
// onUnregistered, onError, onMessage and onDeletedMessages callbacks, storing the registration id
// where GCMRegistrar reads it.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + (senderIds.length > 0 ? senderIds[0] : ""));
    }

    static void runIntentInService(Context context, Intent intent, String className) {
        intent.setClassName(context, className);
        context.startService(intent);
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected void onDeletedMessages(Context context, int total) {
    }

    protected abstract void onError(Context context, String errorId);

    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    public final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
            String registrationId = intent.getStringExtra(GCMConstants.EXTRA_REGISTRATION_ID);
            String unregistered = intent.getStringExtra(GCMConstants.EXTRA_UNREGISTERED);
            String error = intent.getStringExtra(GCMConstants.EXTRA_ERROR);
            if (registrationId != null) {
                GCMRegistrar.setRegistrationId(context, registrationId);
                onRegistered(context, registrationId);
            } else if (unregistered != null) {
                String oldId = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, oldId);
            } else if (error != null) {
                // Every error goes straight to onError, unlike the library, which first offers
                // SERVICE_NOT_AVAILABLE to onRecoverableError and then retries registration with
                // backoff.
                onError(context, error);
            }
        } else if (GCMConstants.INTENT_FROM_GCM_MESSAGE.equals(action)) {
            String messageType = intent.getStringExtra(GCMConstants.EXTRA_SPECIAL_MESSAGE);
            if (GCMConstants.VALUE_DELETED_MESSAGES.equals(messageType)) {
                // A missing or non-numeric total still calls onDeletedMessages, with 0, unlike the
                // library, which skips the callback then. Any other message_type also reaches
                // onMessage here.
                int total = 0;
                try {
                    total = Integer.parseInt(intent.getStringExtra(GCMConstants.EXTRA_TOTAL_DELETED));
                } catch (NumberFormatException e) {
                }
                onDeletedMessages(context, total);
            } else {
                onMessage(context, intent);
            }
        }
    }
}
