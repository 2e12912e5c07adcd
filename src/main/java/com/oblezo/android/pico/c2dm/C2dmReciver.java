/*
 * Receives the push client's broadcasts and hands each one to an intent service, after taking the
 * shared static wake lock. Missed-call broadcasts go to MissedCallsIntentService along with their
 * data list. Every other action goes to C2dmIntentService. The state, message, type and token
 * extras are copied across, and the action is kept because that service dispatches on it.
 */
package com.oblezo.android.pico.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixlator.android.cmpnsclient.service.CmpnsService;
import com.oblezo.android.infra.intentservice.WakefulIntentService;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;

public class C2dmReciver extends BroadcastReceiver {

    private static final String TAG = "C2dmReciver";

    public static final String START_ACTION = "com.ixlator.android.cmpns.action.START";

    public static final String TOKEN_ACTION = "com.ixlator.android.cmpns.action.TOKEN";

    public static final String PUSH_STATE_ACTION = "com.ixlator.android.cmpns.action.PUSH_STATE";

    public static final String MISSED_CALL_ACTION = "com.ixlator.android.cmpns.action.MISSED_CALL";

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Log.d(TAG, "---> onReceive action: " + action);

        boolean isMissedCallIntent = action.equals(MISSED_CALL_ACTION);

        if (isMissedCallIntent) {

            // The lock is taken before startService, so it is already held while the service is
            // being started.
            WakefulIntentService.acquireStaticLock(context);
            Intent anothIntentService = new Intent(context, MissedCallsIntentService.class);
            anothIntentService.setAction(intent.getAction());
            // The data extra is cast to ArrayList, so the sender must supply that type.
            anothIntentService.putExtra("data", (ArrayList<String>) intent.getSerializableExtra("data"));
            context.startService(anothIntentService);

        } else {
            WakefulIntentService.acquireStaticLock(context);
            Intent anothIntentService = new Intent(context, C2dmIntentService.class);
            anothIntentService.setAction(intent.getAction());
            // All four extras are copied whatever the action is. Those missing from the broadcast
            // arrive as null, and the service reads only the ones its action needs.
            anothIntentService.putExtra("state", (CmpnsService.PushState) intent.getSerializableExtra("state"));
            anothIntentService.putExtra("message", intent.getStringExtra("message"));
            anothIntentService.putExtra("type", intent.getStringExtra("type"));
            anothIntentService.putExtra("token", intent.getStringExtra("token"));
            context.startService(anothIntentService);
        }
    }

}
