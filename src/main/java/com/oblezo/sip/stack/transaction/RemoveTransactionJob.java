/*
 * A timer job that ends one transaction: when it fires, it cleans the transaction, marks it
 * TERMINATED and removes it from its table, in that order.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.util.MVTimerJob;

/**
 * Ends a completed transaction: after its linger time (RFC 3261 timers D, I, J, K) it is
 * terminated and removed from the transaction table.
 */
public class RemoveTransactionJob extends MVTimerJob
{
  Transaction transaction;

  public RemoveTransactionJob (Transaction transaction)
  {
    super (false, false);
    this.transaction = transaction;
  }

  public String toString ()
  {
    // Shows the time left until removal, or that the job was cancelled.
    if (isCancelled ())
      return " Remove: canceled";
    else
      return " Remove after: " + leftoverTime ();
  }

  public long process ()
  {
    transaction.clean ();
    transaction.setState (TransactionState.TERMINATED, null);
    TransactionManager.removeTransaction (transaction);
    return 0;
  }
}
