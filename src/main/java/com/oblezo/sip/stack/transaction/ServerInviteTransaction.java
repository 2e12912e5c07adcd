/*
 * Runs the INVITE server side. It starts in PROCEEDING, records the final response and enters
 * COMPLETED, retransmits that response on unreliable transports, and waits for the ACK. An ACK
 * moves it to CONFIRMED and schedules its removal. If no ACK comes before the ACK timeout, the
 * transaction is terminated and the listener runs. Responses and retransmitted INVITEs reuse the
 * base server transaction's sending path.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.util.SipConfiguration;

/**
 * INVITE server transaction (RFC 3261 17.2.1). The final response (2xx too, for the dialog) is
 * retransmitted over UDP (timer G) until the ACK comes (CONFIRMED) or the ACK timeout (timer H),
 * which goes to the ack timeout listener (the dialog). A CANCEL reaches the callbacks through
 * incomingCancel.
 */
public class ServerInviteTransaction extends ServerTransaction
{
  SipRequest ack;
  Runnable ackTimeoutListener;

  public ServerInviteTransaction (SipRequest request, TransportInfo ti, ServerTransactionCallbacks callbacks) throws SipException
  {
    super (request, ti, callbacks);
    // The base constructor has already set TRYING and started its timeout job; an INVITE
    // transaction moves straight on to PROCEEDING.
    setState (TransactionState.PROCEEDING, null);
  }

  public boolean isInviteTransaction ()
  {
    return true;
  }

  /** The final response sent, or null */
  public SipResponse getFinalResponse ()
  {
    SipResponse[] r = getFinalResponses ();
    // Final responses are kept in send order, so the newest is the last element; an empty list
    // gives null.
    return r.length == 0 ? null : r[r.length - 1];
  }

  /** The ACK received, or null */
  public SipRequest getAck ()
  {
    return ack;
  }

  /** Called (on a timeout thread) when no ACK came for the final response */
  public void setAckTimeoutListener (Runnable listener)
  {
    ackTimeoutListener = listener;
  }

  public void sendResponse (SipResponse response) throws SipException
  {
    int code = response.getStatusCode ();
    synchronized (this)
    {
      // Nothing is recorded here and the state stays as it is; a provisional response is not sent
      // at all.
      if (state.ordinal () >= TransactionState.COMPLETED.ordinal ())
      {
        // a 2xx sent again by the dialog, or a provisional after the final: retransmission only
        if (code >= 200)
        {
          sendRetransmissions++;
          transmit (response);
        }
        return;
      }
      lastResponse = response;
      if (code >= 200)
      {
        setState (TransactionState.COMPLETED, null);
        synchronized (finalResponses)
        {
          finalResponses.add (response);
        }
        stopTimeInterval ();
      }
    }
    // Sending happens outside the lock, so a slow transport does not hold up ACK or retransmission
    // handling on this transaction.
    transmit (response);
    if (code >= 200)
    {
      // Retransmission runs only when the INVITE arrived over an unreliable transport; the ACK
      // timeout is started for every transport.
      if (initialRequestTI.isNotReliable ())
        startTransmissionJob (response, responseTI, SipConfiguration.getServerFirstRetransmission (),
            SipConfiguration.getServerMaxRetransmission (), 0);
      startTimeoutJob (SipConfiguration.getServerAckTimeout ());
    }
  }

  /**
   * A retransmitted INVITE gets the last response again; an ACK confirms the final response.
   */
  public void incomingMessage (SipMessage message, TransportInfo ti) throws SipException
  {
    SipRequest request = (SipRequest) message;
    if (request.getMethod ().equals ("ACK"))
    {
      ackReceived (request);
      return;
    }
    super.incomingMessage (message, ti);
  }

  /** The ACK of the final response came (for a 2xx through the dialog) */
  public void ackReceived (SipRequest ackRequest)
  {
    synchronized (this)
    {
      // A duplicate ACK, or one that arrives before any final response, finds another state and is
      // only counted.
      if (state != TransactionState.COMPLETED)
      {
        receiveRetransmissions++;
        return;
      }
      ack = ackRequest;
      setState (TransactionState.CONFIRMED, null);
      stopTransmissionJob ();
      stopTimeoutJob ();
    }
    // Over an unreliable transport the confirmed transaction lingers and keeps absorbing
    // retransmitted ACKs; over a reliable one it is removed at once.
    startRemoveTransactionJob (initialRequestTI.isNotReliable () ? SipConfiguration.getServerLiveAfterConfirmed () : 0);
  }

  void timeoutCallback ()
  {
    TransactionState st = state;
    if (st == TransactionState.COMPLETED)
    {
      timeoutJob = null;
      Log.w (TAG, "ACK timeout " + this);
      clean ();
      setState (TransactionState.TERMINATED, null);
      TransactionManager.removeTransaction (this);
      // The listener runs last, after the transaction is already out of the table.
      Runnable l = ackTimeoutListener;
      if (l != null)
        l.run ();
      return;
    }
    super.timeoutCallback ();
  }
}
