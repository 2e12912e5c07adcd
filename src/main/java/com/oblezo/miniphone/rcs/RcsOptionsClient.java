/*
 * Queries a remote user's RCS capabilities with a SIP OPTIONS request and reports the result to
 * RcsCapabilityCallbacks. The constructor builds and sends the request, advertising the account's
 * own capabilities as Contact parameters. Transaction callbacks then drive the rest: a 2xx
 * response is parsed into a new capability set for the RcsContact. A first 401 or 407 triggers a
 * single resend with digest credentials, and timeouts, transport errors and other final responses
 * are reported as failures. The ct field always holds the current transaction, so the retry reads
 * the request it must resend from it.
 */
package com.oblezo.miniphone.rcs;

import com.oblezo.miniphone.Account;
import com.oblezo.miniphone.MiniphoneUtils;
import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Accept;
import com.oblezo.sip.stack.message.Authorization;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.Contact;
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

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/*
 *  RcsOPTIONS client. Supports only one OPTIONS transaction at a time.
 */
public class RcsOptionsClient implements ClientTransactionCallbacks {
	static final String TAG = "MVOptClnt";

	Account account;
	ClientTransaction ct;
	RcsContact rcsContact;
	/**
	 * Cleared once an authenticated retry is sent, so a second 401 or 407 is reported as a failure
	 * instead of looping.
	 */
	boolean sendFirstTime = true;
	/**
	 * When set, preconfigured routes and path from the account are copied onto each request before
	 * it is sent.
	 */
	static boolean testImsMode;
	RcsCapabilityCallbacks callbacks;

	RcsOptionsClient(Account account, RcsContact rcsContact, RcsCapabilityCallbacks callbacks)
			throws SipException {
		this.account = account;
		this.rcsContact = rcsContact;
		this.callbacks = callbacks;
		// build OPTIONS
		SipRequest options = buildOptions(account, rcsContact.user, rcsContact.displayName,
				account.getRcsCapabilities());
		// send OPTIONS
		TransportInfo proxyTI = account.getTI();
		if (testImsMode) {
			if (account.hasPreconfRouteSet()) {
				options.setRoutes(account.getPreconfRouteSet());
			}
			if (account.hasPath()) {
				options.setPaths(account.getPath());
			}
		}
		proxyTI.getCurrentListenPoint();
		account.insertAdditionalHeadersToMessage("OPTIONS", options);
		// Sending starts inside the constructor, so callbacks may run as soon as the transaction
		// gets a response.
		ct = ClientTransaction.create(options, proxyTI, this, false, null);
		ct.startInitialRequestTransmission();
	}

	/**
	 * Builds an OPTIONS request to the given user, from sip:username@domain of the account, with
	 * fresh Call-ID, tag and CSeq.
	 */
	private SipRequest buildOptions(Account account, String callToUser, String callToDisplayName,
			Set<RcsCapability> capabilites) throws SipException {
		NameAddress toNameAddress = MiniphoneUtils.getCallAddressNA(callToUser, account);
		toNameAddress.unlock();
		if (callToDisplayName != null) {
			toNameAddress.setDisplayName(callToDisplayName);
		}
		SipRequest options = new SipRequest();
		SipURL requestURL = toNameAddress.getAddress();
		To to = new To(toNameAddress);
		String hostPort = account.getDomain();
		String displayName = account.getDisplayName();
		// A whitespace-only display name is dropped, so From carries only the URL.
		if (displayName != null && displayName.trim().length() == 0) {
			displayName = null;
		}
		SipURL fromURL = new SipURL();
		fromURL.setProtocol("sip");
		fromURL.setHost(hostPort);
		fromURL.setUserName(account.getUserName());
		NameAddress fromNameAddress = new NameAddress(displayName, fromURL);
		From from = new From(fromNameAddress);
		from.setTag(MiniphoneUtils.generateTag());
		// Contact always gets a display name string, empty when the account has none.
		if (displayName == null) {
			displayName = "";
		}
		NameAddress contactNameAddress = new NameAddress(displayName, fromURL);
		Contact contact = new Contact(contactNameAddress);
		// Advertises each of the account's capabilities as a Contact parameter, for example
		// TAG_RCSE_CHAT adds its IARI name with its value.
		for (RcsCapability c : capabilites) {
			contact.setParameter(c.getName(), c.getValue());
		}
		options.setMethod("OPTIONS");
		options.setRequestURL(requestURL);
		options.setFrom(from);
		options.setTo(to);
		options.setContact(contact);
		options.setCallId(MiniphoneUtils.generateCallId());
		options.setCSeq(new CSeq(MiniphoneUtils.generateCSeq(), "OPTIONS"));
		options.setHeader(new Accept("application/sdp"));

		return options;
	}

	@Override public void proceedingTimeout(ClientTransaction transaction) {
		responseTimeout(transaction);
	}
	
	/**
	 * Failures with no SIP response are reported with status code 0, which keeps them apart from
	 * real status codes.
	 */
	@Override public void responseTimeout(ClientTransaction transaction) {
		Log.w(TAG, "OPTIONS response timeout");
		callbacks.capabilityUpdateFailed(rcsContact, 0);
	}
	
	@Override public void transportError(ClientTransaction transaction, Throwable error) {
		Log.w(TAG, "OPTIONS transport error " + error.getMessage());
		callbacks.capabilityUpdateFailed(rcsContact, 0);
	}

	@Override public boolean preSend(ClientTransaction transaction, SipRequest request,
			TransportInfo ti) {
		return true;
	}
	
	/*
	 *  handle 1xx-6xx responses
	 */
	@Override public void response(ClientTransaction transaction, SipResponse response,
			TransportInfo ti) {
		// Provisional responses below 200 are ignored; only final responses end the query.
		if (response.getStatusCode() >= 200) {
			if (response.isStatusCode2xx()) {
				updateRcsCapabilites(response);
			} else {
				int statusCode = response.getStatusCode();
				// Only the first challenge is answered; a 401 or 407 to the authenticated retry
				// falls through to the failure branch.
				if ((statusCode == 401 || statusCode == 407) && sendFirstTime) {
					// rebuild and send new options
					synchronized (this) {
						try {
							SipRequest options = rebuildOptionsWithAuth(response);
							// send OPTIONS
							TransportInfo proxyTI = account.getTI();
							if (testImsMode) {
								if (account.hasPreconfRouteSet()) {
									options.setRoutes(account.getPreconfRouteSet());
								}
								if (account.hasPath()) {
									options.setPaths(account.getPath());
								}
							}
							proxyTI.getCurrentListenPoint();
							account.insertAdditionalHeadersToMessage("OPTIONS", options);
							ct = ClientTransaction.create(options, proxyTI, this, false, null);
							// The flag is cleared before transmission so that a challenge arriving
							// quickly for the retry is already treated as the second one.
							sendFirstTime = false;
							ct.startInitialRequestTransmission();
						} catch (SipException e) {
							// When the challenge header is missing or the realm is unknown, a log is
							// written and the failure is reported.
							Log.w(TAG, "unknown realm ", e);
							// The original challenge status is reported, for example 407 when no
							// Proxy-Authenticate was present.
							callbacks.capabilityUpdateFailed(rcsContact, statusCode);
						}
					}
				} else {
					// failure
					callbacks.capabilityUpdateFailed(rcsContact, statusCode);
				}
			}
		}
	}

	/**
	 * Clones the first request held by the current transaction, raises its CSeq by one and adds
	 * credentials for the realm named in the challenge. The account supplies user ID and password
	 * per realm; a missing challenge header or unknown realm throws SipException.
	 */
	private SipRequest rebuildOptionsWithAuth(SipResponse response) throws SipException {
		SipRequest options = ct.getInitialRequest();
		CSeq cseq = options.getCSeq().nextCSeq();
		SipRequest options1 = (SipRequest) options.clone();

		options1.setCSeq(cseq);
		DigestChallenge challenge;
		int statusCode = response.getStatusCode();
		if (statusCode == 401) {
			WWWAuthenticate wwwAuth = response.getWWWAuthenticate(true);
			if (wwwAuth == null) {
				throw new SipException("No WWWAuthenticate in response 401");
			}
			challenge = (DigestChallenge) wwwAuth.getChallenge();
		} else {
			ProxyAuthenticate pAuth = response.getProxyAuthenticate(true);
			if (pAuth == null) {
				throw new SipException("No ProxyAuthenticate in response 407");
			}
			challenge = (DigestChallenge) pAuth.getChallenge();
		}
		String realm = challenge.getRealm();
		SecurityTriad triad = account.getSecurityTriad(realm);
		if (triad == null) {
			throw new SipException("Unknown realm:" + realm);
		}
		// The credential is computed from the clone, which already carries the new CSeq.
		final DigestCredential dc = new DigestCredential(options1, challenge, triad.getUserId(), triad.getPassword());
		// A 401 is answered with Authorization and a 407 with Proxy-Authorization.
		if (statusCode == 401) {
			options1.setHeader(new Authorization(dc));
		} else {
			options1.setHeader(new ProxyAuthorization(dc));
		}
		return options1;
	}

	/*
	 * collect the known RCS capabilities found in the Contact parameters of the response
	 * and replace the contact's capabilities with them
	 */
	private void updateRcsCapabilites(SipResponse response) {
		try {
			final Contact contact = response.getContact(true);
			// Without a Contact the update still counts as done, leaving the existing capability
			// set unchanged.
			if (contact == null) {
				Log.w(TAG, "Cannot update RCS capabilities, no contact in OPTIONS response");
				callbacks.capabilityUpdateDone(rcsContact);
				return;
			}
			Set<RcsCapability> caps = Collections.synchronizedSet(EnumSet.noneOf(RcsCapability.class));
			final Map<String, String> params = contact.getParameters();
			
			Set<Map.Entry<String, String>> entries = params.entrySet();
			// Each response parameter is checked against every constant; both name and value must
			// match ignoring case.
			for (Map.Entry<String, String> entry : entries ) {
				String searchName = entry.getKey();
				String searchValue = entry.getValue();
				for (RcsCapability c : RcsCapability.values() ) {
					String currentName = c.getName();
					String currentValue = c.getValue();
					if (currentName.equalsIgnoreCase(searchName) && 
							currentValue.equalsIgnoreCase(searchValue)) {
						Log.d(TAG, "Contact: " + rcsContact.user + " add " + c.name());
						caps.add(c);
						// A parameter yields at most one capability, the first matching constant
						// in declaration order.
						break;
					}
				}
			}
			// The whole set is replaced, so capabilities absent from this response disappear from
			// the contact.
			rcsContact.replaceCapabilites(caps);
			Log.d(TAG, "Contact: " + rcsContact.user + " capabilities: " + rcsContact.capabilities);
			callbacks.capabilityUpdateDone(rcsContact);
		} catch(Exception e) {
			// Any exception here is only logged; neither callback is invoked in that case.
			Log.e(TAG, "cannot get RCS capabilites from OPTIONS response", e);
		}
	}
}
