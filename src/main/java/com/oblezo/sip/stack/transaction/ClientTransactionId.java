/*
 * Builds and compares the key of a client transaction from the top Via branch and the CSeq method,
 * so that a response can be looked up in the client table. create checks the message and maps ACK
 * to INVITE. equals and hashCode both use exactly these two fields, so equal ids always give equal
 * hashes.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.Via;

/**
 * Id of a client transaction (RFC 3261 17.1.3): branch of the top Via and the CSeq method.
 * A response matches the transaction of the request it answers.
 */
public class ClientTransactionId extends TransactionId
{
  String branch;
  String method;

  public ClientTransactionId (String branch, String method)
  {
    this.branch = branch;
    this.method = method;
  }

  public static ClientTransactionId create (SipMessage message) throws SipException
  {
    Via topVia = message.getVia (true);
    if (topVia == null)
      throw new SipException ("ClientTransactionId: message without Via");
    // A Via without a branch cannot key a transaction, so create fails instead of building a
    // partial id.
    String branch = topVia.getBranch ();
    if (branch == null)
      throw new SipException ("ClientTransactionId: top Via without branch");
    String method = message.getCSeq ().getMethod ();
    // ACK of a non-2xx response belongs to the INVITE transaction
    if (method.equals ("ACK"))
      method = "INVITE";
    return new ClientTransactionId (branch, method);
  }

  public int hashCode ()
  {
    return branch.hashCode () * 29 + method.hashCode ();
  }

  public boolean equals (Object o)
  {
    if (o instanceof ClientTransactionId)
    {
      ClientTransactionId other = (ClientTransactionId) o;
      return branch.equals (other.branch) && method.equals (other.method);
    }
    return false;
  }

  public String toString ()
  {
    return "ctid:" + branch + "#" + method;
  }
}
