/*
 * Runs the subscriber side of a SIP event subscription for one event package on an account. The
 * constructor only builds the initial SUBSCRIBE and a client NIDialog; nothing is sent until
 * subscribe is called. subscribe(true) starts the dialog the first time and later sends in-dialog
 * refreshes, while subscribe(false) sends Expires 0, or closes a dialog that never started.
 * Responses, timeouts and transport errors arrive through the dialog callbacks and become
 * subscriptionChanged events. Failures without a response schedule a retry of subscribe(true)
 * after FAILOVER_DELAY_MS. Incoming NOTIFYs are answered with 200 and forwarded to the listener.
 */
package com.oblezo.miniphone;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.dialog.NIDialog;
import com.oblezo.sip.stack.dialog.NIDialogCallbacks;
import com.oblezo.sip.stack.dialog.NIDialogPreSendCallback;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.Event;
import com.oblezo.sip.stack.message.Expires;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.auth.ClientAuthenticationCallbacks;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.ServerTransactionCallbacks;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transaction.TransactionState;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.MVRunnableTimerJob;
import com.oblezo.sip.stack.util.SipTimer;
import com.oblezo.sip.stack.util.SipUtil;

public class SubscriptionClient implements NIDialogCallbacks, NIDialogPreSendCallback, ClientAuthenticationCallbacks
{
   /**
    * Retry delay in milliseconds: 20000 ms, logged as 20 sec.
    */
   static final long FAILOVER_DELAY_MS = 20000;
   final static String TAG = "SubsClient";
   /**
    * isClosed is set only by close(); tryAgain defaults to true, and setTryAgain(false) stops
    * tryAgainLater from scheduling retries.
    */
   boolean isClosed, tryAgain = true;
   String eventName;
   Account account;
   NIDialog dialog;
   /**
    * Used as the Expires value of the initial SUBSCRIBE and of every refresh; unsubscribing sends
    * 0 instead.
    */
   int expiresSec;
   String accept;
   SubscriptionCallbacks callbacks;
   
   public SubscriptionClient(SubscriptionCallbacks callbacks, String eventName, Account account, String toStr, int expiresSec, String accept) throws SipException {
      this.eventName = eventName;
      this.account = account;
      this.expiresSec = expiresSec;
      this.accept = accept;
      SipRequest subscribe = createSubscribe(toStr);
      // The account may add preconfigured routes to the request and returns the transport info the
      // dialog is created with, which is also used as the outbound proxy when the account enables
      // one.
      TransportInfo ti = account.usePreconfRoutes(subscribe); 
      dialog = NIDialog.createClientDialog(subscribe, ti, /* callbacks */ this, /* preSendCallback */ this, /* early */ false);
      if (account.isUseOutboundProxy()) {
         dialog.setOutboundProxy(ti);
      }
      dialog.setClientAuthenticationCallbacks(this);
      this.callbacks = callbacks;
      Log.d(TAG, "CREATED "+toString());
   }

   public SubscriptionClient(SubscriptionCallbacks callbacks, String eventName, Account account, int expiresSec) throws SipException {
      // With a null target the SUBSCRIBE is addressed to the account's own URI, and with a null
      // accept no Accept header is added.
      this(callbacks, eventName, account, null, expiresSec, null);
   }
   
   public void setTryAgain(boolean set) { tryAgain = set; }
   
   public void useOutboundProxy() throws SipException {
      dialog.setOutboundProxy(account.getTI());
   }
   
   
   public Account getAccount() { return account; }
   public String getEventName() { return eventName; }
   
   /**
    * Get first final status code from initial SUBSCRIBE transaction or 0 if there was no response.
    * If transaction has timeout, then return 408.
    * @return status code of initial SUBSCRIBE or 0 if no response to initial SUBSCRIBE 
    * received and initial SUBSCRIBE transaction has not yet timed out
    */
   public int getInitialSubscribeStatus() {
      int status = 0;
      if (dialog != null) {
         ClientTransaction transaction = (ClientTransaction) dialog.getInitialTransaction();
         if (transaction != null) {
            SipResponse [] answers = transaction.getFinalResponses(); 
            // Only the first final response is reported. With none, 408 is reported once the
            // transaction is TERMINATED, and 0 before that.
            if (answers.length == 0) {
               if (transaction.getState() == TransactionState.TERMINATED) 
                  status = 408; //send timeout has happened, pretend we've got an 408
            } else {
               status = answers[0].getStatusCode();
            }
         }
      }
      return status;
   }
   
   /**
    * Builds the initial request. With toStr null, the Request-URI and To become sip:user@domain
    * with the account's display name; otherwise toStr is parsed, forced to the sip scheme and
    * given no display name. From is always the account's address with a fresh tag. CSeq starts at
    * 100, and the Call-ID is derived from the account signature.
    */
   private SipRequest createSubscribe(String toStr) throws SipException {
      
      SipURL to;
      NameAddress toNa;
      if (toStr == null) {
         to = new SipURL(account.getDomain());
         to.setProtocol("sip");
         to.setUserName(account.getUserName());       
         toNa = new NameAddress(account.getDisplayName(), to);
      } else {
         to = new SipURL(toStr);
         to.setProtocol("sip");
         toNa = new NameAddress("", to); //there should be no display name when given ready to-str
      }
      SipURL from = new SipURL(account.getDomain());
      from.setProtocol("sip");
      from.setUserName(account.getUserName()); 
      NameAddress fromNa = new NameAddress(account.getDisplayName(), from);

      SipRequest r = new SipRequest();
      r.setRequestURL(to);
      r.setMethod("SUBSCRIBE");
      From fromHdr = new From(fromNa);
      fromHdr.setTag(MiniphoneUtils.generateTag());
      r.setFrom(fromHdr);
      r.setTo(new To(toNa));
      r.setCallId(MiniphoneUtils.generateCallId(account.getSignature()));
      r.setCSeq(new CSeq(100, "SUBSCRIBE"));
      r.setUserAgent(Phone.getUserAgent());
      r.setEvent(new Event(eventName));
      r.setExpires(new Expires(expiresSec));
      if (accept != null) r.addHeader(new SipHeader("Accept", accept), false); 
      
      // Extra headers configured on the account under "SUBSCRIBE/" plus the event name are added,
      // for example under "SUBSCRIBE/presence".
      account.insertAdditionalHeadersToMessage("SUBSCRIBE/"+eventName, r);
      
      return r;
   }
   
   public void close() {
      isClosed = true;
      if (dialog != null) dialog.close();
   }
   
   public boolean isClosed() { return isClosed || dialog == null || dialog.getState() == DialogState.TERMINATED; }
      
   /**
    * Does nothing after close(). In state CREATED the dialog is either started or closed; in any
    * other state an in-dialog SUBSCRIBE is sent.
    */
   public void subscribe(boolean subscribe) throws SipException {
      if (!isClosed) {
         DialogState state = dialog.getState(); 
         if (state == DialogState.CREATED) {
            //start the dialog
            if (subscribe) {
               //first time
               dialog.startClientDialog();
            } else {
               //never started
               dialog.close();
            }
         } else {
            //renew subscription or unsubscribe
            SipRequest r = new SipRequest();
            r.setMethod("SUBSCRIBE");
            r.setUserAgent(Phone.getUserAgent());
            r.setEvent(new Event(eventName));
            // A refresh carries expiresSec (for example 3600), while an unsubscribe carries 0,
            // which the response handlers recognise as terminating.
            r.setExpires(new Expires(subscribe ? expiresSec : 0));
            account.insertAdditionalHeadersToMessage("SUBSCRIBE/"+eventName, r);
            dialog.createClientTransaction(r, true, this);
         }
      }
   }
   
   public String toString() {
      return "SubsClient "+eventName+" "+(dialog != null ? dialog.toString() : " no dialog");      
   }

   /**
    * The 200 OK goes out before the listener runs, so a listener exception cannot stop the
    * response; the exception is logged and swallowed. A NOTIFY judged terminating by
    * NIDialog.isTerminatedNotify additionally reports NOTIFY_SUBSCRIPTION_TERMINATED.
    */
   public void incomingRequest(NIDialog dialog, ServerTransaction st, SipRequest notify, TransportInfo ti)
   {
      Log.d(TAG, "incoming NOTIFY (within dialog) "+notify);
      try {
         SipResponse ok = SipUtil.createResponse(notify, 200, "OK", null);
         // Placeholder callbacks that ignore CANCEL and transport errors on the NOTIFY's server
         // transaction.
         st.setCallbacks(new ServerTransactionCallbacks() {
            public void incomingCancel(ServerTransaction transaction, SipMessage cancel, TransportInfo ti) {
            }
            public void transportError(ServerTransaction transaction, Throwable error) {
            }
         });
         st.sendResponse(ok);
         callbacks.incomingNOTIFY(this, notify);
         if (NIDialog.isTerminatedNotify(notify)) {
            callbacks.subscriptionChanged(this, false, SubscriptionCallbacks.Reason.NOTIFY_SUBSCRIPTION_TERMINATED);
         }
      } catch (Throwable e) {
         Log.e(TAG, "error in incoming notify callback", e);
      }
   }


   /**
    * Responses to an unsubscribe are not reported. Otherwise a 2xx gives SUBSCRIBE_OK, 401 or 407
    * gives SUBSCRIBE_AUTH_FAILED, and any other code, for example 489, gives SUBSCRIBE_BAD_ANSWER.
    */
   public void incomingResponse(NIDialog dialog, ClientTransaction trn, SipResponse response, TransportInfo ti) {
      try {
         boolean terminated = NIDialog.isTerminatedSubscribe(trn.getInitialRequest()); 
         if (!terminated) {
            int statusCode = response.getStatusCode();
            if (response.isStatusCode2xx()) {
               callbacks.subscriptionChanged(this, true, SubscriptionCallbacks.Reason.SUBSCRIBE_OK);
            } else if (statusCode == 401 || statusCode == 407) {
               callbacks.subscriptionChanged(this, false, SubscriptionCallbacks.Reason.SUBSCRIBE_AUTH_FAILED);
            } else {
               callbacks.subscriptionChanged(this, false, SubscriptionCallbacks.Reason.SUBSCRIBE_BAD_ANSWER);
            }
         }
      } catch (Throwable e) {
         Log.e(TAG, "error during SUBSCRIBE OK processing", e);
      }
   }

   /**
    * For an unsubscribe the timeout is only logged. Otherwise the listener gets
    * SUBSCRIBE_NO_ANSWER and a retry is scheduled. The return value is true exactly when the
    * SUBSCRIBE was a terminating one.
    */
   public boolean responseTimeout(NIDialog dialog, ClientTransaction trn) {
      boolean terminated = NIDialog.isTerminatedSubscribe(trn.getInitialRequest());
      if (terminated) {
         Log.e(TAG, "subscription - no response");
      } else {
         Log.e(TAG, "subscription - no response");
         callbacks.subscriptionChanged(this, false, SubscriptionCallbacks.Reason.SUBSCRIBE_NO_ANSWER);
         tryAgainLater();
      }
      return terminated;
   }

   /**
    * Mirrors responseTimeout, but reports SUBCRRIBE_TRANSPORT_ERROR.
    */
   public boolean transportError(NIDialog dialog, Transaction trn) {
      boolean terminated = NIDialog.isTerminatedSubscribe(trn.getInitialRequest());
      if (terminated) {
         Log.e(TAG, "subscription - transport error");
      } else {
         Log.e(TAG, "subscription - transport error");
         callbacks.subscriptionChanged(this, false, SubscriptionCallbacks.Reason.SUBCRRIBE_TRANSPORT_ERROR);
         tryAgainLater();
      }
      return terminated;
   }   
   
   /**
    * Schedules subscribe(true) on the SIP timer after FAILOVER_DELAY_MS, unless the client is
    * closed or retries are disabled. Because the retry goes through subscribe, close() before the
    * timer fires suppresses the send, and the dialog state at that moment decides whether the
    * dialog is started or a refresh is sent. Errors from the retry are logged.
    */
   private void tryAgainLater() {
      if (!isClosed && tryAgain) {
         Log.e(TAG, "subscribe is failed, try again after "+FAILOVER_DELAY_MS / 1000 +" sec");
         Runnable subscribeRunnable = new Runnable() {
            public void run() {
               try {
                  subscribe(true);
               } catch (Throwable e) {
                  Log.e(TAG, "subscription exception", e);
               }
            }
         };
         SipTimer.insert(new MVRunnableTimerJob(subscribeRunnable, false, true), FAILOVER_DELAY_MS);
      }
   }   

   
   /**
    * Sets a Contact built from the local address of the transport in use on each outgoing
    * SUBSCRIBE. If it cannot be built, the error is logged and true is returned regardless.
    */
   public boolean preSend(NIDialog dialog, ClientTransaction transaction, SipRequest request, TransportInfo ti)
   {
      try {
        Contact contact = TransportManager.getLocalContact(ti, account.getUserName());
        request.setContact(contact);
      } catch (SipException e) {
        Log.e(TAG, "cannot set contact to SUBSCRIBE", e);
      }
      return true;      
   }

   public SecurityTriad getSecurityTriad(String realm) {
      return account.getSecurityTriad(realm);
   }

   public boolean resubscribeTimeout(NIDialog dialog) {
      //server dialogs only
      return true;
   }   
}
