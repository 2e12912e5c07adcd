/*
 * Acts as the notifier side of one presence subscription for the watched userId, wrapping a server
 * NIDialog created from an incoming SUBSCRIBE transaction. sendSubscribeResponse answers a
 * SUBSCRIBE with 200 OK on the dialog, and notify builds a NOTIFY carrying a PIDF body and sends
 * it as an in-dialog client transaction. incomingRequest handles later in-dialog SUBSCRIBEs by
 * answering, notifying and informing the phone's presence listener. The dialog layer calls back on
 * NOTIFY responses, timeouts, transport errors and subscription expiry. Each of these failure
 * paths removes this server from the account's map and reports a removal reason to the listener.
 */
package com.oblezo.miniphone;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.dialog.NIDialog;
import com.oblezo.sip.stack.dialog.NIDialogCallbacks;
import com.oblezo.sip.stack.dialog.NIDialogPreSendCallback;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.Event;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SubscriptionState;
import com.oblezo.sip.stack.message.auth.ClientAuthenticationCallbacks;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.ServerTransactionCallbacks;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipUtil;

public class PresenceServer implements NIDialogCallbacks, NIDialogPreSendCallback, ClientAuthenticationCallbacks,
   ServerTransactionCallbacks
{
   final static String TAG = "PrServer";
   /**
    * Set only by close(); notify checks this flag alone, while isClosed() also looks at the
    * dialog.
    */
   boolean isClosed;
   Account account;
   NIDialog dialog;
   String userId;
   
   public PresenceServer(Account account, String userId, ServerTransaction st) throws SipException {
      this.account = account;
      // This object is registered as the dialog's callbacks, so NOTIFY outcomes and in-dialog
      // SUBSCRIBEs are delivered to the methods below.
      dialog = NIDialog.createServerDialog(st, this, null);
      dialog.setClientAuthenticationCallbacks(this);
      this.userId = userId;
      Log.d(TAG, "CREATED "+toString());
   }

   public void useOutboundProxy() throws SipException {
      dialog.setOutboundProxy(account.getTI());
   }
   
   public void sendSubscribeResponse(ServerTransaction st) throws SipException {
      SipRequest subscribe = st.getInitialRequest();
      // A to-tag is generated only when the SUBSCRIBE's To header has none; passing null adds no
      // new tag, which lets the first SUBSCRIBE and in-dialog refreshes share this method.
      SipResponse ok = SipUtil.createResponse(
         subscribe, 200, "OK", 
         //in-dialog SUBSCRIBEs normally have to-tags, but following is a hack to allow us to use same code for in-dialog and out-of-dialog SUBSCRIBE handling.
         subscribe.getTo().hasTag() ? null : MiniphoneUtils.generateTag()
      );
      // Record-Route and Expires are echoed unchanged from the request, so the granted expiry
      // always equals the requested one.
      ok.setRecordRoutes(subscribe.getRecordRoutes());
      ok.setExpires(subscribe.getExpires());
      // Registered before sending so that CANCEL or transport errors on this server transaction
      // reach this object's handlers, which both ignore them.
      st.setCallbacks(this);
      dialog.sendResponse(st, ok);
   }
   
   public Account getAccount() { return account; }
   
   public void close() {
      isClosed = true;
      if (dialog != null) dialog.close();
   }
   
   /**
    * Reports closed when close() was called, when there is no dialog, or when the dialog has
    * reached TERMINATED.
    */
   public boolean isClosed() { return isClosed || dialog == null || dialog.getState() == DialogState.TERMINATED; }
      
   public void notify(boolean terminate) throws SipException {
      notify(null, terminate);
   }
   
   /**
    * A null status means the account's current presence status is used.
    */
   public void notify(PresenceStatus status, boolean terminate) throws SipException {
      // Once close() has run, nothing is sent and no error is raised.
      if (!isClosed) {
         SipRequest r = new SipRequest();
         r.setMethod("NOTIFY");
         r.setUserAgent(Phone.getUserAgent());
         r.setEvent(new Event("presence"));
         SubscriptionState subsState = new SubscriptionState();
         // Subscription-State is chosen in order: terminate forces terminated;reason=deactivated;
         // otherwise, if the remaining time is 0 or less, terminated;reason=timeout; otherwise
         // active with that remaining time. For example, a value of 120 gives active;expires=120.
         int expires = dialog.getTimeUntilExpires();
         if (terminate) {
            subsState.setValue("terminated");
            subsState.setReason("deactivated");
         } else {
            if (expires <= 0) {
               subsState.setValue("terminated");
               subsState.setReason("timeout");
            } else {
               subsState.setValue("active");
               subsState.setExpires(expires);
            }
         }
         r.setSubscriptionState(subsState);
         
         // Extra headers configured on the account under the key "NOTIFY/presence" are added here.
         account.insertAdditionalHeadersToMessage("NOTIFY/presence", r);
         if (status == null) status = account.getPresenceStatus();
         // The PIDF document carries userId and the enum name, "open" or "closed", as produced by
         // PresenceStatus.toString.
         byte[] body = PIDF.generate(userId, status.toString()).getBytes();
         r.setBody(body, "application/pidf+xml");
         dialog.createClientTransaction(r, true, this);
      }
   }
   
   public String toString() {
      return "PresenceServer "+(dialog != null ? dialog.toString() : " no dialog");      
   }

   /**
    * Answers the SUBSCRIBE first and then, only when presence callbacks are registered, sends a
    * NOTIFY and tells the listener. A SUBSCRIBE that NIDialog.isTerminatedSubscribe judges
    * terminating yields a deactivated NOTIFY and a removal event; any other yields an active
    * NOTIFY and an update event.
    */
   public void incomingRequest(NIDialog dialog, ServerTransaction st, SipRequest subscribe, TransportInfo ti)
   {
      Log.d(TAG, "incoming SUBSCRIBE (within dialog) "+subscribe);
      try {
         sendSubscribeResponse(st);
         PresenceCallbacks cb = Phone.instance().getPresenceCallbacks();
         if (cb != null) {
            boolean terminated = NIDialog.isTerminatedSubscribe(subscribe); 
            notify(terminated);
            if (NIDialog.isTerminatedSubscribe(subscribe)) {
               cb.serverSubscriptionRemoved(account, userId, PresenceCallbacks.SrvSubsRemovedReason.UNSUBSCRIBBE_RECEIVED);
            } else {
               cb.serverSubscriptionUpdated(account, userId);
            }
         }
      } catch (Throwable e) {
         Log.e(TAG, "error in incoming notify callback", e);
      }
   }
   
   public void incomingCancel(ServerTransaction transaction, SipMessage cancel, TransportInfo ti) {
   }

   public void transportError(ServerTransaction transaction, Throwable error) {
   }   
   
   /**
    * Provisional responses (below 200) are ignored and a 2xx is only logged. Any other final
    * response, such as a 481, closes the dialog, drops this server from the account's map and
    * reports NOTIFY_BAD_ANSWER.
    */
   public void incomingResponse(NIDialog dialog, ClientTransaction trn, SipResponse response, TransportInfo ti) {
      int status = response.getStatusCode();
      if (status >= 200) {
         if (status >= 200 && status < 300) {
            Log.d(TAG, "OK response to NOTIFY ");
         } else {
            PresenceCallbacks cb = Phone.instance().getPresenceCallbacks();
            dialog.close();
            account.removePresenceServerFromMap(this.userId);
            if (cb != null) cb.serverSubscriptionRemoved(account, userId, PresenceCallbacks.SrvSubsRemovedReason.NOTIFY_BAD_ANSWER);
         }
      }
   }

   /**
    * No response to a NOTIFY ends the subscription the same way as a bad final response, with
    * reason NOTIFY_RESPONSE_TIMEOUT.
    */
   public boolean responseTimeout(NIDialog dialog, ClientTransaction trn) {
      Log.e(TAG, "notify - no response");
      PresenceCallbacks cb = Phone.instance().getPresenceCallbacks();
      dialog.close();
      account.removePresenceServerFromMap(this.userId);
      if (cb != null) cb.serverSubscriptionRemoved(account, userId, PresenceCallbacks.SrvSubsRemovedReason.NOTIFY_RESPONSE_TIMEOUT);
      return true;
   }

   public boolean transportError(NIDialog dialog, Transaction trn) {
      Log.d(TAG, "notify - transport error");
      PresenceCallbacks cb = Phone.instance().getPresenceCallbacks();
      dialog.close();
      account.removePresenceServerFromMap(this.userId);
      if (cb != null) cb.serverSubscriptionRemoved(account, userId, PresenceCallbacks.SrvSubsRemovedReason.NOTIFY_TRANSPORT_ERROR);
      return true;
   }   

   /**
    * Removes this server from the map before sending a final NOTIFY with status closed. Because
    * terminate is false, the Subscription-State comes from the dialog's remaining time, giving
    * terminated;timeout when that is 0 or less. A send failure is logged, and the listener is
    * still told SUBSCRIPTION_EXPIRED.
    */
   public boolean resubscribeTimeout(NIDialog dialog) {
      try {
         Log.d(TAG, "no resubscribe received within expires time");
         account.removePresenceServerFromMap(this.userId);
         notify(new PresenceStatus(PresenceStatus.PresenceValue.closed), false);
      } catch (SipException e) {
         Log.d(TAG, "cannot send notify when server dialog expired", e);
      } 
      PresenceCallbacks cb = Phone.instance().getPresenceCallbacks();
      if (cb != null) cb.serverSubscriptionRemoved(account, userId, PresenceCallbacks.SrvSubsRemovedReason.SUBSCRIPTION_EXPIRED);
      return true;
   }   

   /**
    * Sets a Contact built from the local address of the transport in use, under the account's user
    * name, on every outgoing in-dialog request. If it cannot be built, the error is logged and
    * true is returned regardless.
    */
   public boolean preSend(NIDialog dialog, ClientTransaction transaction, SipRequest request, TransportInfo ti)
   {
      try {
        Contact contact = TransportManager.getLocalContact(ti, account.getUserName());
        request.setContact(contact);
      } catch (SipException e) {
        Log.e(TAG, "cannot set contact to NOTIFY", e);
      }
      return true;      
   }

   public SecurityTriad getSecurityTriad(String realm) {
      return account.getSecurityTriad(realm);
   }
}
