/*
 * Keeps two process-wide tables, one for client and one for server transactions, and picks the
 * table by the transaction's kind. Adding checks for an existing entry and inserts under the table
 * lock, so of two transactions with equal ids only the first is stored. Lookups build the id from
 * the message and read under the same lock.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Tables of the running client and server transactions, keyed by their transaction ids.
 * Callers that iterate a table synchronize on it.
 */
public class TransactionManager
{
  private static final String TAG = "TrnManager";

  /**
   * Raw maps from transaction id to transaction; each map is also the lock for access to it.
   */
  public static final Map serverTransactionsTable = new HashMap ();
  public static final Map clientTransactionsTable = new HashMap ();

  private static Map tableOf (Transaction t)
  {
    return t.isClientTransaction () ? clientTransactionsTable : serverTransactionsTable;
  }

  /**
   * Adds the transaction to its table.
   * @return the transaction already in the table under the same id (the request is then a
   *         retransmission), or null if the transaction was added
   */
  public static Transaction addTransaction (Transaction t)
  {
    Map table = tableOf (t);
    Transaction existing;
    synchronized (table)
    {
      // The check and the insert happen in one locked step, so of two concurrent adds with the
      // same id exactly one is stored.
      existing = (Transaction) table.get (t.getTransactionId ());
      if (existing == null)
      {
        table.put (t.getTransactionId (), t);
        t.setInTransactionTable (true);
      }
    }
    if (Log.isLoggable (TAG, Log.DEBUG))
      Log.d (TAG, "addTransaction " + (existing == null ? "added " : "EXISTS ") + t.getTransactionId ());
    return existing;
  }

  public static void removeTransaction (Transaction t)
  {
    Map table = tableOf (t);
    synchronized (table)
    {
      // Only this very object is removed, so a newer transaction stored under the same id stays;
      // the flag is cleared either way.
      if (table.get (t.getTransactionId ()) == t)
        table.remove (t.getTransactionId ());
      t.setInTransactionTable (false);
    }
  }

  /** Client transaction the response belongs to, or null */
  public static ClientTransaction getClientTransaction (SipResponse response) throws SipException
  {
    ClientTransactionId id = ClientTransactionId.create (response);
    synchronized (clientTransactionsTable)
    {
      return (ClientTransaction) clientTransactionsTable.get (id);
    }
  }

  /** Server transaction the request belongs to (retransmission, ACK of non-2xx), or null */
  public static ServerTransaction getServerTransaction (SipRequest request) throws SipException
  {
    return getServerTransaction (ServerTransactionId.create (request));
  }

  public static ServerTransaction getServerTransaction (TransactionId id)
  {
    synchronized (serverTransactionsTable)
    {
      return (ServerTransaction) serverTransactionsTable.get (id);
    }
  }

  /** The INVITE server transaction a CANCEL request cancels, or null */
  public static ServerInviteTransaction getCanceledTransaction (SipRequest cancel) throws SipException
  {
    // The key is the CANCEL's own server id as rewritten by
    // getModifiedToSearchCancelingTransaction.
    ServerTransactionId id = ServerTransactionId.create (cancel).getModifiedToSearchCancelingTransaction ();
    Transaction t = getServerTransaction (id);
    // A match that is not an INVITE server transaction gives null, as does no match.
    return t instanceof ServerInviteTransaction ? (ServerInviteTransaction) t : null;
  }
}
