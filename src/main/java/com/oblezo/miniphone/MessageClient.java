package com.oblezo.miniphone;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Authorization;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.ProxyAuthenticate;
import com.oblezo.sip.stack.message.ProxyAuthorization;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.WWWAuthenticate;
import com.oblezo.sip.stack.message.auth.DigestChallenge;
import com.oblezo.sip.stack.message.auth.DigestCredential;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ClientTransactionCallbacks;
import com.oblezo.sip.stack.transport.TransportInfo;

import java.util.Random;

/**
 * Sends SIP messages out. The client object which owns the instance of
 * this object will receive callbacks informing about success of operation.
 *
 */
public class MessageClient implements ClientTransactionCallbacks {

    public interface MessageClientCallback {
        public void messageResponse(int statusCode, Object userData, SipResponse msg);
    }

    static final String TAG = "MVSendMsg";

    Account account;
    ClientTransaction transaction;
    MessageClientCallback callback;
    boolean sendFirstTime = true;
    boolean isClosed;

    static final Random random = new Random();


    /**
     * Constructs a sender of the given request. 
     * @param account account for this message sender
     * @param request SipRequest 
     * @param userData user object 
     * @throws com.oblezo.sip.stack.SipException throws if something
     * goes wrong.
     */
    public MessageClient(Account account, SipRequest request, Object userData,
        MessageClientCallback callback) throws SipException {

        this.account = account;
        this.callback = callback;

        // Additional headers are added here as well, so both the public constructor and the
        // MESSAGE constructor get them.
        account.insertAdditionalHeadersToMessage(request.getMethod(), request);
        
        // because we have request using preconfigured routes also
        TransportInfo ti = account.usePreconfRoutes(request);

        transaction = ClientTransaction.create(request, ti, this, false, userData);
        transaction.startInitialRequestTransmission();
    }

    /**
     * Constructs standard SIP MESSAGE sender. 
     * @param account account for this message sender
     * @param sendToUser send to this user (phone number, address or another). It is
     * interpreted by Account.
     * @param body message body
     * @param userData user object 
     * @throws com.oblezo.sip.stack.SipException throws if something
     * goes wrong.
     */
    public MessageClient(Account account, String sendToUser, byte[] body,
        String contentType, Object userData, MessageClientCallback callback)
        throws SipException {

        this(account, createMessage(account, "MESSAGE", sendToUser, body, contentType),
            userData, callback);
    }

    public static SipRequest createMessage(Account account, String method,
	String sendToUser, byte[] body, String contentType) throws SipException {

        // create request message
        SipRequest r = new SipRequest();
        r.setMethod(method);

        NameAddress toNA = MiniphoneUtils.getCallAddressNA(sendToUser, account);
        r.setRequestURL(toNA.getAddress());

        To to = new To(toNA);
        r.setTo(to);

        // generate domain part of from header
        SipURL fromURL = new SipURL(account.getDomain());
        fromURL.setProtocol("sip");
        fromURL.setUserName(account.getUserName());
        NameAddress fromNA = new NameAddress(account.getDisplayName(), fromURL);
        From from = new From(fromNA);
        from.setTag(MiniphoneUtils.generateTag());

        // set from to request
        r.setFrom(from);

        r.setCallId(MiniphoneUtils.generateCallId(account.getSignature()));

        // The starting CSeq falls between 10 and 9999. That leaves plenty of room for the +1 on an
        // authorization resend.
        int seqNo = random.nextInt(9990) + 10;
        r.setCSeq(new CSeq(seqNo, method));

        r.setUserAgent(Phone.getUserAgent());

        if (body != null) {
            r.setBody(body, contentType);
            r.setContentLength(body.length);
        }
        return r;
    }


    /**
     * Always allows the request to be sent.
     * @return always true.
     */
    public boolean preSend(ClientTransaction transaction,
            SipRequest request, TransportInfo ti) {
        return true;
    }

    /**
     * Proceeding timeout is handled as a response timeout.
     */
    public void proceedingTimeout(ClientTransaction transaction) {
        responseTimeout(transaction);
    }

    /**
     * Transaction response timeout occurred.
     *
     * @param transaction completed transaction
     */
    public void responseTimeout(ClientTransaction transaction) {
        Log.w(TAG, "proxy response timeout");
        if (callback != null) {
            // A timeout or transport error is reported as 408 with a null response. Callers cannot
            // tell this apart from a real 408 except by the null message.
            callback.messageResponse(408, transaction.getUserData(), null);
        }
    }

    /**
     * Transport error, no DNS or similar.
     *
     * @param transaction completed transaction
     * @param error exception with more information about error
     */
    public void transportError(ClientTransaction transaction,
            Throwable error) {
        Log.w(TAG, "proxy transport error" + error);
        if (callback != null) {
            callback.messageResponse(408, transaction.getUserData(), null);
        }
    }

    /**
     * Handles a final response; on the first 401/407 the request is resent
     * with credentials, otherwise the callback is informed.
     */
    public void response(ClientTransaction transaction,
            SipResponse response, TransportInfo ti) {

        int statusCode = response.getStatusCode();
        // Provisional responses are ignored. Only final responses reach the callback.
        if (statusCode < 200)
            return;

        // Authentication is tried once only. A second 401/407, or one that arrives after close,
        // goes to the callback as a final result.
        if ((statusCode == 401 || statusCode == 407) &&
                    sendFirstTime && !isClosed) {

            // authorize for first time

            try {
                resendWithAuthorization(transaction.getInitialRequest(),
                    response, transaction.getUserData());
            } catch (SipException se) {
                // If the resend fails, the challenge response goes to the callback as the final
                // result for this message.
                Log.w(TAG, "unknown realm ", se);
                if (callback != null) {
                    callback.messageResponse(statusCode, transaction.getUserData(),
                        response);
                }
            }

        } else  {
            if (callback != null) {
                callback.messageResponse(statusCode, transaction.getUserData(),
                    response);
            }
        }
    }



    /**
     * Resend previous request with authorization request. 
     */
    private synchronized void resendWithAuthorization(
            SipRequest oldRequest, SipResponse response, Object userData) throws SipException {

        // The clone keeps the Call-ID, tags and body. Vias are removed so the new transaction can
        // add its own branch.
        SipRequest request = (SipRequest)oldRequest.clone();

        request.removeVias();

        // new request gets the next sequence number
        CSeq originalCSeq = oldRequest.getCSeq();
        // RFC 3261 requires the CSeq to go up by one on a resend with credentials within the same
        // call.
        long seqNumber = originalCSeq.getSequenceNumber() + 1;
        request.setCSeq(new CSeq(seqNumber, originalCSeq.getMethod()));

        int statusCode = response.getStatusCode();
        DigestChallenge challenge;
        if (statusCode == 401) {
            // make Authorization header
            WWWAuthenticate wwwAuth = response.getWWWAuthenticate(true);
            if (wwwAuth == null)
                throw new SipException("No WWWAuthenticate in response 401");

            challenge = (DigestChallenge)wwwAuth.getChallenge();
        } else {
            // make Proxy-Authorization header
            ProxyAuthenticate pAuth = response.getProxyAuthenticate(true);
            if (pAuth == null)
                throw new SipException("No ProxyAuthenticate in response 407");

            challenge = (DigestChallenge)pAuth.getChallenge();
        }
        // if realm not exists --> exception
        String realm = challenge.getRealm();
        SecurityTriad triad = account.getSecurityTriad(realm);
        if (triad == null) {
            throw new SipException("Unknown realm:" + realm);
        } else {
            DigestCredential dc = new DigestCredential(request, challenge,
                    triad.getUserId(), triad.getPassword());
            if (statusCode == 401) 
                request.addHeader(new Authorization(dc), true);
            else
                request.addHeader(new ProxyAuthorization(dc), true);
        }

        // Cleared before the send, so a challenge on the retried request is passed to the callback
        // and does not loop. The field transaction is replaced. The parameter passed in callbacks
        // still refers to whichever transaction fired.
        sendFirstTime = false;
        transaction = ClientTransaction.create(request, account.getTI(), this,
                false, userData);
        transaction.startInitialRequestTransmission();
    }
    
}
