/*
 * Handles push intents forwarded by C2dmReciver, with a wake lock held, and dispatches them by
 * action. A start intent is parsed into a CmpnsMessage and handed to CmpnsMessageHandler. If the
 * app is open it is first handed over in foreground mode, then in background mode when the push
 * settings allow it. If no handler takes it, a call may be started, unless a phone call is active,
 * the client is disabled, or an earlier pushed call is still pending. Token intents store or clear
 * the registration ID in Prefs, and push-state intents update the push notification.
 */
package com.oblezo.android.pico.c2dm;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.ixlator.android.cmpnsclient.service.CmpnsMessage;
import com.ixlator.android.cmpnsclient.service.CmpnsService;
import com.oblezo.android.infra.intentservice.WakefulIntentService;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;

import java.util.Date;

public class C2dmIntentService extends WakefulIntentService {
    static final String TAG = "C2dmIntentService";

    public C2dmIntentService() {
        super("C2dmIntentService");
    }

    @Override
    public void doWakefulWork(Intent intent) {
        Log.d(TAG, "doWakefulWork + intent " + intent);

        onNewIntent(intent);
    }

    private void onNewIntent(Intent intent) {
        Log.d(TAG, "---> In onNewIntent");

        String action = intent.getAction();
        // The action must be non-null, since equals is called on it. Any unmatched action is only
        // logged.
        if (action.equals(C2dmReciver.START_ACTION)) {
            Log.d(TAG, "START_ACTION action");
            startApplication(intent);
        } else if (action.equals(C2dmReciver.TOKEN_ACTION)) {
            Log.d(TAG, "TOKEN_ACTION action");
            handleTokenEvent(intent);
        } else if (action.equals(C2dmReciver.PUSH_STATE_ACTION)) {

            handlePushState(intent);

        } else {
            Log.d(TAG, "no action");
        }
    }

    private void handlePushState(Intent intent) {

        CmpnsService.PushState state = (CmpnsService.PushState) intent.getSerializableExtra("state");

        // The notification is updated for every state first. EXIT then removes it as well, so no
        // push notification remains after an exit.
        NotificationUtils.getInstance().addNotificationPush(state);

        Log.d(TAG, "push state: " + state.toString());

        switch (state) {

            case EXIT:
                NotificationUtils.getInstance().removeNotificationPush();
                break;
            default:
                break;
        }
    }

    private void startApplication(Intent intent) {
        String content = intent.getStringExtra("message");
        CmpnsMessage cmpnsMessage = CmpnsMessageHandler.getCmpnsMessage(content);
        if (cmpnsMessage == null) {
            Log.d(TAG, "cmpnsMessage is null");
            return;
        }

        boolean enabledPushForeground = PicoUtils.getStringBoolean(R.string.enable_foreground_push);
        boolean isAppOoen = Prefs.isAppOpen();

        // When the app is open, the message is always offered in foreground mode (true), and the
        // result only changes logging. Unless foreground push is enabled, processing stops at that
        // point.
        if (isAppOoen)
        {
            if (!CmpnsMessageHandler.handleCmpnsMessage(cmpnsMessage, true, intent)) {
                Log.d(TAG, "dont do anything in xmpp push");
            }

            if (!enabledPushForeground) {

                Log.d(TAG, "app is open don't use the message");
                return;
            }
        }

        // A closed app needs the push service enabled. An open app that reaches here already has
        // foreground push enabled, because the other case returned above, so the second clause
        // cannot be true at this point.
        if ((!isAppOoen && !Prefs.isPushServiceEnabled())  // if app is closed we check if push is enabled
                || (isAppOoen && !enabledPushForeground))  // if app is open we check if foreground push is enabled
        {
            Log.d(TAG, "push service disabled don't use the message");
            return;
        }

        // This is the background pass (false). Only a message that the handler does not take goes
        // on to the call path below.
        if (!CmpnsMessageHandler.handleCmpnsMessage(cmpnsMessage, false, intent)) {

            Log.d(TAG, "dont do anything in xmpp push");

            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            // Any state other than idle, such as ringing or off-hook, drops the pushed call.
            if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                Log.d(TAG, "GSM call is active ignore push call");
                return;
            }
            // check if the client is in disable state
            if (!Prefs.getEnableApllicationOnModeChange()) {
                Log.d(TAG, "the clinet is in disabled mode ignore push call");
                return;
            }

            if (Prefs.getPushMode()) {
                C2dmCallParams c2dmCallParams = Prefs.getPushModeCallParams();

                // Push mode with a future timestamp means an earlier pushed call is still live.
                // For example, a stored time 1000 ms ahead of now drops this push. An expired time
                // instead clears both push flags and lets this call go ahead.
                if (c2dmCallParams.getTimestamp() > new Date().getTime()) {
                    Log.d(TAG, "already in a push mode");
                    return;
                }

                // reset last push data
                Prefs.setPushMode(false);
                Prefs.setPushModeCallState(false);
            }

            CmpnsMessageHandler.handleCallMessage(intent, cmpnsMessage);
        }
    }

    private void handleTokenEvent(Intent intent) {
        String token_type = intent.getStringExtra("type");
        if (token_type == null) {
            Log.e(TAG, "No type?!");
            return;
        }
        // token_ready sends the token to the server before saving it. token_loss and token_error
        // both clear the stored ID, and any other type is ignored.
        if (token_type.equals("token_ready")) {
            String token = intent.getStringExtra("token");
            if (token == null) {
                Log.e(TAG, "No token?");
                return;
            }
            // send to server
            C2dmUtils.sendToken(token);

            Log.d(TAG, "token received");
            Prefs.setDeviceRegistrationID(token);
        } else if (token_type.equals("token_loss")) {
            String tokenStr = null;
            Log.d(TAG, "token: " + tokenStr);

            Prefs.setDeviceRegistrationID(null);

        } else if (token_type.equals("token_error")) {
            String error = null;
            Log.d(TAG, "token error: " + error);
            intent.getStringExtra("token");

            Prefs.setDeviceRegistrationID(null);
        }
    }

}
