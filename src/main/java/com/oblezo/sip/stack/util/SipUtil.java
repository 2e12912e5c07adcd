/*
 * Static helpers that derive new SIP messages from existing ones. They build responses, ACK,
 * CANCEL and 400 messages from a request, turn Record-Route or Service-Route headers into Route
 * sets, read digest challenges from 401/407 responses, and write a route set into an outgoing
 * request. For dialog routing, getRouteSet and getRemoteTarget read routing data from a
 * dialog-establishing message. addRouteToRequest then applies that data to a new request and
 * returns the URL of the next hop. The only shared state is one Random, guarded by its own
 * monitor.
 */
package com.oblezo.sip.stack.util;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Authorization;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.MaxForwards;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.ProxyAuthenticate;
import com.oblezo.sip.stack.message.ProxyAuthorization;
import com.oblezo.sip.stack.message.RecordRoute;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.ServiceRoute;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.Via;
import com.oblezo.sip.stack.message.WWWAuthenticate;
import com.oblezo.sip.stack.message.auth.DigestChallenge;
import com.oblezo.sip.stack.message.auth.DigestCredential;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transport.TransportManager;

import java.util.Random;

/** SIP utility functions */
public abstract class SipUtil {

    /**
     * Shared by all threads; nextRandomInt locks on this object so concurrent callers take turns.
     */
    private static final Random random = new Random();
  
    /** Creates response for request with specified status-code */
    public static SipResponse createResponse(SipRequest request, int statusCode) throws SipException {
        // The standard phrase is resolved here and a null To-tag is passed on, so the To header is
        // copied without change.
        String reasonPhrase = SipResponse.getReasonPhrase(statusCode);
        return createResponse(request, statusCode, reasonPhrase, null);
    }

    /** Creates response for request with specified To-tag */
    public static SipResponse createResponse(SipRequest sipRequest, int statusCode, String toTag) throws SipException {
        String reasonPhrase = SipResponse.getReasonPhrase(statusCode);
        return createResponse(sipRequest, statusCode, reasonPhrase, toTag);
    }

    /** Creates response for request with specified status-code, reason-phrase and To-tag */
    public static SipResponse createResponse(
            SipRequest request, int statusCode, String reasonPhrase, String toTag) throws SipException {

        // A null phrase falls back to the standard one for the code, so callers of this form may
        // pass null.
        if (reasonPhrase == null) reasonPhrase = SipResponse.getReasonPhrase(statusCode);
        SipResponse response = new SipResponse();

        response.setStatusCode(statusCode);
        response.setReasonPhrase(reasonPhrase);

        // Call-ID, CSeq and From are copied from the request so the response matches its
        // transaction; no Via headers are set here.
        response.setCallId(request.getCallId());
        response.setCSeq(request.getCSeq());
        response.setFrom(request.getFrom()); // same From

        // The To header is cloned before tagging, so the tag never lands on the request's own To
        // object; with no tag, the value from getTo is set as is.
        To to = request.getTo();
        if (toTag != null) {
            to = (To)to.clone();
            to.setTag(toTag);
        }
        response.setTo(to);
        return response;
    }

    /** Creates Route headers from given Record-Route headers,
     *  in the same or in reversed order
     */
    public static Route[] createRoutes(RecordRoute[] recordRoute, boolean normalOrder) {
        // The result has the same length as the input. Because ix always runs from 0 upward, both
        // branches fill the array front to back; for example Record-Route [A,B,C] with normalOrder
        // false gives Route [C,B,A].
        Route[] route = new Route[recordRoute.length];
        if (normalOrder) {
            for (int i=0, ix=0; i<recordRoute.length; i++)
                route[ix++] = new Route(recordRoute[i]);
        } else {
            for (int i=recordRoute.length-1, ix=0; i>=0; i--)
                route[ix++] = new Route(recordRoute[i]);
        }
        return route;
    }

    /** Creates Route headers from given Service-Route headers */
    public static Route[] createRoutes(ServiceRoute[] serviceRoute) {
        // Order is kept one to one; an empty input yields an empty array, not null.
        Route[] route = new Route[serviceRoute.length];
        for (int i=0, ix=0; i<serviceRoute.length; i++)
            route[ix++] = new Route(serviceRoute[i]);
        return route;
    }

    /** Returns Request-URI to send for specified Route header. Removes
     *  lr-parameter and maddr-parameter if exist
     */
    public static SipURL stripRouteToRequestURL(Route route) throws SipException {
        // The URL is cloned so that removing parameters leaves the Route header intact for use in
        // the Route set; for example a route URL sip:p1;lr becomes sip:p1.
        SipURL sipURL = (SipURL)route.getNameAddress().getAddress().clone();
        sipURL.removeParameter("lr");
        sipURL.removeMAddr();
        return sipURL;
    }

    
    /**
     * Builds ACK request for the INVITE and its final response.
     * For 2xx response with Contact the Request-URI is taken from the Contact,
     * otherwise from the INVITE; for 2xx response the top Via gets a new branch.
     *
     * @param invite the INVITE request
     * @param response final response to the INVITE
     * @return ACK request
     */
    public static SipRequest buildACK(SipRequest invite, SipResponse response) throws SipException {
        SipURL requestURL;
        // A 2xx ACK goes to the remote target in the Contact; a non-2xx response, or a 2xx without
        // Contact, reuses the INVITE's Request-URI.
        if (response.isStatusCode2xx() && response.hasContact()) {
            requestURL = response.getContact(true).getNameAddress().getAddress();
        } else {
            requestURL = invite.getRequestURL();
        }

        SipRequest ack = new SipRequest();
        ack.setRequestURL(requestURL);
        ack.setMethod("ACK");
        // From and To come from the response so the ACK carries any To-tag the remote side added.
        ack.setFrom(response.getFrom());
        ack.setTo(response.getTo());

        String callId = invite.getCallId();
        ack.setCallId(callId);
        // The ACK keeps the INVITE's sequence number with method ACK, so CSeq 5 INVITE gives CSeq
        // 5 ACK.
        CSeq cseq = new CSeq(invite.getCSeq().getSequenceNumber(), "ACK");
        ack.setCSeq(cseq);
        ack.setRoutes(invite.getRoutes());

        // For a non-2xx response the Vias are kept, so the ACK reuses the INVITE's branch; for a
        // 2xx only the top Via is cloned and rebranched.
        Via[] vias = invite.getVias();
        if (response.isStatusCode2xx()) {
            // only branch is changed
            vias[0] = (Via)vias[0].clone();
            final java.net.InetAddress UNIQUE_BRANCH = null; // no host: the loopback bytes are used
            vias[0].setBranch(TransportManager.generateUniqueBranch(UNIQUE_BRANCH));
        }
        ack.setVias(vias);

        // The INVITE's Max-Forwards is reused when present, otherwise the transaction default is
        // used.
        if (invite.hasMaxForwards())
            ack.setHeader(invite.getMaxForwards());
        else
            ack.setHeader(new MaxForwards(Transaction.getDefaultMaxForwards()));
        return ack;
    }
    
    
    
    /**
     * Gets digest challenge from WWW-Authenticate header for 401 response
     * or from Proxy-Authenticate header for 407 response.
     * If no header, returns null; other response codes throw SipException
     */
    public static DigestChallenge getDigestChallenge(SipResponse response) throws SipException {
        // Stays null when the expected header is missing. Each cast assumes the challenge is a
        // DigestChallenge.
        DigestChallenge challenge = null;
        switch (response.getStatusCode()) {
            case 401: {
                WWWAuthenticate wwwAuthenticate = response.getWWWAuthenticate(true);
                if (wwwAuthenticate == null)
                    break;
                challenge = (DigestChallenge)wwwAuthenticate.getChallenge();
                break;
            }
            case 407: {
                ProxyAuthenticate proxyAuthenticate = response.getProxyAuthenticate(true);
                if (proxyAuthenticate != null)
                    challenge = (DigestChallenge)proxyAuthenticate.getChallenge();
                break;
            }
            // Any other code throws instead of returning null, so a null result means only that
            // the header is missing.
            default:
                throw new SipException("Response code should be 401 or 407, code="+response.getStatusCode());
        }
        return challenge;
    }

    /**
     * Check if request already contains Authorization header for 401 response with same realm,
     * or if request already contains ProxyAuthorization for 407 response with same realm.
     * Response code should be 401 or 407
     */
    public static boolean doesRequestAlreadyContainsAuthorization(SipRequest request, SipResponse response) throws SipException {
        // getDigestChallenge throws for codes other than 401/407, and a null challenge is turned
        // into an exception here, so the realm below is always read from a real challenge.
        DigestChallenge digestChallenge = getDigestChallenge(response);
        // check that request contains Authorization with same realm
        if (digestChallenge == null) {
            throw new SipException("Can't get digest challenge from response:" + response.toString());
        }

        // Returns true on the first credential whose realm equals the challenge realm; a request
        // with no matching headers makes the loop run zero times and yields false.
        boolean result = true;
        String challengeRealm = digestChallenge.getRealm();
        if (response.getStatusCode() == 401) {
            Authorization[] authorizations = request.getAuthorizations();
            for (int i = 0; i < authorizations.length; i++) {
                DigestCredential credential = (DigestCredential)authorizations[i].getCredential();
                String credentialRealm = credential.getRealm();
                if (credentialRealm.equals(challengeRealm))
                    return result;
            }
            result = false;
        } else {
            ProxyAuthorization[] proxyAuthorizations = request.getProxyAuthorizations();
            for (int i = 0; i < proxyAuthorizations.length; i++) {
                DigestCredential credential = (DigestCredential)proxyAuthorizations[i].getCredential();
                String credentialRealm = credential.getRealm();
                if (credentialRealm.equals(challengeRealm))
                    return result;
            }
            result = false;
        }
        return result;
    }


    /** Builds CANCEL request; reuses Request-URI, Call-ID, CSeq number, From, To and Route headers of the INVITE */
    public static SipRequest buildCancel(SipRequest invite, boolean withContentLength) throws SipException {
        // The CANCEL copies the INVITE's Request-URI, Call-ID, CSeq number, From and To so the
        // receiver can match it to the pending INVITE.
        SipRequest cancel = new SipRequest();
        cancel.setMethod("CANCEL");
        cancel.setRequestURL(invite.getRequestURL());

        cancel.setCallId(invite.getCallId());
        // The number is kept and the method replaced, so CSeq 12 INVITE becomes CSeq 12 CANCEL.
        cancel.setCSeq(new CSeq(invite.getCSeq().getSequenceNumber(), "CANCEL"));
        cancel.setFrom(invite.getFrom());
        cancel.setTo(invite.getTo());

        // Set only route headers the same as to invite
        cancel.setRoutes(invite.getRoutes());
        // Max-Forwards comes from the no-argument constructor rather than from the INVITE.
        cancel.setMaxForwards(new MaxForwards());

        // CANCEL contains only the top Via of the INVITE
        cancel.setVia(invite.getVia(true));
        // When false, no Content-Length header is set by this method.
        if (withContentLength)
            cancel.setContentLength(0);
        return cancel;
    }
    
    
    
    /** Generates random integer value in set [0...modulo) */
    public static int nextRandomInt(int modulo) {
        // Random.nextInt throws for a zero or negative bound, so modulo must be positive; for
        // example modulo 10 yields 0 to 9.
        synchronized (random) {
            return random.nextInt(modulo);
        }
    }


    // builds 400 Bad Request for invalid request
    public static SipResponse buildResponse400(SipRequest request) throws SipException {
        // Unlike createResponse, headers are copied by name, all Via headers are kept in order,
        // and To receives no tag.
        SipResponse response400 = new SipResponse();
        response400.setStatusCode(400);
        response400.setReasonPhrase("Bad request");
        response400.setHeader(request.getHeader("Call-ID", true));
        response400.setHeader(request.getHeader("CSeq", true));
        response400.setHeader(request.getHeader("From", true));
        response400.setHeader(request.getHeader("To", true));
        response400.setHeaders(request.getHeaders("Via"));
        return response400;
    }


    /**
     * build route-set from Record-Route headers; null if there are none.
     * Keeps the order for a request and reverses it for a response.
     */
    public static Route[] getRouteSet(SipMessage msg) throws SipException {
        // The order is kept when the message is a request and reversed for a response, so a
        // response with Record-Route [P1,P2] gives the route set [P2,P1]. An empty list returns
        // null, which addRouteToRequest treats as no routing.
        RecordRoute[] recordRoutes = msg.getRecordRoutes();
        return (recordRoutes.length == 0) ? null : createRoutes(recordRoutes, msg.isRequest());
    }

    /**
     * Returns remote target taken from the Contact header.
     */
    public static SipURL getRemoteTarget(SipMessage msg) throws SipException {
        // A dialog cannot get a remote target without Contact, so a missing Contact throws instead
        // of returning null.
        if (!msg.hasContact())
            throw new SipException("Dialog establish request/response must have Contact");
        return msg.getContact(true).getNameAddress().getAddress();
    }


    /*
     *   12.2.1.1. Request with Response-Based Route Information
     *
     *   If the route set is empty, the UAC MUST place the remote target URI
     *   into the Request-URI.  The UAC MUST NOT add a Route header field to
     *   the request.
     *
     *   If the route set is not empty, and the first URI in the route set
     *   contains the lr parameter (see Section 19.1.1), the UAC MUST place
     *   the remote target URI into the Request-URI and MUST include a Route
     *   header field containing the route set values in order, including all
     *   parameters.
     *
     *   If the route set is not empty, and its first URI does not contain the
     *   lr parameter, the UAC MUST place the first URI from the route set
     *   into the Request-URI, stripping any parameters that are not allowed
     *   in a Request-URI.  The UAC MUST add a Route header field containing
     *   the remainder of the route set values in order, including all
     *   parameters.  The UAC MUST then place the remote target URI into the
     *   Route header field as the last value.  (See the example below in
     *   Section 12.2.1.2.)
     *
     *   For example, if the remote target is sip:user@remoteua and the route
     *   set contains:
     *
     *   <sip:proxy1>,<sip:proxy2>,<sip:proxy3;lr>,<sip:proxy4>
     *
     *   The request will be formed with the following Request-URI and Route
     *   header field:
     *
     *   METHOD sip:proxy1
     *   Route: <sip:proxy2>,<sip:proxy3;lr>,<sip:proxy4>,<sip:user@remoteua>
     *
     *   If the route set is not empty, and its first URI contains the lr
     *   parameter, the UAC MUST place the remote target URI into the
     *   Request-URI and MUST include a Route header field containing the
     *   route set values in order, including all parameters.
     *
     *   For example, if the remote target is sip:user@remoteua and the route
     *   set contains:
     *
     *   <sip:proxy1;lr>,<sip:proxy2>,<sip:proxy3;lr>,<sip:proxy4>
     *
     *   The request will be formed with the following Request-URI and Route
     *   header field:
     *
     *   METHOD sip:user@remoteua
     *   Route: <sip:proxy1;lr>,<sip:proxy2>,<sip:proxy3;lr>,<sip:proxy4>
     *
     */
    public static SipURL addRouteToRequest(SipRequest request, SipURL remoteTarget, Route[] routeSet) throws SipException {
        // The request is unlocked before its Request-URI and Route headers are rewritten.
        request.unlock();
        SipURL sendTo;
        // A null set means the request goes straight to the remote target. A non-null set must
        // have at least one element, because routeSet[0] is read below; getRouteSet never returns
        // an empty array.
        if (routeSet == null) {
            // no routing rules for destination
            request.setRequestURL(remoteTarget);
            sendTo = remoteTarget;
        } else {
            // Only the first route's lr parameter chooses between loose and strict routing; lr on
            // later routes is ignored here.
            if (routeSet[0].getNameAddress().getAddress().hasParameter("lr")) {
                // route to loose router
                request.setRequestURL(remoteTarget);
                request.setRoutes(routeSet);
                // With loose routing the Request-URI stays on the target, and the next hop is the
                // first route's URL with its parameters kept.
                sendTo = routeSet[0].getNameAddress().getAddress();
            } else {
                // route to strict router
                sendTo = stripRouteToRequestURL(routeSet[0]);
                request.setRequestURL(sendTo);
                // Existing Route headers are cleared first, so only the remaining route set and
                // the target follow.
                request.removeRoutes();
                for (int i = 1; i < routeSet.length; i++)
                    request.addHeader(routeSet[i], false);
                // The remote target is appended as the last Route, so the strict router chain can
                // still reach it.
                Route bottomRoute = new Route();
                bottomRoute.setNameAddress(new NameAddress(remoteTarget));
                request.addHeader(bottomRoute, false);
            }
        }
        // The caller sends to this URL, which is not always the Request-URI.
        return sendTo;
    }
}
