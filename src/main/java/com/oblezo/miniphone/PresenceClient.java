/*
 * One presence subscription from an account to a user, carried in an NIDialog. The constructor
 * builds the first SUBSCRIBE and the dialog but sends nothing; subscribe sends it or a later
 * in-dialog SUBSCRIBE. Every NOTIFY gets a 200, then its PIDF basic status is passed to the
 * phone's PresenceCallbacks. A terminating NOTIFY or a refused SUBSCRIBE marks the client closed
 * or removes it from the account's map. This object handles its own dialog callbacks, the Contact
 * set before each send, and the credentials for challenges.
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
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipUtil;

/**
 * Client side of one presence subscription (RFC 3856): SUBSCRIBEs to a user's presence and reports
 * the basic status of each NOTIFY to the phone's PresenceCallbacks. subscribe(false) on a new client
 * is a one-off fetch (Expires 0), on a running one an unsubscribe.
 */
public class PresenceClient implements NIDialogCallbacks, NIDialogPreSendCallback, ClientAuthenticationCallbacks,
   ServerTransactionCallbacks
{
   final static String TAG = "PrClient";
   final static String EVENT = "presence";
   /**
    * Set by close or by a terminating NOTIFY, and never cleared.
    */
   boolean isClosed;
   Account account;
   NIDialog dialog;
   String userId;
   /**
    * Expiry asked for by every subscribing SUBSCRIBE; 0 is used only to fetch once or to
    * unsubscribe.
    */
   int expiresSec;
   private final SipRequest initialSubscribe;

   public PresenceClient(Account account, String userId, int expiresSec) throws SipException {
      this.account = account;
      this.userId = userId;
      this.expiresSec = expiresSec;
      // Built here so that subscribe(false) can still change its Expires before the first send.
      initialSubscribe = createSubscribe();
      // The account's preconfigured routes decide the transport, which is also used as the
      // outbound proxy when the account has one.
      TransportInfo ti = account.usePreconfRoutes(initialSubscribe);
      dialog = NIDialog.createClientDialog(initialSubscribe, ti, this, this, false);
      if (account.isUseOutboundProxy()) {
         dialog.setOutboundProxy(ti);
      }
      // Challenges on this dialog get their credentials from getSecurityTriad.
      dialog.setClientAuthenticationCallbacks(this);
      Log.d(TAG, "CREATED "+toString());
   }

   private SipRequest createSubscribe() throws SipException {
      // The watched user is both the Request-URI and the To address, forced to the sip scheme.
      SipURL to = new SipURL(userId);
      to.setProtocol("sip");
      SipURL from = new SipURL(account.getDomain());
      from.setProtocol("sip");
      from.setUserName(account.getUserName());

      SipRequest r = new SipRequest();
      r.setRequestURL(to);
      r.setMethod("SUBSCRIBE");
      From fromHdr = new From(new NameAddress(account.getDisplayName(), from));
      fromHdr.setTag(MiniphoneUtils.generateTag());
      r.setFrom(fromHdr);
      r.setTo(new To(new NameAddress("", to)));
      r.setCallId(MiniphoneUtils.generateCallId(account.getSignature()));
      // Starts at CSeq 100.
      r.setCSeq(new CSeq(100, "SUBSCRIBE"));
      r.setUserAgent(Phone.getUserAgent());
      r.setEvent(new Event(EVENT));
      r.setExpires(new Expires(expiresSec));
      // Tells the server only PIDF bodies are accepted, which is the only format parseBasic reads.
      r.addHeader(new SipHeader("Accept", PIDF.CONTENT_TYPE), false);
      // The account can add its own headers for requests keyed "SUBSCRIBE/presence".
      account.insertAdditionalHeadersToMessage("SUBSCRIBE/"+EVENT, r);
      return r;
   }

   public String getUserId() { return userId; }

   public void close() {
      isClosed = true;
      if (dialog != null) dialog.close();
   }

   /**
    * A dialog that has reached TERMINATED also counts as closed, even when close was never called.
    */
   public boolean isClosed() { return isClosed || dialog == null || dialog.getState() == DialogState.TERMINATED; }

   /**
    * true subscribes (or refreshes), false fetches once (new client) or unsubscribes. Errors are
    * logged.
    */
   public void subscribe(boolean subscribe) {
      if (isClosed) return;
      try {
         // CREATED means the first SUBSCRIBE has not gone out yet.
         if (dialog.getState() == DialogState.CREATED) {
            if (!subscribe) {
               // The request is unlocked before its Expires is changed to 0.
               initialSubscribe.unlock();
               initialSubscribe.setExpires(new Expires(0));
            }
            dialog.startClientDialog();
         } else {
            // Later SUBSCRIBEs go inside the existing dialog. Expires set to expiresSec refreshes
            // the subscription and 0 ends it.
            SipRequest r = new SipRequest();
            r.setMethod("SUBSCRIBE");
            r.setUserAgent(Phone.getUserAgent());
            r.setEvent(new Event(EVENT));
            r.setExpires(new Expires(subscribe ? expiresSec : 0));
            r.addHeader(new SipHeader("Accept", PIDF.CONTENT_TYPE), false);
            account.insertAdditionalHeadersToMessage("SUBSCRIBE/"+EVENT, r);
            dialog.createClientTransaction(r, true, this);
         }
      } catch (SipException e) {
         Log.e(TAG, "cannot send SUBSCRIBE to " + userId, e);
      }
   }

   public String toString() {
      return "PresenceClient "+userId+" "+(dialog != null ? dialog.toString() : " no dialog");
   }

   /** An in-dialog NOTIFY: answered 200, its basic status reported; a terminating one ends the client. */
   public void incomingRequest(NIDialog dialog, ServerTransaction st, SipRequest notify, TransportInfo ti)
   {
      Log.d(TAG, "incoming NOTIFY "+notify.toShortString(true));
      try {
         // Errors of this server transaction come back to the empty handlers of this class.
         st.setCallbacks(this);
         // The 200 is sent before the body is read, so a NOTIFY with a bad body is still accepted.
         st.sendResponse(SipUtil.createResponse(notify, 200, "OK", null));
         PresenceStatus status = null;
         if (notify.hasBody()) {
            String basic = PIDF.parseBasic(notify.getBodyAsBytes());
            // A body without a basic element leaves the status null.
            if (basic != null) status = new PresenceStatus(basic);
         }
         // A terminating NOTIFY closes the client and removes it from the account before the
         // callback runs.
         boolean terminated = NIDialog.isTerminatedNotify(notify);
         if (terminated) {
            isClosed = true;
            account.removePresenceClientFromMap(userId);
         }
         PresenceCallbacks cb = Phone.instance().getPresenceCallbacks();
         // Reports only when there is a status or the subscription ended; the status is null in
         // the ending case when the NOTIFY carried none.
         if (cb != null && (status != null || terminated)) cb.presenceReceived(account, userId, status);
      } catch (Throwable e) {
         Log.e(TAG, "error in incoming presence NOTIFY", e);
      }
   }

   public void incomingCancel(ServerTransaction transaction, SipMessage cancel, TransportInfo ti) {
   }

   public void transportError(ServerTransaction transaction, Throwable error) {
   }

   public void incomingResponse(NIDialog dialog, ClientTransaction trn, SipResponse response, TransportInfo ti) {
      if (response.getStatusCode() >= 300) {
         Log.e(TAG, "SUBSCRIBE to " + userId + " refused: " + response.getStatusCode());
         // A refused unsubscribe (Expires 0) is not reported. Any other refusal removes the client
         // and reports a null status, which means the subscription ended.
         if (!NIDialog.isTerminatedSubscribe(trn.getInitialRequest())) {
            account.removePresenceClientFromMap(userId);
            PresenceCallbacks cb = Phone.instance().getPresenceCallbacks();
            if (cb != null) cb.presenceReceived(account, userId, null);
         }
      }
   }

   public boolean responseTimeout(NIDialog dialog, ClientTransaction trn) {
      Log.e(TAG, "presence SUBSCRIBE - no response");
      // Returns whether the SUBSCRIBE that got no response was a terminating one.
      return NIDialog.isTerminatedSubscribe(trn.getInitialRequest());
   }

   public boolean transportError(NIDialog dialog, Transaction trn) {
      Log.e(TAG, "presence SUBSCRIBE - transport error");
      return NIDialog.isTerminatedSubscribe(trn.getInitialRequest());
   }

   public boolean preSend(NIDialog dialog, ClientTransaction transaction, SipRequest request, TransportInfo ti)
   {
      try {
        // The Contact is built from the transport each request is sent over, so it follows
        // transport changes.
        Contact contact = TransportManager.getLocalContact(ti, account.getUserName());
        request.setContact(contact);
      } catch (SipException e) {
        Log.e(TAG, "cannot set contact to SUBSCRIBE", e);
      }
      return true;
   }

   public SecurityTriad getSecurityTriad(String realm) {
      // Credentials are looked up in the account for the realm of the challenge.
      return account.getSecurityTriad(realm);
   }

   public boolean resubscribeTimeout(NIDialog dialog) {
      //server dialogs only
      return true;
   }
}
