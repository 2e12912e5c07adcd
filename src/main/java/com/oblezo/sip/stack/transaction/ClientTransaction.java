/*
 * Carries a non-INVITE request through its client transaction and serves as the base of the INVITE
 * variant. create builds the transaction, registers it with TransactionManager and may send at
 * once. send asks preSend and starts the timeout job, plus a retransmission job over unreliable
 * transport. incomingMessage, timeoutCallback and transportError move the state from CREATED
 * through TRYING, PROCEEDING and COMPLETED to TERMINATED, always under the object lock. Callbacks
 * run after the lock is released. A transport error in TRYING prepares the request again and
 * resends it to the next usable address of the TransportInfo.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.MaxForwards;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipConfiguration;

import java.util.ArrayList;

/**
 * Non-INVITE client transaction (RFC 3261 17.1.2). The request gets the local Via, is sent and,
 * over UDP, retransmitted (timer E) until a response; the transaction times out (timer F) and
 * lingers after the final response (timer K). Responses, timeouts and transport errors go to the
 * ClientTransactionCallbacks.
 */
public class ClientTransaction extends Transaction
{
  /**
   * Log tag, also used by ClientInviteTransaction.
   */
  static final String TAG = "ClientTrn";

  /**
   * May be null; every call site checks before use.
   */
  ClientTransactionCallbacks callbacks;
  /**
   * Guarded by its own lock, so getFinalResponses doesn't need the transaction lock.
   */
  final ArrayList<SipResponse> finalResponses = new ArrayList<SipResponse> ();
  /**
   * Cleared by stopRoundTransportInfo to end the fallback to other addresses.
   */
  boolean roundTransportInfo = true;

  /* timer values (ms) */
  int responseTimeout = SipConfiguration.getClientResponseTimeout ();
  /**
   * The timer values start from SipConfiguration; setTimers or copyTimeoutsFrom must replace them
   * before send to take effect.
   */
  int firstRetransmission = SipConfiguration.getClientFirstRetransmission ();
  int maxRetransmission = SipConfiguration.getClientMaxRetransmission ();
  int liveAfterCompleted = SipConfiguration.getClientLiveAfterCompleted ();
  int responseTimeoutAfterTrying = SipConfiguration.getClientResponseTimeoutAfterTrying ();

  /**
   * Creates a client transaction for the request (a ClientInviteTransaction for INVITE) and
   * puts it into the transaction table.
   * @param start if true, the request is sent at once, otherwise by startInitialRequestTransmission
   */
  public static ClientTransaction create (SipRequest request, TransportInfo ti, ClientTransactionCallbacks callbacks,
      boolean start, Object userData) throws SipException
  {
    ClientTransaction ct;
    // An exact, case-sensitive method match picks the INVITE subclass.
    if (request.getMethod ().equals ("INVITE"))
      ct = new ClientInviteTransaction (request, ti, callbacks);
    else
      ct = new ClientTransaction (request, ti, callbacks);
    ct.setUserData (userData);
    // Registered before sending, so responses to the first transmission can be matched.
    TransactionManager.addTransaction (ct);
    if (start)
      ct.startInitialRequestTransmission ();
    return ct;
  }

  ClientTransaction (SipRequest request, TransportInfo ti, ClientTransactionCallbacks callbacks) throws SipException
  {
    super (request, null, ti);
    this.callbacks = callbacks;
    // Keeps its own clone of the TransportInfo, which send marks with this transaction and
    // transportError moves to other addresses.
    this.initialRequestTI = (TransportInfo) initialRequestTI.clone ();
    prepareRequest ();
    // Computed after prepareRequest, from the request with its Via in place.
    transactionId = ClientTransactionId.create (initialRequest);
  }

  /** Adds the local Via (new branch), Max-Forwards and Content-Length to the request */
  void prepareRequest () throws SipException
  {
    SipRequest request = initialRequest;
    // Unlocked so the headers below can be added.
    request.unlock ();
    // An existing Via is kept; transportError removes the Vias first, so a new one is built for
    // the new address.
    if (!request.hasVia ())
    {
      initialRequestTI.checkCurrentRemoteAddress ();
      request.setVia (TransportManager.getLocalVia (initialRequestTI));
    }
    if (!request.hasMaxForwards ())
      request.setMaxForwards (new MaxForwards (getDefaultMaxForwards ()));
    // When useAlwaisContentLength is set, a request without a body gets Content-Length 0.
    if (useAlwaisContentLength && !request.hasBody ())
      request.setContentLength (0);
  }

  public boolean isClientTransaction ()
  {
    return true;
  }

  public ClientTransactionCallbacks getCallbacks ()
  {
    return callbacks;
  }

  public void setCallbacks (ClientTransactionCallbacks callbacks)
  {
    this.callbacks = callbacks;
  }

  /** Final responses received, the first one first */
  public SipResponse[] getFinalResponses ()
  {
    // Copying under the list lock gives a consistent snapshot.
    synchronized (finalResponses)
    {
      return finalResponses.toArray (new SipResponse[finalResponses.size ()]);
    }
  }

  /**
   * Sets the timer values (ms): response timeout (timer F), first and maximal retransmission
   * interval (T1, T2), linger after the final response (timer K) and the timeout after a
   * provisional response.
   */
  public void setTimers (int responseTimeout, int firstRetransmission, int maxRetransmission,
      int liveAfterCompleted, int responseTimeoutAfterTrying)
  {
    this.responseTimeout = responseTimeout;
    this.firstRetransmission = firstRetransmission;
    this.maxRetransmission = maxRetransmission;
    this.liveAfterCompleted = liveAfterCompleted;
    this.responseTimeoutAfterTrying = responseTimeoutAfterTrying;
  }

  public void copyTimeoutsFrom (Transaction t)
  {
    if (t instanceof ClientTransaction)
    {
      ClientTransaction ct = (ClientTransaction) t;
      setTimers (ct.responseTimeout, ct.firstRetransmission, ct.maxRetransmission, ct.liveAfterCompleted,
          ct.responseTimeoutAfterTrying);
    }
  }

  /** Stops trying the next remote addresses of the TransportInfo after a transport error */
  public void stopRoundTransportInfo ()
  {
    roundTransportInfo = false;
  }

  /**
   * Sends the request (after ClientTransactionCallbacks.preSend agreed) and starts the
   * retransmission (UDP) and timeout jobs.
   */
  public void startInitialRequestTransmission () throws SipException
  {
    synchronized (this)
    {
      // A second call throws; transmission starts only from CREATED.
      if (state != TransactionState.CREATED)
        throw new SipException ("transaction already started: " + this);
      setState (TransactionState.TRYING, null);
    }
    // The timing and the send run outside the lock.
    startTimeInterval ();
    send ();
  }

  void send () throws SipException
  {
    TransportInfo ti = initialRequestTI;
    // If preSend returns false, the transaction ends with nothing sent and no further callback.
    if (callbacks != null && !callbacks.preSend (this, initialRequest, ti))
    {
      Log.d (TAG, "request not sent (preSend): " + this);
      terminate ();
      return;
    }
    ti.setData (this);
    // The timeout starts before the send, so it covers the whole wait.
    startTimeoutJob (responseTimeout);
    TransportManager.sendMessage (initialRequest, ti, TransportManager.CREATE);
    // Retransmits only over unreliable transport, and only if no final response arrived during
    // sendMessage. Intervals start at firstRetransmission, with retransmissionCap as the limit.
    if (ti.isNotReliable () && state.ordinal () < TransactionState.COMPLETED.ordinal ())
      startTransmissionJob (initialRequest, ti, firstRetransmission, retransmissionCap (), 0);
  }

  int retransmissionCap ()
  {
    return maxRetransmission;
  }

  void terminate ()
  {
    // Stops the jobs, marks TERMINATED, then drops the transaction from the table.
    clean ();
    setState (TransactionState.TERMINATED, null);
    TransactionManager.removeTransaction (this);
  }

  public void incomingMessage (SipMessage message, TransportInfo ti) throws SipException
  {
    SipResponse response = (SipResponse) message;
    int code = response.getStatusCode ();
    synchronized (this)
    {
      if (state == TransactionState.COMPLETED || state == TransactionState.TERMINATED)
      {
        // Repeated final responses are only counted, never passed on.
        receiveRetransmissions++;
        return; // retransmitted final response
      }
      if (code < 200)
      {
        // Only the first provisional response changes the state; later ones only reach the
        // callbacks.
        if (state == TransactionState.TRYING)
        {
          setState (TransactionState.PROCEEDING, null);
          // In PROCEEDING, retransmission goes on at the longest interval, and the timeout
          // restarts with responseTimeoutAfterTrying.
          setTransmissionIntervalToMax ();
          startTimeoutJob (responseTimeoutAfterTrying);
        }
      }
      else
      {
        setState (TransactionState.COMPLETED, null);
        synchronized (finalResponses)
        {
          finalResponses.add (response);
        }
        stopTimeInterval ();
        stopTransmissionJob ();
        stopTimeoutJob ();
        // Lingers liveAfterCompleted only over unreliable transport; over a reliable one the
        // transaction is removed at once (0).
        startRemoveTransactionJob (initialRequestTI.isNotReliable () ? liveAfterCompleted : 0);
      }
    }
    // Every new response, provisional or final, reaches the callbacks outside the lock.
    if (callbacks != null)
      callbacks.response (this, response, ti);
  }

  void timeoutCallback ()
  {
    super.timeoutCallback ();
    TransactionState st;
    synchronized (this)
    {
      st = state;
      // A timeout after completion or termination is ignored.
      if (st != TransactionState.TRYING && st != TransactionState.PROCEEDING)
        return;
      terminate ();
    }
    Log.w (TAG, "timeout in state " + st + ": " + this);
    if (callbacks != null)
    {
      // The callback tells whether a provisional response had come before the timeout.
      if (st == TransactionState.PROCEEDING)
        callbacks.proceedingTimeout (this);
      else
        callbacks.responseTimeout (this);
    }
  }

  public void transportError (Throwable error)
  {
    synchronized (this)
    {
      // Errors after the final response are ignored.
      if (state.ordinal () >= TransactionState.COMPLETED.ordinal ())
        return;
      // try the next remote address of the TransportInfo (RFC 3263)
      if (roundTransportInfo && state == TransactionState.TRYING)
      {
        int index = initialRequestTI.getCurrentRemoteAddressIndex ();
        // The search starts after the current address, so the one that failed is skipped.
        if (initialRequestTI.searchUsableRemoteAddress (index + 1))
        {
          Log.w (TAG, "transport error, try next address " + initialRequestTI + ": " + error);
          try
          {
            stopTransmissionJob ();
            initialRequest.unlock ();
            // Old Vias go, so prepareRequest builds a new Via for the new address.
            initialRequest.removeVias ();
            prepareRequest ();
            // Registered again under the new id, because the id is computed from the changed
            // request.
            TransactionManager.removeTransaction (this);
            transactionId = ClientTransactionId.create (initialRequest);
            TransactionManager.addTransaction (this);
            // Resent while the lock is still held.
            send ();
            return;
          }
          catch (Throwable e)
          {
            // A failed retry reports its own error instead of the first one.
            error = e;
          }
        }
      }
      terminate ();
    }
    // Logging and the callback happen outside the lock.
    Log.e (TAG, "transport error " + this, error);
    if (callbacks != null)
      callbacks.transportError (this, error);
  }
}
