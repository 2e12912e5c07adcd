/*
 * Runs one transaction's timeoutCallback on a new thread; any Throwable it throws is caught and
 * logged, so it does not escape the thread.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.mvutil.Log;

/**
 * Runs the timeout of a transaction outside the timer thread.
 */
public class TimeoutThread extends Thread
{
  Transaction transaction;

  public TimeoutThread (Transaction transaction)
  {
    super ("TimeoutThread");
    this.transaction = transaction;
  }

  public void run ()
  {
    try
    {
      transaction.timeoutCallback ();
    }
    catch (Throwable e)
    {
      Log.e ("Transaction", "timeout processing error " + transaction, e);
    }
  }
}
