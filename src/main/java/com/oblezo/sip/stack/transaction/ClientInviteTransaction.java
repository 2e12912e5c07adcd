/*
 * Specialises ClientTransaction for INVITE. It keeps the same creation, sending and
 * transport-error handling, and adds its own response handling, a retransmission cap equal to the
 * response timeout, and CANCEL support. State is read and changed under the transaction's lock,
 * while the CANCEL and the callbacks run after the lock is released. sendCancel may be called at
 * any time; before the first provisional response it only records the request, which
 * incomingMessage then carries out.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.sip.stack.util.SipUtil;

/**
 * INVITE client transaction (RFC 3261 17.1.1). Over UDP the INVITE is retransmitted (timer A)
 * until a response. The response timeout runs from sending (timer B), is restarted by 100 Trying
 * (after trying) and by other provisional responses (after ringing). A non-2xx final response
 * is acknowledged here; 2xx responses (also retransmitted ones) go to the callbacks, whose
 * dialog sends the ACK. CANCEL is sent once a provisional response has come.
 */
public class ClientInviteTransaction extends ClientTransaction
{
  /**
   * Timeout restarted by provisional responses other than 100.
   */
  int responseTimeoutAfterRinging = SipConfiguration.getClientResponseTimeoutAfterRinging ();
  /**
   * ACK for a non-2xx final response, kept so it can be resent on retransmissions; it stays null
   * for 2xx.
   */
  SipRequest ack;
  /**
   * Set when sendCancel comes before any provisional response.
   */
  boolean cancelPending;
  ClientTransaction cancelTransaction;

  ClientInviteTransaction (SipRequest request, TransportInfo ti, ClientTransactionCallbacks callbacks) throws SipException
  {
    super (request, ti, callbacks);
    // An INVITE lingers after completion for its own configured time.
    liveAfterCompleted = SipConfiguration.getClientInviteLiveAfterCompleted ();
  }

  public boolean isInviteTransaction ()
  {
    return true;
  }

  public void setResponseTimeoutInterval (int ms)
  {
    // The timeout started when the INVITE is sent.
    responseTimeout = ms;
  }

  public void setResponseTimeoutAfterTrying (int ms)
  {
    responseTimeoutAfterTrying = ms;
  }

  public void setResponseTimeoutAfterRinging (int ms)
  {
    responseTimeoutAfterRinging = ms;
  }

  public void copyTimeoutsFrom (Transaction t)
  {
    super.copyTimeoutsFrom (t);
    // The ringing timeout is copied only from another INVITE transaction.
    if (t instanceof ClientInviteTransaction)
      responseTimeoutAfterRinging = ((ClientInviteTransaction) t).responseTimeoutAfterRinging;
  }

  int retransmissionCap ()
  {
    // timer A doubles without the T2 cap until timer B
    return responseTimeout;
  }

  /** The CANCEL client transaction, once sent */
  public ClientTransaction getCancelTransaction ()
  {
    return cancelTransaction;
  }

  /**
   * Cancels the INVITE: the CANCEL is sent at once if a provisional response came, otherwise
   * after the first one (RFC 3261 9.1). Does nothing after a final response.
   */
  public void sendCancel () throws SipException
  {
    synchronized (this)
    {
      // A provisional response has already come, so the CANCEL goes out now.
      if (state == TransactionState.PROCEEDING)
        cancelPending = false;
      else if (state == TransactionState.TRYING || state == TransactionState.CREATED)
      {
        // Remembered here; the first provisional response in incomingMessage sends it.
        cancelPending = true;
        return;
      }
      else
        return;
    }
    // Sent outside the lock, as incomingMessage also does.
    doSendCancel ();
  }

  void doSendCancel () throws SipException
  {
    SipRequest cancel = SipUtil.buildCancel (initialRequest, useAlwaisContentLength);
    // The CANCEL runs as its own client transaction, started at once; CancelCallbacks only log its
    // outcome.
    cancelTransaction = ClientTransaction.create (cancel, initialRequestTI, new CancelCallbacks (), true, null);
  }

  public void incomingMessage (SipMessage message, TransportInfo ti) throws SipException
  {
    SipResponse response = (SipResponse) message;
    int code = response.getStatusCode ();
    boolean sendCancelNow = false;
    boolean toCallbacks = true;
    synchronized (this)
    {
      if (code < 200)
      {
        // A provisional response that arrives after the final one is dropped and not passed on.
        if (state.ordinal () >= TransactionState.COMPLETED.ordinal ())
          return;
        // Any provisional response stops the INVITE retransmissions.
        stopTransmissionJob ();
        setState (TransactionState.PROCEEDING, null);
        // Each provisional response restarts the timeout: 100 uses responseTimeoutAfterTrying, and
        // 180, for example, uses responseTimeoutAfterRinging.
        startTimeoutJob (code == 100 ? responseTimeoutAfterTrying : responseTimeoutAfterRinging);
        if (cancelPending)
        {
          cancelPending = false;
          // The CANCEL is sent below, once the lock is released.
          sendCancelNow = true;
        }
      }
      else if (state == TransactionState.COMPLETED || state == TransactionState.TERMINATED)
      {
        // Counts repeated final responses.
        receiveRetransmissions++;
        if (response.isStatusCode2xx ())
        {
          // a retransmitted 2xx goes to the dialog, which repeats its ACK
          toCallbacks = true;
        }
        else
        {
          toCallbacks = false;
          // Resends the stored ACK for a repeated non-2xx; that response is not passed to the
          // callbacks.
          if (ack != null)
            TransportManager.sendMessage (ack, initialRequestTI, 0);
        }
      }
      else
      {
        // First final response, whatever the earlier state.
        setState (TransactionState.COMPLETED, null);
        synchronized (finalResponses)
        {
          finalResponses.add (response);
        }
        stopTimeInterval ();
        stopTransmissionJob ();
        stopTimeoutJob ();
        cancelPending = false;
        // Only a non-2xx is acknowledged here, before the callbacks see the response.
        if (!response.isStatusCode2xx ())
        {
          ack = SipUtil.buildACK (initialRequest, response);
          TransportManager.sendMessage (ack, initialRequestTI, 0);
        }
        // Over an unreliable transport, or for any 2xx, the transaction lingers liveAfterCompleted
        // to absorb retransmissions. A non-2xx over a reliable transport is removed at once (0).
        startRemoveTransactionJob (initialRequestTI.isNotReliable () || response.isStatusCode2xx () ? liveAfterCompleted : 0);
      }
    }
    if (sendCancelNow)
    {
      try
      {
        // A failed CANCEL is only logged; the INVITE response is still delivered.
        doSendCancel ();
      }
      catch (SipException e)
      {
        Log.e (TAG, "cannot send CANCEL", e);
      }
    }
    // Provisional responses, the first final response and repeated 2xx responses reach the
    // callbacks here, outside the lock.
    if (toCallbacks && callbacks != null)
      callbacks.response (this, response, ti);
  }

  /** Responses of the CANCEL: a failed CANCEL is only logged, the INVITE gets its own final response */
  class CancelCallbacks implements ClientTransactionCallbacks
  {
    public boolean preSend (ClientTransaction transaction, SipRequest request, TransportInfo ti)
    {
      // Always lets the CANCEL be sent.
      return true;
    }

    public void proceedingTimeout (ClientTransaction transaction)
    {
      Log.w (TAG, "CANCEL proceeding timeout");
    }

    public void responseTimeout (ClientTransaction transaction)
    {
      Log.w (TAG, "CANCEL response timeout");
    }

    public void transportError (ClientTransaction transaction, Throwable error)
    {
      Log.w (TAG, "CANCEL transport error " + error);
    }

    public void response (ClientTransaction transaction, SipResponse response, TransportInfo ti)
    {
      Log.d (TAG, "CANCEL response " + response.getStatusCode ());
    }
  }
}
