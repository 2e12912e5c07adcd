/*
 * Listener for SubscriptionClient events: subscriptionChanged reports the subscribed state with a
 * Reason, and incomingNOTIFY passes each in-dialog NOTIFY after it has been answered.
 */
package com.oblezo.miniphone;

import com.oblezo.sip.stack.message.SipRequest;

public interface SubscriptionCallbacks {
   public enum Reason {
      SUBSCRIBE_NO_ANSWER,
      SUBSCRIBE_AUTH_FAILED,
      SUBCRRIBE_TRANSPORT_ERROR,
      SUBSCRIBE_BAD_ANSWER,
      SUBSCRIBE_OK,
      UNSUBSCRIBE_SEND, 
      NOTIFY_SUBSCRIPTION_TERMINATED      
   }
   void subscriptionChanged(SubscriptionClient client, boolean subscribed, Reason reason); 
   void incomingNOTIFY(SubscriptionClient client, SipRequest notify);
}
