package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.util.MVTimerJob;

/**
 *  The TimeoutJob starts a TimeoutThread for its transaction
 *  when the timeout has been reached.
 */
public class TimeoutJob extends MVTimerJob
{
  Transaction  transaction;

  
  /**
   * The two false flags go to the timer job base class; their meaning is defined there.
   */
  public TimeoutJob (Transaction transaction)
  {
    super (false, false);
    this.transaction = transaction;
  }

  public String toString ()
  {
    if (isCancelled ())
      return " Timeout: canceled";
    else
      return " Timeout after: " + leftoverTime ();
  }
  
  /**
   * The timeout is handled on a fresh thread so the timer thread is not blocked by transaction
   * work; returning 0 means the job is not rescheduled.
   */
  public long process()
  {
    TimeoutThread tt;
    
    tt = new TimeoutThread (transaction);
    tt.start();
    return 0;
  }
  
}
