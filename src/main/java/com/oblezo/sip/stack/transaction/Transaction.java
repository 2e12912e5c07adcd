package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.SipUserAgent;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.transport.TransmissionJob;
import com.oblezo.sip.stack.transport.TransportErrorInterface;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipTimer;

/**
 *  Transaction is base class for client and server transactions
 */
public abstract class Transaction implements TransportErrorInterface
{
  protected static final String TAG = Transaction.class.getSimpleName();
  static boolean useAlwaisContentLength = false;
  static int     defaultMaxForwards = 70;
  
  boolean inTransactionTable;
  TransactionState state = TransactionState.CREATED;
  Object   substate;
  SipRequest initialRequest;
  TransactionId transactionId;
  TransportInfo initialRequestTI;
  
  TransmissionJob transmissionJob;
  TimeoutJob timeoutJob;
  RemoveTransactionJob removeTransactionJob;
  transient short receiveRetransmissions;
  transient short sendRetransmissions;
  transient long time;
  transient Object userData;
  
  public static void setUseAlwaisContentLength (boolean uacl)
  {
    useAlwaisContentLength = uacl;
  }
  
  public static boolean getUseAlwaisContentLength ()
  {
    return useAlwaisContentLength;
  }
  
  public static void setDefaultMaxForwards (int mf)
  {
    defaultMaxForwards = mf;
  }
  
  public static int getDefaultMaxForwards ()
  {
    return defaultMaxForwards;
  }
  
  /**
   *  If a predefined route is set in the static SipUserAgent for all client transactions,
   *  the route header field is added to the <code>initialRequest</code>
   *  and the corresponding <code>TransportInformation</code> for this route is looked up
   *  by <code>TransportManager</code>
   */
  Transaction (SipRequest initialRequest, TransactionId id, TransportInfo ti) throws SipException
  {
    Route route;
    
    // Only client transactions get the predefined route; isClientTransaction is overridden in
    // subclasses and here is called before subclass fields are set.
    if (isClientTransaction())
    {
      if (SipUserAgent.hasPredefinedRoute ())
      {
        // The request is unlocked before the Route header can be added to it.
        initialRequest.unlock ();
        route = SipUserAgent.getPredefinedRoute ();
        initialRequest.addHeader (route, true);
        // The transport is re-resolved toward the route address, keeping the IP version of the
        // original transport.
        ti = TransportManager.getTI (ti.isIPv6 (), route.getNameAddress ().getAddress ());
      }
    }
    this.initialRequest = initialRequest;
    transactionId = id;
    initialRequestTI = ti;
  }
  
  public boolean isInTransactionTable ()
  {
    return inTransactionTable;
  }
  
  public void setInTransactionTable (boolean itt)
  {
    inTransactionTable = itt;
  }
  
  public TransactionState getState ()
  {
    return state;
  }
  
  public boolean isClientTransaction ()
  {
    return false;
  }
  
  public boolean isServerTransaction ()
  {
    return false;
  }
  
  public boolean isInviteTransaction ()
  {
    return false;
  }
  
  public Object getSubstate ()
  {
    return substate;
  }
  
  public void setState (TransactionState state, Object substate)
  {
    this.state = state;
    // Passing null keeps the previous substate, so a substate cannot be cleared through this
    // method.
    if (substate != null) // if substate is null use previous substate
      this.substate = substate;
  }
  
  public TransactionId getTransactionId ()
  {
    return transactionId;
  }
  
  public void setTransactionId (TransactionId id)
  {
    transactionId = id;
  }
  
  public Object getUserData ()
  {
    return userData;
  }
  
  public void setUserData (Object data)
  {
    userData = data;
  }
  
  public SipRequest getInitialRequest ()
  {
    return initialRequest;
  }
  
  public TransportInfo getInitialRequestTI ()
  {
    return initialRequestTI;
  }
  
  public int getRetransmissionNumber (boolean sending)
  {
    int retrNumber;
    
    if (sending)
    {
      TransmissionJob rtj;
      
      rtj = transmissionJob;
      // While a transmission job runs its live count is used; after it stops, the count has been
      // added to sendRetransmissions.
      retrNumber = rtj != null ? rtj.getRetransmissionNumber() : sendRetransmissions;
    }
    else
      retrNumber = receiveRetransmissions;
    return retrNumber;
  }
  
  void startTimeInterval ()
  {
    time = System.currentTimeMillis();
  }

  void stopTimeInterval ()
  {
    // time holds either a start timestamp (any value of 1e12 ms or more, i.e. epoch milliseconds)
    // or an elapsed interval (smaller); this threshold tells them apart. Stopping converts a
    // timestamp into an interval only once.
    if (time >= 1000000000000L) // based in current time: -> stop
      time = System.currentTimeMillis() - time; // get time interval
  }
  
  public int getTimeInterval ()
  {
    int timeInterval;
    
    // A running measurement reports the elapsed time so far without stopping it.
    if (time > 1000000000000L) // still based on current time: use only interval to current time
      timeInterval = (int)(System.currentTimeMillis() - time);
    else
      timeInterval = (int)time;
    return timeInterval;
  }
  
  /**
   *  Returns true, if the time interval is already based on a time difference.
   *  It is based on a time difference, if no time interval is measured or
   *  if a time interval has been measured or if the measure has been stopped.
   */
  public boolean isTimeIntervalFilled ()
  {
    // Values at or above about 1e12 are read as start timestamps, so only stopped or never-started
    // measurements count as filled.
    return time >= 0L && time <= 1000000000000L;
  }
  
  /* Clean up all stuff ---------------------------------------------------- */
  public void clean ()
  {
    stopTimeInterval();
    stopTimeoutJob ();
    stopTransmissionJob ();
    stopRemoveTransactionJob ();
  }
  
  /* RemoveTransactionJob -------------------------------------------------- */
  public void startRemoveTransactionJob (int interval)
  {
    // Replaces any pending removal so only one removal job exists per transaction.
    stopRemoveTransactionJob(); // stop old  job
    removeTransactionJob = new RemoveTransactionJob (this);
    SipTimer.insert (removeTransactionJob, interval);
  }
  
  void stopRemoveTransactionJob ()
  {
    if (removeTransactionJob != null)
    {
      SipTimer.remove (removeTransactionJob);
      removeTransactionJob = null;
    }
  }
  
  void startTransmissionJob (SipMessage sipMessage, TransportInfo ti, int interval, int finalInterval, int number)
  {
    // A second transmission job is refused rather than replaced, since the running one would
    // otherwise be left in the timer.
    if (transmissionJob != null)
      throw new IllegalStateException ("transmission job already started");
    
    transmissionJob = new TransmissionJob (sipMessage, ti, interval, finalInterval, number);
    SipTimer.insert (transmissionJob, interval);
  }
  
  void setTransmissionIntervalToMax ()
  {
    TransmissionJob rtj = transmissionJob;
    
    if (rtj != null)
      rtj.setIntervalToMax ();
  }
  
  public void stopTransmissionJob ()
  {
    if (transmissionJob != null)
    {
      SipTimer.remove (transmissionJob);
      // The job's retransmission count is kept before the job is dropped, so
      // getRetransmissionNumber still reports it.
      sendRetransmissions += transmissionJob.getRetransmissionNumber ();
      transmissionJob = null;
    }
  }
  
  /* Timeout ---------------------------------------------------------------- */
  void timeoutCallback ()
  {
    // Called once the timeout has fired; the job is already out of the timer, so only the
    // reference is cleared.
    timeoutJob = null;
  }
  
  /**
   *  Starts the timeout job, replacing a previously started one.
   */
  void startTimeoutJob (int timeout)
  {
    stopTimeoutJob (); // stop old timeout job
    timeoutJob = new TimeoutJob (this);
    SipTimer.insert (timeoutJob, timeout);
  }
  
  /**
   *  Cancels the timeout job.
   */
  void stopTimeoutJob ()
  {
    if (timeoutJob != null)
    {
      SipTimer.remove (timeoutJob);
      timeoutJob = null;
    }
  }

  
  /* debug ------------------------------------------------------------------ */
  /**
   *  Prints transaction information as one line to a string.
   *  toString (true) prints the same as toString ().
   */
  public String toString ()
  {
    return toString (true);
  }
  
  String toString (boolean withTimerJobs)
  {
    return toString (false, withTimerJobs);
  }
  
  String toString (boolean withTimeAndRetr, boolean withTimerJobs)
  {
    StringBuilder sb;
    
    sb = new StringBuilder ();
    sb.append (initialRequest.getMethod ());
    sb.append (" ").append (getTransactionId ()).append (" ");
    sb.append (" [").append (state.name());
    sb.append (inTransactionTable ? '*' : ' ');
    if (substate != null)
      sb.append (' ').append (((Enum)substate).name());
    sb.append ("]");
    
    /* Print time and retransmission stats */
    RemoveTransactionJob rtj;
    TransmissionJob tj;
    TimeoutJob to;
    
    if (withTimeAndRetr)
    {
      int sendRetr;
      int recvRetr;
    
      sendRetr = getRetransmissionNumber (true);
      recvRetr = getRetransmissionNumber (false);
      sb.append (' ').append (sendRetr).append ('/').append (recvRetr);
      if (isTimeIntervalFilled ())
        sb.append (" t=").append (getTimeInterval ());
    }
    
    /* Print state of jobs */
    if (withTimerJobs)
    {
      rtj = removeTransactionJob;
      if (rtj != null)
        sb.append (rtj.toString ());
      
      tj = transmissionJob;
      if (tj != null)
        sb.append (tj.toString ());
        
      to = timeoutJob;
      if (to != null)
        sb.append (to.toString ());
    }
    return sb.toString ();
  }
  
  //---------------------------------------------------------------------------
  public abstract void copyTimeoutsFrom (Transaction t);
  
  abstract public void incomingMessage (SipMessage messageOrError, TransportInfo ti) throws SipException;
  
  abstract public void transportError (Throwable tme);
}
