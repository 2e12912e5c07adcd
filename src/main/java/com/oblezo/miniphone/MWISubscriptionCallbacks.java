/*
 * Turns NOTIFY requests on an account's MWI subscription into MWIParser results for the
 * application's MWICallback. Any parse failure is logged and that notification is dropped.
 * Subscription state changes are ignored.
 */
package com.oblezo.miniphone;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.message.SipRequest;

/**
 * @exclude - skip from documentation
 */
class MWISubscriptionCallbacks implements SubscriptionCallbacks {

    private static final String TAG = "MWISc";

    Account account;

    public MWISubscriptionCallbacks(Account _account) {
        account = _account;
    }


    public void subscriptionChanged(SubscriptionClient subsClient, 
            boolean isSubscribed, SubscriptionCallbacks.Reason reason) {
    }
    public void incomingNOTIFY(SubscriptionClient subsClient, SipRequest notify) {

        MWIParser mwiParser;
        try {
            mwiParser = new MWIParser(notify.getBodyAsBytes());
        } catch (Throwable e) {
            Log.e(TAG, "cannot parse NOTIFY MWI body", e);
            return;
        }

        // The callback is looked up for each NOTIFY, so one registered later receives the
        // notifications that follow.
        MWICallback mwiCallback = Phone.instance().getMWICallback();
        if (mwiCallback != null) {
            mwiCallback.mwiNotification(account, mwiParser);
        }
        
    }

}
