/*
 * Declares one callback taking an account and a SIP response, named for 3xx handling.
 */
package com.oblezo.miniphone;

import com.oblezo.sip.stack.message.SipResponse;

public interface RegisterRedirectCallback {
   public void response3xx(Account account, SipResponse response);
}
