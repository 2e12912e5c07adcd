package com.oblezo.miniphone;

import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;

import java.util.List;
import java.util.Map;

public interface TransferCallbacks {
   /**
    * Called when transfer receives NOTIFY with 2xx response.
    */
   void transferSuccessCallback(Session session, SipRequest notify);
   /**
    * Called when transfer fails.
    */
   void transferFailedCallback(Session session, int statusCode, boolean timeoutOrTransportError, SipMessage notify);
   /**
    * Called when transfer receives NOTIFY with 1xx response.
    */
   void transferProgressCallback(Session session, int statusCode, boolean timeoutOrTransportError, SipMessage notify);
   /**
    * Called when transfer receives REFER request.
    */
   void transferIncomingREFERCallback(Session session, String referTo, String referredBy, Map<String, List<SipHeader>> replacesParams, SipRequest refer);
}
