package com.oblezo.miniphone;

import com.oblezo.sip.stack.message.SipMessage;

/**
 * The application can obtain incoming SIP messages by definition of this
 * object and register it to {@link com.oblezo.miniphone.Phone} object by 
 * <code>setIncomingMessageCallback</code>.
 *
 */
public interface IncomingMessageCallback {
    /**
     * On incoming MESSAGE request the call back method is called.
     * @param account account for this method is called
     * @param message incoming message, the low level details of request are stored in this object,
     * see {@link com.oblezo.sip.stack.message.SipRequest}.
     */
    public void incomingMessage(Account account, SipMessage message);
}
