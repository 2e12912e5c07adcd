package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.Via;

/**
 *  ServerTransactionId identifies an SIP serever transaction.
 *  A transaction is identified by the branch parameter (if
 *  starting with the magic cookie - new transaction) in
 *  the top Via header field plus the sent-by value in the
 *  top Via header field plus the method. For old transactions
 *  (no magic cookie in the branch parameter)
 *  the sequence number, from tag and to tag (if present), call-id and request URL also is used for the
 *  transaction identification. Except the method, for an
 *  ACK request the branch parameter also must match.
 *  The method must be INVITE for an CANCEL request.
 *    <p>
 *  ServerTransactionId implements equals and hashCode and
 *  can be used in Hashtables. Since ACK request for non
 *  2xx responses have the same top Via header field and
 *  the same CSeq sequence number containing ACK as the
 *  corresponding INVITE, for such ACK the original INVITE
 *  request method is put into the id.
 *  If a to tag is present in the initial request (this may occur
 *  for INVITE's, if the RFC 3261 is ignored by the implementation),
 *  then hasToTag returns true. In order to create a complete valid id,
 *  use setUseToTag in order to specify wheather the to tag has to be used
 *  for equality tests.
 */

/* for old requests:
 *      RequestURL
 *      Call-Id
 *      CSeq sequence number
 *      From Tag
 *      To Tag (if set)
 *      Method for
 *          ACK changed to INVITE
 *      top Via: Host, Port, branch (if set)
 */
public abstract class ServerTransactionId extends TransactionId
{
  /**
   * Chooses the id format from the top Via branch: a branch starting with the RFC 3261 magic
   * cookie "z9hG4bK" gives a New id, anything else (including no branch) gives an Old id.
   */
  static public ServerTransactionId create (SipRequest request) throws SipException
  {
    Via topVia;
    String branch;

    topVia = request.getVia (true);
    if (topVia == null)
      throw new SipException ("ServerTransactionId: request without Via");

    branch = topVia.getBranch ();
    // The prefix test is case-sensitive, so a branch with a differently cased cookie is treated as
    // old format.
    if (branch != null && branch.startsWith ("z9hG4bK"))
      return new New (request);
    else
      return new Old (request);
  }
  
  public abstract boolean isOldFormat();
  /**
   *  Returns true, if a to tag is present (only possible
   *  for incoming requests on server side - should not happen).
   *  setUseToTag must be called before hashCode or equals (or contains in Hashtable) is called.
   */
  public abstract boolean hasToTag();
  
  public abstract void setUseToTag(boolean useToTag);
  
  /* Modified to search for CANCEL requests */
  public abstract ServerTransactionId getModifiedToSearchCancelingTransaction();
  
  /* Old format -------------------------------------------------------------- */
  public static class Old extends ServerTransactionId implements Cloneable
  {
    String requestURL;
    String callId, fromTag, toTag;
    boolean useToTag;
    long   sequenceNumber;
    String method;
    String topViaKey;
    
    int    hash;
    
    public boolean isOldFormat()
    {
      return true;
    }
    
    public boolean hasToTag()
    {
      return toTag != null;
    }
    
    public void setUseToTag(boolean ut)
    {
      // The cached hash includes the to tag only when useToTag is set, so changing the flag must
      // drop the cache; otherwise a stored id would hash inconsistently with equals.
      if (useToTag != ut)
        hash = 0;
      useToTag = ut;
    }
    
    public ServerTransactionId getModifiedToSearchCancelingTransaction()
    {
      Old newObj;
      try {
        newObj = (Old)clone();
        // A CANCEL carries the same Via and CSeq number as the INVITE it cancels, so rewriting the
        // method to INVITE and dropping the to tag yields the key of the INVITE transaction.
        newObj.method = "INVITE";
        newObj.toTag = null;
        // Reset so hashCode recomputes with the rewritten fields instead of reusing the clone's
        // cached value.
        newObj.hash = 0;
      } catch (CloneNotSupportedException e) {
        // Cloneable is implemented, so this branch is not expected; callers still get null if it
        // happens.
        newObj = null;
      }
      return newObj;
    }
    
    private Old (SipRequest request) throws SipException
    {
      SipURL rurl;
      StringBuffer sb;
      CSeq cseq;
      Via topVia;
      String s;
      StringBuffer tmp;
      
      rurl = request.getRequestURL();
      sb = new StringBuffer();
      if (rurl.hasProtocol())
        sb.append (rurl.getProtocol()).append (':');
      if (rurl.hasUserName ())
        sb.append (rurl.getUserName()).append ('@');
      // Host is lowercased so ids from URLs differing only in host case compare equal.
      sb.append (rurl.getHost().toLowerCase());
      // Outcomment the following if request URI may be different
      if (rurl.hasPort() && rurl.getPort() != 5060)
        sb.append (':').append (rurl.getPort());
      requestURL = sb.toString ();
      
      callId = request.getCallId ();
      fromTag = request.getFrom ().getTag ();
      toTag = request.getTo ().getTag (); // may be null
      useToTag = true;
      cseq = request.getCSeq ();
      sequenceNumber = cseq.getSequenceNumber ();
      method = request.getMethod ();
      // An ACK for a non-2xx response belongs to the INVITE transaction, so it is stored under
      // INVITE to find that transaction.
      if (method.equals ("ACK"))
        method = "INVITE";
      // Do not mark CANCEL method
      // in order to be able to build a complete transaction
  
      topVia = request.getVia (true);
      tmp = new StringBuffer ();
      tmp.append (topVia.getHost().toLowerCase());
      s = topVia.getBranch ();
      if (s != null)
        tmp.append (';').append (s);
      // Same default-port rule as the request URL: 5060 is left out of the key, e.g. "proxy;abc"
      // rather than "proxy;abc:5060".
      if (topVia.getPort() != 5060)
        tmp.append (':').append (topVia.getPort ());
      topViaKey = tmp.toString();
    }
    
    public int hashCode ()
    {
      // Zero means "not computed"; if the real hash happens to be 0 it is just recomputed on every
      // call.
      if (hash == 0)
      {
        hash = requestURL.hashCode ();
        hash = hash * 29 + callId.hashCode ();
        // Only the low 32 bits of the sequence number go into the hash; equals still compares the
        // full long.
        hash = hash * 29 + (int)sequenceNumber;
        hash = hash * 29 + method.hashCode ();
        hash = hash * 29 + topViaKey.hashCode ();
        // Mirrors equals: the to tag counts only when useToTag is set, keeping hashCode consistent
        // with equals.
        hash = hash * 29 + (useToTag && toTag != null ? toTag.hashCode() : 0); // useToTag is all methods should be false (but this is not check here!)
        hash = hash * 29 + (fromTag != null ? fromTag.hashCode() : 0);
      }
      return hash;
    }
    
    public boolean equals (Object o)
    {
      if (o instanceof Old)
      {
        Old hto;
        String hstr;
        
        hto = (Old)o;
        // Only this object's useToTag decides whether the to tag is compared, so equality can
        // differ by direction when the two ids have different flags.
        hstr = useToTag ? toTag : null;
        return requestURL.equals (hto.requestURL) &&
               callId.equals (hto.callId) &&
               (fromTag == null ? hto.fromTag == null : fromTag.equals (hto.fromTag)) && // fromTag is for equal from tag in local and remote id necessary (SC)
               (hstr == null ? // to tag is for equal to tag in local and remote id not necessary (SC) for ACK responses ?
                  hto.toTag == null : hstr.equals (hto.toTag)) &&
               sequenceNumber == hto.sequenceNumber &&
               method.equals (hto.method) &&
               topViaKey.equals (hto.topViaKey);
      }
      else
        return false;
    }
    
    public String toString()
    {
      StringBuffer sb;
      
      sb = new StringBuffer ("stid:");
      sb.append (requestURL)
        .append ('#').append (callId)
        .append ('#').append (fromTag)
        .append ('#').append (useToTag ? toTag : null)
        .append ('#').append (sequenceNumber)
        .append (':').append (method)
        .append ('#').append (topViaKey);
      return sb.toString();
    }
  }
  
  /* New format -------------------------------------------------------------- */
  public static class New extends ServerTransactionId implements Cloneable
  {
    String branch;
    String sendBy;
    String method;
    
    int    hash;
    
    public boolean isOldFormat()
    {
      return false;
    }
    
    /**
     * The to tag is not part of a new-format id, so these operations are unsupported here.
     */
    public boolean hasToTag()
    {
      throw new UnsupportedOperationException ("Works only if isOldFormat() returns true");
    }
    
    public void setUseToTag(boolean ut)
    {
      throw new UnsupportedOperationException ("Works only if isOldFormat() returns true");
    }
    
    /* Modified to search for CANCEL requests */
    public ServerTransactionId getModifiedToSearchCancelingTransaction()
    {
      New newObj;
      try {
        newObj = (New)clone();
        // The to tag is not part of a new-format id, so only the method needs rewriting for CANCEL
        // lookup.
        newObj.method = "INVITE";
        newObj.hash = 0;
      } catch (CloneNotSupportedException e) {
        newObj = null;
      }
      return newObj;
    }
    
    private New (SipRequest request) throws SipException
    {
      Via topVia;
      
      topVia = request.getVia (true);
      branch = topVia.getBranch ();
      if (branch == null)
        throw new SipException ("ServerTransactionId.New: top Via without branch");
      
      // Strips the 7-character magic cookie; create guarantees it is present, so the substring
      // cannot fail there.
      branch = branch.substring (7); // without magic cookie
      sendBy = topVia.getHost ().toLowerCase();
      // Unlike Old, the default-port decision is left to the Via header itself.
      if (!topVia.isDefaultPort ())
        sendBy = sendBy + ":" + topVia.getPort();
      method = request.getMethod ();
      // ACK maps to INVITE so a non-2xx ACK matches its INVITE transaction.
      if (method.equals ("ACK"))
        method = "INVITE";
    }
    
    public int hashCode ()
    {
      // Zero marks an uncomputed hash, same as in Old.
      if (hash == 0)
      {
        hash = sendBy.hashCode();
        hash = hash * 29 + branch.hashCode ();
        hash = hash * 29 + method.hashCode ();
      }
      return hash;
    }
    
    public boolean equals (Object o)
    {
      if (o instanceof New)
      {
        New hto;
        
        hto = (New)o;
        return branch.equals (hto.branch) &&
               sendBy.equals (hto.sendBy) &&
               method.equals (hto.method);
      }
      else
        return false;
    }
    
    public String toString()
    {
      StringBuffer sb;
      
      sb = new StringBuffer ("stid:");
      sb.append (branch)
        .append ('#').append (sendBy)
        .append ('#').append (method);
      return sb.toString();
    }
  }

}
