/*
 * Runs a server transaction. It is created in TRYING, with a timeout for the case that no final
 * response is ever sent, then moves to PROCEEDING or COMPLETED as responses are sent, and answers
 * retransmitted requests with the last response. Every send goes through transmit, which fills in
 * the request's Vias and reuses the transport info returned by the first send. A final response
 * schedules removal; a timeout without one, or a transport error, terminates the transaction and
 * removes it from the table at once.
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

import java.util.ArrayList;

/**
 * Non-INVITE server transaction (RFC 3261 17.2.2). Responses get the Vias of the request and go
 * back by the Via (or the connection of the request); a retransmitted request is answered with
 * the last response; after the final response the transaction lingers (timer J) and is removed.
 * A transaction without any final response ends after "server live without send answer".
 */
public class ServerTransaction extends Transaction
{
  static final String TAG = "ServerTrn";

  ServerTransactionCallbacks callbacks;
  /**
   * The last response sent, final or provisional; it is sent again for each retransmitted request.
   */
  SipResponse lastResponse;
  /**
   * Null until the first send; afterwards every response and retransmission goes out with the
   * transport info that send returned.
   */
  TransportInfo responseTI;
  /**
   * Guarded by its own lock, separate from the transaction lock, so getFinalResponses returns a
   * copy without taking the transaction lock.
   */
  final ArrayList<SipResponse> finalResponses = new ArrayList<SipResponse> ();

  public ServerTransaction (SipRequest request, TransportInfo ti, ServerTransactionCallbacks callbacks) throws SipException
  {
    super (request, ServerTransactionId.create (request), ti);
    this.callbacks = callbacks;
    setState (TransactionState.TRYING, null);
    startTimeInterval ();
    startTimeoutJob (SipConfiguration.getServerLiveWithoutSendAnswer ());
  }

  public boolean isServerTransaction ()
  {
    return true;
  }

  public ServerTransactionCallbacks getCallbacks ()
  {
    return callbacks;
  }

  public void setCallbacks (ServerTransactionCallbacks callbacks)
  {
    this.callbacks = callbacks;
  }

  public SipResponse[] getFinalResponses ()
  {
    synchronized (finalResponses)
    {
      return finalResponses.toArray (new SipResponse[finalResponses.size ()]);
    }
  }

  public SipResponse getLastResponse ()
  {
    return lastResponse;
  }

  public void copyTimeoutsFrom (Transaction t)
  {
  }

  /** Adds the Vias of the request and Content-Length, then sends the response */
  void transmit (SipResponse response) throws SipException
  {
    // Unlocked so the Vias and Content-Length can be set; a response that already has Vias keeps
    // them.
    response.unlock ();
    if (!response.hasVia ())
      response.setVias (initialRequest.getVias ());
    if (useAlwaisContentLength && !response.hasBody ())
      response.setContentLength (0);
    TransportInfo viaTI = responseTI;
    if (viaTI == null)
      viaTI = TransportManager.createResponseTI (initialRequest, initialRequestTI);
    // The transport info carries this transaction as its data.
    viaTI.setData (this);
    responseTI = TransportManager.sendResponse (response, initialRequestTI, viaTI, 0);
  }

  /**
   * Sends a response of this transaction: a provisional one moves it to PROCEEDING, a final one
   * to COMPLETED.
   */
  public void sendResponse (SipResponse response) throws SipException
  {
    int code = response.getStatusCode ();
    synchronized (this)
    {
      // A second final response is refused here, unlike in the INVITE subclass.
      if (state.ordinal () >= TransactionState.COMPLETED.ordinal ())
        throw new SipException ("final response already sent: " + this);
      lastResponse = response;
      if (code < 200)
        setState (TransactionState.PROCEEDING, null);
      else
      {
        setState (TransactionState.COMPLETED, null);
        synchronized (finalResponses)
        {
          finalResponses.add (response);
        }
        stopTimeInterval ();
        stopTimeoutJob ();
      }
    }
    transmit (response);
    // Over an unreliable transport the completed transaction lingers for the configured time; over
    // a reliable one the removal delay is 0.
    if (code >= 200)
      startRemoveTransactionJob (initialRequestTI.isNotReliable () ? SipConfiguration.getServerLiveAfterCompleted () : 0);
  }

  /** A retransmitted request: the last response is sent again */
  public void incomingMessage (SipMessage message, TransportInfo ti) throws SipException
  {
    SipResponse last;
    synchronized (this)
    {
      receiveRetransmissions++;
      last = lastResponse;
    }
    // Before any response has been sent there is nothing to repeat, so the retransmission is only
    // counted.
    if (last != null)
    {
      sendRetransmissions++;
      transmit (last);
    }
  }

  void timeoutCallback ()
  {
    super.timeoutCallback ();
    synchronized (this)
    {
      // A transaction that has already sent its final response is left to its removal job.
      if (state.ordinal () >= TransactionState.COMPLETED.ordinal ())
        return;
    }
    Log.w (TAG, "no final response sent, transaction removed: " + this);
    clean ();
    setState (TransactionState.TERMINATED, null);
    TransactionManager.removeTransaction (this);
  }

  public void transportError (Throwable error)
  {
    Log.e (TAG, "transport error " + this, error);
    clean ();
    setState (TransactionState.TERMINATED, null);
    TransactionManager.removeTransaction (this);
    // The callbacks are told only after the transaction has left the table.
    if (callbacks != null)
      callbacks.transportError (this, error);
  }
}
