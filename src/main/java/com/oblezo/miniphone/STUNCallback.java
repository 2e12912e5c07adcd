/*
 * Callback for a STUN result on a session: status 0 means success and negative constants mean
 * failures.
 */
package com.oblezo.miniphone;

public interface STUNCallback {
   final int RESPONSE_TIMEOUT = -1;
   final int BAD_RESPONSE = -2;
   final int CANNOT_SEND_REQUEST = -3;
   final int SUCCESS = 0;
   public boolean stunResponse(Session session, STUNSessionType type, int status); 
}
