/*
 * Runs one INVITE dialog from its initial transaction to its end. The create methods register the
 * dialog in DialogManager under a DialogId that is replaced as tags become known. SipUserAgent
 * routes in-dialog requests to incomingMessage, while responses arrive through the inner callback
 * classes given to each client transaction. Every change of state goes through setState, and
 * terminate is the single exit, which removes the dialog and tells OpenDialogCallbacks once.
 * Requests sent in the dialog are completed by fillClientTransactionRequest, a 401/407 is answered
 * by rebuildRequestWithAuthentication and a new transaction, and each 2xx re-arms the session
 * timer, which fires into sessionTimerExpired.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Authorization;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.Event;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.MaxForwards;
import com.oblezo.sip.stack.message.MinSE;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.ProxyAuthorization;
import com.oblezo.sip.stack.message.Require;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.SessionExpires;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.SubscriptionState;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.auth.ClientAuthenticationCallbacks;
import com.oblezo.sip.stack.message.auth.DigestChallenge;
import com.oblezo.sip.stack.message.auth.DigestCredential;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.transaction.ClientInviteTransaction;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ClientTransactionCallbacks;
import com.oblezo.sip.stack.transaction.ServerInviteTransaction;
import com.oblezo.sip.stack.transaction.ServerInviteTransactionCallbacks;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.MVRunnableTimerJob;
import com.oblezo.sip.stack.util.PrackUtil;
import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.sip.stack.util.SipTimer;
import com.oblezo.sip.stack.util.SipUtil;

import java.util.Random;

/**
 * INVITE dialog (RFC 3261 12-15): the initial INVITE transaction as client or server, ACK of the
 * 2xx, re-INVITE and UPDATE in both directions, BYE, CANCEL of the unanswered INVITE, PRACK
 * (RFC 3262, with PrackUtil), REFER with its NOTIFYs (RFC 3515), session timers (RFC 4028) and
 * the repetition of requests answered 401/407 with the credentials of the
 * ClientAuthenticationCallbacks.
 * States: CREATED (client not started), OPENING (INVITE sent or received), EARLY (provisional
 * response with To tag), OPEN, MODIFYING (re-INVITE or UPDATE running), TERMINATED.
 */
public class Dialog extends AbstractDialog
{
	private static final String TAG = "Dialog";
	/**
	 * Shared by tag and CSeq generation across all dialogs.
	 */
	private static final Random random = new Random();

	/* defaults for new dialogs */
	static boolean defaultAllowUpdate;
	/**
	 * These defaults are static and read by each dialog when it uses them, so changing one also
	 * affects dialogs already running.
	 */
	static boolean defaultSupportedSessionTimer = SipConfiguration.getStSupported();
	static boolean defaultSupported100Rel;
	static boolean defaultClientUseRefresherUAC = SipConfiguration.getStClientUseRefresherUAC();
	static boolean defaultClientUseMinSE = SipConfiguration.getStClientForceUseMinSE();
	static boolean defaultServerPreferRefresherUAS = SipConfiguration.getStServerPreferRefresherUAS();
	static int defaultPreferredSessionExpires = SipConfiguration.getStSE();
	static int defaultSupportedMinSE = SipConfiguration.getStMinSE();

	/** Set while an INVITE received before its dialog was ready is processed later (DelayedInviteJob) */
	boolean delayedInvite;

	/**
	 * openAsClient and openAsServer record which side started the dialog and choose the branch
	 * taken in close, incomingAck and ackTimeout.
	 */
	boolean openAsClient;
	boolean openAsServer;
	/**
	 * Set by close, by a received CANCEL and by ackTimeout; a 2xx that arrives after it is
	 * acknowledged and then ended with BYE.
	 */
	boolean closeCalled;
	/**
	 * Read by terminate: false, set by close(false), ends the dialog without the terminated
	 * callback.
	 */
	boolean callTerminatedOnClose = true;
	/**
	 * Used by close only while an incoming INVITE is unanswered.
	 */
	int closeStatusCode = 603;
	/** Reason of the end by a non-2xx final response sent (CANCELED after a CANCEL) */
	DialogSubstate sendNonOkReason = DialogSubstate.SEND_NON_OK;
	SipRequest userDefinedBYE;

	String callId;
	String localTag;
	String remoteTag;
	NameAddress localNA;
	NameAddress remoteNA;
	SipURL remoteTarget;
	/**
	 * Taken from the Record-Route of the INVITE (server) or of the response (client), and passed
	 * to addRouteToRequest for each request.
	 */
	Route[] routeSet;
	Contact localTarget;
	/**
	 * Starts at a random value from 1 to 10000; nextLocalCSeq increments before use, so the first
	 * request gets at least 2. fillClientDialog replaces it with the INVITE's number.
	 */
	long localCSeq = 1 + random.nextInt(10000);
	/**
	 * -1 in a client dialog until the first peer request; afterwards the highest accepted remote
	 * CSeq, and lower numbers get 500.
	 */
	long remoteCSeq = -1;

	SipRequest initialRequest;
	TransportInfo initialTI;
	TransportInfo outboundProxyTI;
	/**
	 * The INVITE transaction currently in charge. It is replaced when the INVITE is resent with
	 * credentials, and responses from any other transaction are dropped.
	 */
	Transaction initialTransaction;

	/* ACK of the 2xx (repeated for 2xx retransmissions) */
	SipRequest lastAck;
	/**
	 * With lastAck, the target for repeating the initial ACK; also the fallback target for
	 * lastReinviteAck.
	 */
	TransportInfo lastAckTI;

	/* re-INVITE / UPDATE */
	ClientInviteTransaction reinviteClientTransaction;
	/**
	 * 2xx of the re-INVITE this side sent, kept so sendReinviteACK knows the CSeq and a repeated
	 * 2xx can be recognized.
	 */
	SipResponse reinviteOk;
	ServerInviteTransaction reinviteServerTransaction;
	ServerTransaction updateServerTransaction;
	ClientTransaction updateClientTransaction;
	SipRequest lastReinviteAck;
	/**
	 * Last body sent in an INVITE, a 2xx or a re-INVITE; the session refresh re-INVITE sends it
	 * again.
	 */
	byte[] lastLocalBody;
	String lastLocalBodyType;

	/**
	 * Created by PrackUtil.createServerUnackPR and exposed only through the getter and setter
	 * below.
	 */
	Object reliablePRData;
	boolean updateAuthentication;

	/* session timer */
	MVRunnableTimerJob sessionTimerJob;
	/** Negotiated session interval (s), 0 without session timer */
	long sessionExpires;

	/**
	 * transient, so callbacks are not part of a serialized dialog.
	 */
	transient ClientDialogCallbacks clientDialogCallbacks;
	transient ServerDialogCallbacks serverDialogCallbacks;
	transient OpenDialogCallbacks openDialogCallbacks;
	transient ClientReferCallbacks clientReferCallbacks;
	transient ServerReferCallbacks serverReferCallbacks;
	transient ServerDialogPRACKCallbacks serverDialogPRACKCallbacks;
	transient ClientAuthenticationCallbacks clientAuthenticationCallbacks;

	// ---------------------------------------------------------------- defaults

	public static boolean getDefaultAllowUpdate() { return defaultAllowUpdate; }
	public static void setDefaultAllowUpdate(boolean set) { defaultAllowUpdate = set; }
	public static boolean getDefaultSupportedSessionTimer() { return defaultSupportedSessionTimer; }
	public static void setDefaultSupportedSessionTimer(boolean set) { defaultSupportedSessionTimer = set; }
	public static boolean getDefaultSupported100Rel() { return defaultSupported100Rel; }
	public static void setDefaultSupported100Rel(boolean set) { defaultSupported100Rel = set; }
	public static boolean getDefaultClientUseRefresherUAC() { return defaultClientUseRefresherUAC; }
	public static void setDefaultClientUseRefresherUAC(boolean set) { defaultClientUseRefresherUAC = set; }
	public static boolean getDefaultClientUseMinSE() { return defaultClientUseMinSE; }
	public static void setDefaultClientUseMinSE(boolean set) { defaultClientUseMinSE = set; }
	public static boolean getDefaultServerPreferRefresherUAS() { return defaultServerPreferRefresherUAS; }
	public static void setDefaultServerPreferRefresherUAS(boolean set) { defaultServerPreferRefresherUAS = set; }
	public static int getDefaultPreferredSessionExpires() { return defaultPreferredSessionExpires; }
	public static void setDefaultPreferredSessionExpires(int sec) { defaultPreferredSessionExpires = sec; }
	public static int getDefaultSupportedMinSE() { return defaultSupportedMinSE; }
	public static void setDefaultSupportedMinSE(int sec) { defaultSupportedMinSE = sec; }

	// ---------------------------------------------------------------- creation

	Dialog()
	{
	}

	/** Empty client dialog, filled later by fillClientDialog */
	public static Dialog createDialog()
	{
		return new Dialog();
	}

	/**
	 * Client dialog for the INVITE (with From tag, To, Call-ID, CSeq), sent to <code>ti</code> by
	 * startClientDialog.
	 * @param early the dialog starts in state EARLY
	 */
	public static Dialog createClientDialog(SipRequest invite, TransportInfo ti, OpenDialogCallbacks openCallbacks,
			ClientDialogCallbacks callbacks, boolean early) throws SipException
	{
		Dialog dialog = new Dialog();
		dialog.fillClientDialog(invite, ti, openCallbacks, callbacks, early);
		return dialog;
	}

	public void fillClientDialog(SipRequest invite, TransportInfo ti, OpenDialogCallbacks openCallbacks,
			ClientDialogCallbacks callbacks, boolean early) throws SipException
	{
		// Unlocked first, since the From tag and the Contact may be written below.
		invite.unlock();
		From from = invite.getFrom();
		if (!from.hasTag())
		{
			// The tag goes on a clone, so the From object passed in is left unchanged.
			from = (From) from.clone();
			from.setTag(generateTag());
			invite.setFrom(from);
		}
		initialRequest = invite;
		initialTI = ti;
		// Taken from the first hop; getRequestTI uses it to choose the transport for all later
		// requests.
		ipv6 = ti.isIPv6();
		callId = invite.getCallId();
		localTag = from.getTag();
		localNA = from.getNameAddress();
		remoteNA = invite.getTo().getNameAddress();
		remoteTarget = invite.getRequestURL();
		localCSeq = invite.getCSeq().getSequenceNumber();
		openAsClient = true;
		if (openCallbacks != null)
			openDialogCallbacks = openCallbacks;
		clientDialogCallbacks = callbacks;
		// Keyed with a null remote tag, so responses are found through the fallback lookup of
		// SipUserAgent until a tag arrives.
		dialogId = new DialogId(callId, localTag, null, false);
		DialogManager.addDialog(this, dialogId);
		if (early)
			setState(DialogState.EARLY, DialogSubstate.INIT);
		// The Contact is localTarget if set, otherwise a contact built for ti from the local user
		// name.
		if (!invite.hasContact())
			invite.setContact(getLocalContact(initialTI));
		// The transaction is only created here; startClientDialog starts its transmission.
		initialTransaction = ClientTransaction.create(invite, initialTI, new InviteCallbacks(), false, this);
	}

	/**
	 * Sends the INVITE of a client dialog.
	 */
	public void startClientDialog() throws SipException
	{
		SipRequest invite = initialRequest;
		invite.unlock();
		if (!invite.hasContact())
			invite.setContact(getLocalContact(initialTI));
		// Session-Expires is added only if the application has not set one. The two SessionExpires
		// forms follow defaultClientUseRefresherUAC, and Min-SE is added only together with it.
		if (defaultSupportedSessionTimer && defaultPreferredSessionExpires > 0 && !invite.hasSessionExpires())
		{
			invite.setHeader(defaultClientUseRefresherUAC ? new SessionExpires(defaultPreferredSessionExpires, false)
					: new SessionExpires(defaultPreferredSessionExpires));
			if (defaultClientUseMinSE)
				invite.setHeader(new MinSE(defaultSupportedMinSE));
		}
		if (invite.hasBody())
		{
			// Saved so that a session refresh re-INVITE can send the same offer again.
			lastLocalBody = invite.getBodyAsBytes();
			lastLocalBodyType = invite.getContentType() != null ? invite.getContentType().getMediaType() : null;
		}
		ClientInviteTransaction cit = (ClientInviteTransaction) initialTransaction;
		if (cit == null)
		{
			cit = (ClientInviteTransaction) ClientTransaction.create(invite, initialTI, new InviteCallbacks(), false, this);
			initialTransaction = cit;
		}
		// An early dialog stays EARLY; only a CREATED one moves to OPENING.
		if (state == DialogState.CREATED)
			setState(DialogState.OPENING, DialogSubstate.INIT);
		cit.startInitialRequestTransmission();
	}

	/**
	 * Server dialog of an incoming INVITE; the dialog answers the CANCEL of the INVITE.
	 */
	public static Dialog createServerDialog(ServerInviteTransaction sit, ServerDialogCallbacks callbacks,
			OpenDialogCallbacks openCallbacks) throws SipException
	{
		Dialog dialog = new Dialog();
		SipRequest invite = sit.getInitialRequest();
		dialog.initialRequest = invite;
		dialog.initialTransaction = sit;
		dialog.initialTI = sit.getInitialRequestTI();
		dialog.ipv6 = dialog.initialTI.isIPv6();
		dialog.callId = invite.getCallId();
		// For an incoming INVITE the From side is remote and the To side local; localTag may still
		// be null here, and sendResponse then sets it.
		dialog.remoteTag = invite.getFrom().getTag();
		dialog.localTag = invite.getTo().getTag();
		dialog.remoteNA = invite.getFrom().getNameAddress();
		dialog.localNA = invite.getTo().getNameAddress();
		dialog.remoteTarget = SipUtil.getRemoteTarget(invite);
		dialog.routeSet = SipUtil.getRouteSet(invite);
		// Seeds remoteCSeq, so later requests with a lower number are refused.
		dialog.remoteCSeq = invite.getCSeq().getSequenceNumber();
		dialog.openAsServer = true;
		dialog.serverDialogCallbacks = callbacks;
		dialog.openDialogCallbacks = openCallbacks;
		dialog.reliablePRData = PrackUtil.createServerUnackPR();
		dialog.dialogId = new DialogId(dialog.callId, dialog.localTag, dialog.remoteTag, true);
		DialogManager.addDialog(dialog, dialog.dialogId);
		// From now on the transaction's CANCEL and transport errors reach this dialog.
		sit.setCallbacks(dialog.new InviteServerCallbacks(sit));
		final Dialog d = dialog;
		// Calls ackTimeout when the transaction reports that no ACK came.
		sit.setAckTimeoutListener(new Runnable()
		{
			public void run()
			{
				d.ackTimeout();
			}
		});
		dialog.setState(DialogState.OPENING, DialogSubstate.INIT);
		return dialog;
	}

	// ---------------------------------------------------------------- settings

	public void setOutboundProxy(TransportInfo ti)
	{
		outboundProxyTI = ti;
	}

	public void setLocalTarget(Contact contact)
	{
		localTarget = contact;
	}

	public void setOpenDialogCallbacks(OpenDialogCallbacks c) { openDialogCallbacks = c; }
	public void setClientDialogCallbacks(ClientDialogCallbacks c) { clientDialogCallbacks = c; }
	public void setServerDialogCallbacks(ServerDialogCallbacks c) { serverDialogCallbacks = c; }
	public void setClientReferCallbacks(ClientReferCallbacks c) { clientReferCallbacks = c; }
	public void setServerReferCallbacks(ServerReferCallbacks c) { serverReferCallbacks = c; }
	public void setServerDialogPRACKCallbacks(ServerDialogPRACKCallbacks c) { serverDialogPRACKCallbacks = c; }
	public ServerDialogPRACKCallbacks getServerDialogPRACKCallbacks() { return serverDialogPRACKCallbacks; }
	public void setClientAuthenticationCallbacks(ClientAuthenticationCallbacks c) { clientAuthenticationCallbacks = c; }

	public Transaction getInitialTransaction()
	{
		return initialTransaction;
	}

	/** The running (client or server) re-INVITE transaction, or null */
	public Transaction getReinviteTransaction()
	{
		return reinviteClientTransaction != null ? reinviteClientTransaction : reinviteServerTransaction;
	}

	/** The received re-INVITE (true) or UPDATE (false) being answered, or null */
	public SipRequest getReinviteOrUpdateRequest(boolean isReinvite)
	{
		Transaction t = isReinvite ? reinviteServerTransaction : updateServerTransaction;
		return t != null ? t.getInitialRequest() : null;
	}

	public NameAddress getRemoteNA()
	{
		return remoteNA;
	}

	public boolean getSupported100Rel()
	{
		// Returns the class-wide default; there is no per-dialog value.
		return defaultSupported100Rel;
	}

	public Object getReliablePRData()
	{
		return reliablePRData;
	}

	public void setReliablePRData(Object data)
	{
		reliablePRData = data;
	}

	public boolean isOpenAsClient()
	{
		return openAsClient;
	}

	public boolean isOpenAsServer()
	{
		return openAsServer;
	}

	public boolean isCloseCalled()
	{
		return closeCalled;
	}

	/** Status code of the final response sent when an unanswered incoming INVITE is closed */
	public void setCloseStatusCode(int code)
	{
		// A close after the dialog has opened sends BYE, and this code is not used.
		closeStatusCode = code;
	}

	/** Request whose headers and body are used for the BYE sent by close */
	public void setUserDefinedBYE(SipRequest bye)
	{
		userDefinedBYE = bye;
	}

	/** Lets requests of this dialog answered 401/407 (UPDATE, PRACK) be sent again with credentials */
	public void enableUpdateAuthentication()
	{
		updateAuthentication = true;
	}

	// ---------------------------------------------------------------- requests in the dialog

	static String generateTag()
	{
		// The mask keeps 48 random bits, so the tag has at most 12 hex digits, and fewer when the
		// leading digits are zero.
		return Long.toHexString(random.nextLong() & 0xffffffffffffL);
	}

	/**
	 * Synchronized so that two threads cannot get the same number.
	 */
	synchronized long nextLocalCSeq()
	{
		return ++localCSeq;
	}

	Contact getLocalContact(TransportInfo ti) throws SipException
	{
		if (localTarget != null)
			return localTarget;
		// The user part of the local address, if it has one, goes into the built contact.
		String user = localNA != null && localNA.getAddress().hasUserName() ? localNA.getAddress().getUserName() : null;
		return TransportManager.getLocalContact(ti, user);
	}

	TransportInfo getRequestTI(SipURL sendTo) throws SipException
	{
		// A clone of the outbound proxy, so each request gets its own TransportInfo; without a
		// proxy the transport is chosen from the destination URL and the dialog's IP version.
		if (outboundProxyTI != null)
			return (TransportInfo) outboundProxyTI.clone();
		return TransportManager.getTI(ipv6, sendTo);
	}

	/**
	 * Fills Call-ID, From, To, CSeq (next local number unless set), Request-URI and Route of a
	 * request of this dialog, and Contact for target refresh requests.
	 * @return the TransportInfo to send the request to
	 */
	public TransportInfo fillClientTransactionRequest(SipRequest request) throws SipException
	{
		request.unlock();
		request.setCallId(callId);
		// From and To are rebuilt from the dialog on every call, so any values the caller set are
		// replaced.
		From from = new From(localNA);
		from.setTag(localTag);
		request.setFrom(from);
		To to = new To(remoteNA);
		// Before its first tagged response, a client dialog has no remote tag, and To goes out
		// without one.
		if (remoteTag != null)
			to.setTag(remoteTag);
		request.setTo(to);
		// A preset CSeq is kept: sendAck presets the INVITE's number, and rebuilt requests carry
		// their own.
		if (request.getCSeq() == null)
			request.setCSeq(new CSeq(nextLocalCSeq(), request.getMethod()));
		// Request-URI and Route come from remoteTarget and routeSet; the returned URL is the first
		// destination and selects the transport.
		SipURL sendTo = SipUtil.addRouteToRequest(request, remoteTarget, routeSet);
		TransportInfo ti = getRequestTI(sendTo);
		String m = request.getMethod();
		if (!request.hasContact() && (m.equals("INVITE") || m.equals("UPDATE") || m.equals("REFER") || m.equals("NOTIFY")))
			request.setContact(getLocalContact(ti));
		return ti;
	}

	/**
	 * Sends a request in this dialog through a new client transaction.
	 */
	public ClientTransaction createClientTransaction(SipRequest request, ClientTransactionCallbacks callbacks,
			Object userData) throws SipException
	{
		TransportInfo ti = fillClientTransactionRequest(request);
		// Only after enableUpdateAuthentication is a 401/407 retried with credentials; otherwise
		// the challenge reaches the callbacks unchanged.
		ClientTransaction ct = ClientTransaction.create(request, ti,
				updateAuthentication ? new AuthRetryCallbacks(callbacks) : callbacks, false, userData);
		// Started at once, unlike createReferClientTransaction, which can defer the start.
		ct.startInitialRequestTransmission();
		return ct;
	}

	/**
	 * Sends a REFER in this dialog; its responses go to the ClientReferCallbacks.
	 */
	public ClientTransaction createReferClientTransaction(SipRequest refer, boolean start) throws SipException
	{
		TransportInfo ti = fillClientTransactionRequest(refer);
		// REFER always gets the credential retry, and its final responses reach
		// ClientReferCallbacks through ReferCallbacks.
		ClientTransaction ct = ClientTransaction.create(refer, ti, new AuthRetryCallbacks(new ReferCallbacks()), false, this);
		if (start)
			ct.startInitialRequestTransmission();
		return ct;
	}

	/**
	 * Copy of the request with a new CSeq (<code>cseq</code>, or the next local number if 0),
	 * without Via, and with the credentials for the challenge of the 401/407 response.
	 * @return null if ClientAuthenticationCallbacks have no credentials for the realm
	 */
	public SipRequest rebuildRequestWithAuthentication(SipRequest request, int cseq, SipResponse response)
			throws SipException
	{
		// Null when the response carries no digest challenge or no ClientAuthenticationCallbacks
		// are set, so the caller treats the 401/407 as a plain failure.
		DigestChallenge challenge = SipUtil.getDigestChallenge(response);
		ClientAuthenticationCallbacks cac = clientAuthenticationCallbacks;
		if (challenge == null || cac == null)
			return null;
		// This also ends the retry loop: a request that already carried credentials for this
		// challenge gets no further copy.
		if (SipUtil.doesRequestAlreadyContainsAuthorization(request, response))
			return null; // credentials already refused
		SecurityTriad triad = cac.getSecurityTriad(challenge.getRealm());
		if (triad == null)
			return null;
		// Works on a clone, so the original request stays as it was sent in its transaction.
		SipRequest r = (SipRequest) request.clone();
		r.unlock();
		// No Via of the first attempt is carried over into the copy.
		r.removeVias();
		// The retry needs a new CSeq: with cseq 0 and localCSeq 5, the copy gets 6.
		r.setCSeq(new CSeq(cseq != 0 ? cseq : nextLocalCSeq(), request.getMethod()));
		DigestCredential credential = new DigestCredential(r, challenge, triad.getUserId(), triad.getPassword());
		// A 401 comes from the server and gets Authorization; a 407 comes from a proxy and gets
		// Proxy-Authorization.
		if (response.getStatusCode() == 401)
			r.addHeader(new Authorization(credential), true);
		else
			r.addHeader(new ProxyAuthorization(credential), true);
		return r;
	}

	// ---------------------------------------------------------------- server responses

	/**
	 * Sends a response to the initial INVITE (server dialog): the local tag is put into To, a 2xx
	 * gets the Contact, Record-Route and the session timer; provisional with tag -> EARLY,
	 * 2xx -> OPEN (the ACK is reported by ServerDialogCallbacks.ack), other final -> TERMINATED.
	 */
	public void sendResponse(SipResponse response) throws SipException
	{
		// For server dialogs only: on a client dialog this cast fails with ClassCastException.
		ServerInviteTransaction sit = (ServerInviteTransaction) initialTransaction;
		int code = response.getStatusCode();
		response.unlock();
		To to = response.getTo();
		// The To tag sets the local tag: a tag the application put in is adopted, otherwise one is
		// generated for any code above 100, while a 100 Trying keeps To untagged.
		if (to.hasTag())
		{
			if (localTag == null)
				setLocalTag(to.getTag());
		}
		else if (code > 100)
		{
			if (localTag == null)
				setLocalTag(generateTag());
			// A tagged clone replaces To, so the original To object is not modified.
			to = (To) to.clone();
			to.setTag(localTag);
			response.setTo(to);
		}
		if (code >= 200 && code < 300)
		{
			// A 2xx is completed with Contact, Record-Route and Session-Expires before it is sent,
			// and its body becomes lastLocalBody for refreshes.
			if (!response.hasContact())
				response.setContact(getLocalContact(sit.getInitialRequestTI()));
			// The INVITE's Record-Route is echoed so that the caller learns the route set.
			if (initialRequest.getRecordRoutes().length > 0)
				response.setRecordRoutes(initialRequest.getRecordRoutes());
			addSessionTimer(response, initialRequest);
			if (response.hasBody())
			{
				lastLocalBody = response.getBodyAsBytes();
				lastLocalBodyType = response.getContentType() != null ? response.getContentType().getMediaType() : null;
			}
		}
		if (code >= 200 && code < 300)
			setState(DialogState.OPEN, DialogSubstate.INIT); // before the 2xx leaves: a re-INVITE may follow at once
		// A 1xx that requires 100rel and has no RSeq yet goes to PrackUtil; every other response
		// goes straight to the transaction.
		if (code > 100 && code < 200 && response.getRSeq() == null && Require.hasOption(response.getRequires(), "100rel"))
			PrackUtil.sendReliablePR(this, response); // retransmitted until its PRACK (RFC 3262)
		else
			sit.sendResponse(response);
		// After sending: a 1xx moves only OPENING to EARLY, a 2xx arms the session timer as UAS,
		// and a 3xx-6xx ends the dialog with sendNonOkReason, which is CANCELED when the response
		// answers a CANCEL.
		if (code > 100 && code < 200)
		{
			if (state == DialogState.OPENING)
				setState(DialogState.EARLY, DialogSubstate.INIT);
		}
		else if (code >= 200 && code < 300)
		{
			startSessionTimer(response, false);
		}
		else if (code >= 300)
			terminate(sendNonOkReason, response, null);
	}

	private void setLocalTag(String tag)
	{
		localTag = tag;
		// The DialogId is rebuilt with the new tag, so in-dialog requests, which carry that tag in
		// To, find the dialog.
		dialogId = new DialogId(callId, localTag, remoteTag, true);
		DialogManager.addDialogEnsureSingleEntry(this, dialogId);
	}

	// ---------------------------------------------------------------- ACK

	/**
	 * Sends the ACK of the 2xx of the initial INVITE (client dialog).
	 */
	public void sendACK(byte[] body, String contentType) throws SipException
	{
		// Uses the CSeq of the current initial transaction, so after an INVITE resent with
		// credentials the ACK carries the new number.
		long cseq = initialTransaction.getInitialRequest().getCSeq().getSequenceNumber();
		sendAck(cseq, body, contentType, false);
	}

	/**
	 * Sends the ACK of the 2xx of the re-INVITE sent.
	 */
	public void sendReinviteACK(byte[] body, String contentType) throws SipException
	{
		SipResponse ok = reinviteOk;
		// Fails unless a 2xx to this side's re-INVITE has arrived; reinviteOk is reset whenever a
		// new re-INVITE starts.
		if (ok == null)
			throw new SipException("no 2xx of re-INVITE to acknowledge");
		sendAck(ok.getCSeq().getSequenceNumber(), body, contentType, true);
	}

	private void sendAck(long cseq, byte[] body, String contentType, boolean reinvite) throws SipException
	{
		SipRequest ack = new SipRequest();
		ack.setMethod("ACK");
		ack.setCSeq(new CSeq(cseq, "ACK"));
		// CSeq is set first, so fillClientTransactionRequest keeps the INVITE's number instead of
		// taking a new one.
		TransportInfo ti = fillClientTransactionRequest(ack);
		// The ACK of a 2xx goes straight to the transport with its own Via and Max-Forwards, not
		// through a client transaction.
		ack.setVia(TransportManager.getLocalVia(ti));
		ack.setMaxForwards(new MaxForwards(Transaction.getDefaultMaxForwards()));
		// With no body, Content-Length: 0 is added only when the always-content-length setting is
		// on.
		if (body != null)
			ack.setBody(body, contentType);
		else if (Transaction.getUseAlwaisContentLength())
			ack.setContentLength(0);
		// Stored so that a retransmitted 2xx is answered by sending the same ACK again, in
		// incomingMessage or in inviteResponse.
		if (reinvite)
			lastReinviteAck = ack;
		else
		{
			lastAck = ack;
			lastAckTI = ti;
		}
		TransportManager.sendMessage(ack, ti, TransportManager.CREATE);
	}

	// ---------------------------------------------------------------- re-INVITE and UPDATE

	/**
	 * Sends a re-INVITE with the body; its responses go to the OpenDialogCallbacks
	 * (reinviteProvisionalResponse, reinviteOkResponse -> sendReinviteACK, reinviteFail).
	 * @param start send at once, otherwise through startInitialRequestTransmission
	 */
	public ClientInviteTransaction sendReinviteRequest(byte[] body, String contentType, boolean start)
			throws SipException
	{
		synchronized (this)
		{
			// The check and the switch to MODIFYING share one lock, so of two concurrent callers
			// only one starts a re-INVITE and the other gets SipException.
			if (state != DialogState.OPEN)
				throw new SipException("re-INVITE not possible in state " + state);
			setState(DialogState.MODIFYING, DialogSubstate.INIT);
		}
		SipRequest reinvite = new SipRequest();
		reinvite.setMethod("INVITE");
		TransportInfo ti = fillClientTransactionRequest(reinvite);
		if (body != null)
		{
			reinvite.setBody(body, contentType);
			lastLocalBody = body;
			lastLocalBodyType = contentType;
		}
		// The refresh carries the negotiated interval, for example 1800 when sessionExpires is
		// 1800.
		if (sessionExpires > 0)
		{
			reinvite.setHeader(new SessionExpires(sessionExpires, false)); // the sender of the refresh stays refresher
		}
		// Cleared so that a 2xx of an earlier re-INVITE cannot be taken for this one's.
		reinviteOk = null;
		ClientInviteTransaction cit = (ClientInviteTransaction) ClientTransaction.create(reinvite, ti,
				new ReinviteCallbacks(), false, this);
		// Set before any transmission, so ReinviteCallbacks accepts responses only from this
		// transaction.
		reinviteClientTransaction = cit;
		if (start)
			cit.startInitialRequestTransmission();
		return cit;
	}

	/**
	 * Answers the received re-INVITE; a final response ends the modification.
	 */
	public void sendReinviteResponse(SipResponse response) throws SipException
	{
		ServerInviteTransaction sit = reinviteServerTransaction;
		if (sit == null)
			throw new SipException("no re-INVITE to answer");
		int code = response.getStatusCode();
		// A 2xx to the re-INVITE carries a Contact, by default the local contact for the
		// re-INVITE's transport.
		if (code >= 200 && code < 300 && !response.hasContact())
		{
			response.unlock();
			response.setContact(getLocalContact(sit.getInitialRequestTI()));
		}
		if (code >= 200 && response.hasBody())
		{
			lastLocalBody = response.getBodyAsBytes();
			lastLocalBodyType = response.getContentType() != null ? response.getContentType().getMediaType() : null;
		}
		if (code >= 200 && code < 300)
		{
			response.unlock();
			addSessionTimer(response, sit.getInitialRequest());
		}
		// OPEN before the final response leaves: the peer may send its next re-INVITE at once
		if (code >= 200)
		{
			// A 3xx-6xx frees the slot at once. After a 2xx, reinviteServerTransaction stays set
			// until incomingAck receives the ACK or a new re-INVITE stands in for it.
			if (code >= 300)
				reinviteServerTransaction = null;
			if (state == DialogState.MODIFYING)
				setState(DialogState.OPEN, DialogSubstate.INIT);
		}
		sit.sendResponse(response);
		// A 2xx to a re-INVITE re-arms the session timer from its Session-Expires.
		if (code >= 200 && code < 300)
			startSessionTimer(response, false);
	}

	/**
	 * Answers the received UPDATE.
	 */
	public void sendUpdateResponse(SipResponse response) throws SipException
	{
		ServerTransaction st = updateServerTransaction;
		if (st == null)
			throw new SipException("no UPDATE to answer");
		// A final response frees the slot; a provisional one keeps it so the final response can
		// follow.
		if (response.getStatusCode() >= 200)
			updateServerTransaction = null;
		st.sendResponse(response);
	}

	// ---------------------------------------------------------------- REFER / NOTIFY

	/**
	 * Sends a NOTIFY of the REFER subscription (Event: refer, body message/sipfrag).
	 * @param callbacks responses of the NOTIFY, or null
	 * @param subscriptionState e.g. "active" or "terminated;reason=noresource"
	 * @param sipfrag status line of the referred call
	 */
	public ClientTransaction sendNotify(ClientTransactionCallbacks callbacks, String subscriptionState, String sipfrag)
			throws SipException
	{
		SipRequest notify = new SipRequest();
		notify.setMethod("NOTIFY");
		// The subscription state and the sipfrag line (for example SIP/2.0 200 OK) are taken as
		// given.
		notify.setEvent(new Event("refer"));
		notify.setSubscriptionState(new SubscriptionState(subscriptionState));
		if (sipfrag != null)
			notify.setBody(sipfrag, "message/sipfrag;version=2.0");
		TransportInfo ti = fillClientTransactionRequest(notify);
		// Without callbacks, NotifyCallbacks reports a failed NOTIFY to ServerReferCallbacks as
		// the end of the refer subscription.
		ClientTransaction ct = ClientTransaction.create(notify, ti,
				new AuthRetryCallbacks(callbacks != null ? callbacks : new NotifyCallbacks()), false, this);
		ct.startInitialRequestTransmission();
		return ct;
	}

	// ---------------------------------------------------------------- close

	/**
	 * Ends the dialog: BYE when open, CANCEL while the own INVITE is unanswered, the close status
	 * code (default 603) to an unanswered incoming INVITE.
	 * @param callTerminated the OpenDialogCallbacks get terminated
	 */
	public void close(boolean callTerminated)
	{
		DialogState st;
		synchronized (this)
		{
			// Runs once: a second close, or a close on a TERMINATED dialog, returns at once.
			if (closeCalled || state == DialogState.TERMINATED)
				return;
			closeCalled = true;
			callTerminatedOnClose = callTerminated;
			st = state;
		}
		try
		{
			// Three cases: this side's unanswered INVITE gets a CANCEL, an unanswered incoming
			// INVITE gets closeStatusCode, and any other state sends BYE.
			if (openAsClient && (st == DialogState.CREATED || st == DialogState.OPENING || st == DialogState.EARLY))
			{
				if (initialTransaction == null)
					terminate(DialogSubstate.CANCELED, null, null);
				else
					((ClientInviteTransaction) initialTransaction).sendCancel(); // terminated by the 487
			}
			else if (openAsServer && (st == DialogState.OPENING || st == DialogState.EARLY))
			{
				SipResponse response = SipUtil.createResponse(initialRequest, closeStatusCode, null, null);
				sendResponse(response);
			}
			else
				sendBye();
		}
		catch (Throwable e)
		{
			Log.e(TAG, "close error " + this, e);
			// Any failure still ends the dialog, as though the BYE had been sent.
			terminate(DialogSubstate.SEND_BYE, null, null);
		}
	}

	private void sendBye() throws SipException
	{
		SipRequest bye;
		if (userDefinedBYE != null)
		{
			// A user-defined BYE supplies headers and body; the clone is changed, not the
			// template, so the template can be reused.
			bye = (SipRequest) userDefinedBYE.clone();
			bye.unlock();
			bye.setMethod("BYE");
		}
		else
		{
			bye = new SipRequest();
			bye.setMethod("BYE");
		}
		TransportInfo ti = fillClientTransactionRequest(bye);
		ClientTransaction ct = ClientTransaction.create(bye, ti, new AuthRetryCallbacks(new NotifyCallbacks()), false, this);
		// The dialog is terminated before the BYE is transmitted, so it is already out of
		// DialogManager when a crossing request arrives. The BYE's response reaches only
		// NotifyCallbacks, which ignores anything but NOTIFY.
		terminate(DialogSubstate.SEND_BYE, bye, ti);
		ct.startInitialRequestTransmission();
	}

	/** Moves to TERMINATED (once), removes the dialog, tells the OpenDialogCallbacks */
	void terminate(DialogSubstate reason, SipMessage msg, TransportInfo ti)
	{
		synchronized (this)
		{
			// The state is checked and set under the lock, so only the first caller goes on; later
			// calls return without touching DialogManager.
			if (state == DialogState.TERMINATED)
				return;
			setState(DialogState.TERMINATED, reason);
		}
		DialogManager.removeDialog(this);
		OpenDialogCallbacks odc = openDialogCallbacks;
		// Skipped only after close(false); in every other case the terminated callback runs if one
		// is set, and its exceptions are only logged.
		if (odc != null && (!closeCalled || callTerminatedOnClose))
		{
			try
			{
				odc.terminated(this, reason, msg, ti);
			}
			catch (Throwable e)
			{
				Log.e(TAG, "terminated callback error", e);
			}
		}
	}

	@Override
	public void clean()
	{
		stopSessionTimer();
	}

	// ---------------------------------------------------------------- session timer

	private void addSessionTimer(SipResponse ok, SipRequest request) throws SipException
	{
		// Adds nothing when timers are off, when the request had no Session-Expires, or when the
		// 2xx already has one. Otherwise the request's interval is echoed, with the request's
		// refresher or, if it named none, defaultServerPreferRefresherUAS.
		if (!defaultSupportedSessionTimer || !request.hasSessionExpires() || ok.getHeader("Session-Expires", true) != null)
			return;
		SessionExpires se = request.getSessionExpires();
		ok.setHeader(new SessionExpires(se.getSessionExpires(),
				se.hasRefresher() ? se.isRefresherUAS() : defaultServerPreferRefresherUAS));
	}

	/**
	 * With Session-Expires in the 2xx: the refresher sends a re-INVITE (last local body) at half
	 * the interval, the other side sends BYE when the interval runs out without refresh.
	 */
	void startSessionTimer(SipResponse ok, boolean asClient)
	{
		// Any running timer is removed first, so each 2xx restarts the timing and at most one job
		// exists.
		stopSessionTimer();
		if (!defaultSupportedSessionTimer)
			return;
		SipHeaderAccess h = new SipHeaderAccess(ok);
		final SessionExpires se = h.sessionExpires();
		if (se == null || se.getSessionExpires() <= 0)
			return;
		sessionExpires = se.getSessionExpires();
		long interval = sessionExpires * 1000L;
		// A missing refresher parameter counts as uac, so the client side refreshes.
		boolean refresherUAS = se.hasRefresher() ? se.isRefresherUAS() : false;
		final boolean weRefresh = asClient ? !refresherUAS : refresherUAS;
		// The refresher fires at half the interval; the other side waits the interval minus a
		// third of it, capped at 32 s. For 1800 s: 900000 ms against 1800000 - 32000 = 1768000 ms;
		// for 90 s: 45000 ms against 90000 - 30000 = 60000 ms.
		long delay = weRefresh ? interval / 2 : interval - Math.min(32000L, interval / 3);
		sessionTimerJob = new MVRunnableTimerJob(new Runnable()
		{
			public void run()
			{
				sessionTimerExpired(weRefresh);
			}
		}, false, true);
		SipTimer.insert(sessionTimerJob, delay);
	}

	void stopSessionTimer()
	{
		MVRunnableTimerJob job = sessionTimerJob;
		if (job != null)
		{
			SipTimer.remove(job);
			sessionTimerJob = null;
		}
	}

	void sessionTimerExpired(boolean refresh)
	{
		// The fired job is forgotten first, so stopSessionTimer will not try to remove it.
		sessionTimerJob = null;
		try
		{
			// A refresh sends lastLocalBody in a new re-INVITE, whose 2xx restarts the timer
			// through ReinviteCallbacks; the side that does not refresh closes with BYE.
			if (refresh && state == DialogState.OPEN)
				sendReinviteRequest(lastLocalBody, lastLocalBodyType, true);
			else if (!refresh && state != DialogState.TERMINATED)
			{
				Log.w(TAG, "session expired " + this);
				close(true);
			}
		}
		catch (Throwable e)
		{
			Log.e(TAG, "session timer error", e);
		}
	}

	/** Session-Expires of a message, also when it came unparsed as plain header */
	private static class SipHeaderAccess
	{
		final SipMessage message;

		SipHeaderAccess(SipMessage message)
		{
			this.message = message;
		}

		SessionExpires sessionExpires()
		{
			// The header may be stored parsed or as a plain SipHeader. A plain one is parsed here,
			// and a malformed value gives null, so no timer starts, after a warning.
			Object h = message.getHeader("Session-Expires", true);
			if (h instanceof SessionExpires)
				return (SessionExpires) h;
			if (h != null)
			{
				try
				{
					return SessionExpires.parse((SipHeader) h);
				}
				catch (SipException e)
				{
					Log.w(TAG, "bad Session-Expires " + h);
				}
			}
			return null;
		}
	}

	// ---------------------------------------------------------------- incoming

	@Override
	public void incomingMessage(SipMessage msg, TransportInfo ti) throws SipException
	{
		if (msg.isResponse())
		{
			// 2xx retransmission after the INVITE transaction ended: repeat the ACK
			SipResponse response = (SipResponse) msg;
			// Only a 2xx to INVITE matters here: one matching lastAck's CSeq gets the initial ACK
			// again, one matching lastReinviteAck gets the re-INVITE ACK, and every other response
			// is dropped.
			if (response.isStatusCode2xx() && "INVITE".equals(response.getCSeq().getMethod()))
			{
				SipRequest ack = lastAck;
				if (ack != null && response.getCSeq().getSequenceNumber() == ack.getCSeq().getSequenceNumber())
					TransportManager.sendMessage(ack, lastAckTI, 0);
				else if (lastReinviteAck != null
						&& response.getCSeq().getSequenceNumber() == lastReinviteAck.getCSeq().getSequenceNumber())
					TransportManager.sendMessage(lastReinviteAck, lastAckTI != null ? lastAckTI : ti, 0);
			}
			return;
		}
		SipRequest request = (SipRequest) msg;
		String method = request.getMethod();
		// ACK is handled before the TERMINATED check, so an ACK that arrives after the end gets no
		// 481.
		if (method.equals("ACK"))
		{
			incomingAck(request, ti);
			return;
		}
		if (state == DialogState.TERMINATED)
		{
			respond(request, ti, 481, "Call/Transaction Does Not Exist");
			return;
		}
		long cseq = request.getCSeq().getSequenceNumber();
		synchronized (this)
		{
			// Order check: with remoteCSeq 7, CSeq 6 gets 500 while 7 or 8 passes; an equal number
			// passes because SipUserAgent has already sent retransmissions to their transactions.
			if (remoteCSeq >= 0 && cseq < remoteCSeq)
			{
				respond(request, ti, 500, "Server Internal Error");
				return;
			}
			remoteCSeq = cseq;
			// In a client dialog that has no tagged response yet, the first peer request supplies
			// the remote tag.
			if (remoteTag == null && request.getFrom().hasTag())
				remoteTag = request.getFrom().getTag();
		}
		if (method.equals("BYE"))
		{
			respond(request, ti, 200, "OK");
			ServerInviteTransaction rsit = reinviteServerTransaction;
			// A BYE that arrives while a received re-INVITE is unanswered first answers that
			// re-INVITE with 487.
			if (rsit != null && rsit.getFinalResponses().length == 0)
				rsit.sendResponse(SipUtil.createResponse(rsit.getInitialRequest(), 487, null, null));
			terminate(DialogSubstate.RECEIVE_BYE, request, ti);
		}
		else if (method.equals("INVITE"))
			incomingReinvite(request, ti);
		else if (method.equals("UPDATE"))
		{
			ServerTransaction st = newServerTransaction(request, ti);
			if (st == null)
				return;
			// Stored so that sendUpdateResponse can answer it; without OpenDialogCallbacks every
			// UPDATE gets 200 OK.
			updateServerTransaction = st;
			updateRemoteTarget(request);
			OpenDialogCallbacks odc = openDialogCallbacks;
			if (odc != null)
				odc.reinviteRequest(this, false, request, ti);
			else
				sendUpdateResponse(SipUtil.createResponse(request, 200, "OK", null));
		}
		else if (method.equals("PRACK"))
		{
			ServerTransaction st = newServerTransaction(request, ti);
			if (st == null)
				return;
			// A PRACK that matches no outstanding reliable provisional response gets 481.
			if (!PrackUtil.removeFromUnack(this, request))
			{
				st.sendResponse(SipUtil.createResponse(request, 481, "Call/Transaction Does Not Exist", null));
				return;
			}
			SipResponse ok = SipUtil.createResponse(request, 200, "OK", null);
			st.sendResponse(ok);
			ServerDialogPRACKCallbacks c = serverDialogPRACKCallbacks;
			// The 200 is sent before the callback, which receives it for reference.
			if (c != null)
				c.incomingPRACK(this, st, ok);
		}
		else if (method.equals("REFER") && serverReferCallbacks != null)
		{
			ServerTransaction st = newServerTransaction(request, ti);
			if (st != null)
				serverReferCallbacks.referIncomingTransaction(this, method, st);
		}
		else if (method.equals("NOTIFY") && clientReferCallbacks != null && request.getEvent(true) != null
				&& request.getEvent(true).getEventType().startsWith("refer"))
		{
			ServerTransaction st = newServerTransaction(request, ti);
			if (st != null)
				clientReferCallbacks.referIncomingNotify(this, request.getEvent(true).getEventType(), st);
		}
		else
		{
			// REFER and NOTIFY also end up here when their callbacks are not set; with no
			// OpenDialogCallbacks the request gets 501.
			OpenDialogCallbacks odc = openDialogCallbacks;
			if (odc != null)
				odc.incomingMessage(this, request, ti);
			else
				respond(request, ti, 501, "Not Implemented");
		}
	}

	private void incomingAck(SipRequest ack, TransportInfo ti)
	{
		long cseq = ack.getCSeq().getSequenceNumber();
		// The CSeq tells which INVITE the ACK belongs to: the initial one (server dialogs only) or
		// the re-INVITE being answered. An ACK that matches neither is dropped silently.
		if (openAsServer && initialRequest.getCSeq().getSequenceNumber() == cseq)
		{
			ServerInviteTransaction sit = (ServerInviteTransaction) initialTransaction;
			if (sit.getAck() != null)
				return; // retransmitted ACK
			sit.ackReceived(ack);
			// The initial ACK goes to the transaction through ackReceived and is then reported
			// once through ServerDialogCallbacks.ack.
			ServerDialogCallbacks c = serverDialogCallbacks;
			if (c != null)
				c.ack(this, ack, ti);
			return;
		}
		ServerInviteTransaction rsit = reinviteServerTransaction;
		if (rsit != null && rsit.getInitialRequest().getCSeq().getSequenceNumber() == cseq)
		{
			if (rsit.getAck() != null)
				return;
			rsit.ackReceived(ack);
			OpenDialogCallbacks odc = openDialogCallbacks;
			if (odc != null)
				odc.reinviteAck(this, ack, ti); // reads the re-INVITE through getReinviteTransaction
			synchronized (this)
			{
				// Cleared only if no newer re-INVITE has taken the slot during the callback.
				if (reinviteServerTransaction == rsit)
					reinviteServerTransaction = null;
			}
		}
	}

	private void incomingReinvite(SipRequest request, TransportInfo ti) throws SipException
	{
		ServerInviteTransaction sit = new ServerInviteTransaction(request, ti, null);
		// If a matching transaction is already stored, the new one is discarded and the request
		// goes no further.
		if (TransactionManager.addTransaction(sit) != null)
		{
			sit.clean();
			return;
		}
		synchronized (this)
		{
			// a re-INVITE answered already is over for the peer, whose ACK may still be on its way
			// (another thread): the new re-INVITE stands for that ACK
			ServerInviteTransaction prev = reinviteServerTransaction;
			if (prev != null && prev.getFinalResponse() != null)
			{
				prev.ackReceived(request);
				prev = null;
			}
			// Glare: 491 when the dialog is not OPEN, when this side's re-INVITE is running, or
			// when a received one is still unanswered.
			if (state != DialogState.OPEN || reinviteClientTransaction != null || prev != null)
			{
				SipResponse r = SipUtil.createResponse(request, 491, "Request Pending", null);
				sit.sendResponse(r);
				return;
			}
			reinviteServerTransaction = sit;
			// MODIFYING is set under the same lock as the check, so a second re-INVITE cannot slip
			// in.
			setState(DialogState.MODIFYING, DialogSubstate.INIT);
		}
		updateRemoteTarget(request);
		// Without OpenDialogCallbacks the offer cannot be handled, so a 488 ends the modification.
		OpenDialogCallbacks odc = openDialogCallbacks;
		if (odc != null)
			odc.reinviteRequest(this, true, request, ti);
		else
			sendReinviteResponse(SipUtil.createResponse(request, 488, "Not Acceptable Here", null));
	}

	private void updateRemoteTarget(SipRequest request)
	{
		// A Contact in the request replaces remoteTarget for all later requests.
		if (request.hasContact())
			remoteTarget = request.getContact(true).getNameAddress().getAddress();
	}

	private ServerTransaction newServerTransaction(SipRequest request, TransportInfo ti) throws SipException
	{
		ServerTransaction st = new ServerTransaction(request, ti, null);
		// Null tells the caller that the request went to an already stored transaction and needs
		// nothing more.
		Transaction existing = TransactionManager.addTransaction(st);
		if (existing != null)
		{
			st.clean();
			existing.incomingMessage(request, ti);
			return null;
		}
		return st;
	}

	private void respond(SipRequest request, TransportInfo ti, int code, String reason) throws SipException
	{
		// Answers through a new server transaction; if one is already stored, the request goes to
		// it and no new response is sent.
		ServerTransaction st = newServerTransaction(request, ti);
		if (st != null)
			st.sendResponse(SipUtil.createResponse(request, code, reason, null));
	}

	/** No ACK for the 2xx of the initial INVITE: the dialog ends with BYE */
	void ackTimeout()
	{
		// Only an OPEN server dialog acts, and a dialog that has moved on ignores the timeout.
		// closeCalled is set so terminate still runs the callback, since callTerminatedOnClose
		// starts as true.
		if (state == DialogState.OPEN && openAsServer)
		{
			Log.w(TAG, "no ACK received, closing " + this);
			try
			{
				closeCalled = true;
				sendBye();
			}
			catch (Throwable e)
			{
				terminate(DialogSubstate.RESPONSE_TIMEOUT, null, null);
			}
		}
	}

	@Override
	public void timeoutCallback()
	{
		// Handled as a session expiry without refresh: the dialog closes with BYE unless it is
		// already TERMINATED.
		sessionTimerExpired(false);
	}

	@Override
	public void transportError(Throwable error)
	{
		Log.e(TAG, "transport error " + this, error);
		terminate(DialogSubstate.TRANSPORT_ERROR, null, null);
	}

	@Override
	public String toString()
	{
		return "Dialog[" + dialogId + " " + state + (openAsClient ? " client" : "") + (openAsServer ? " server" : "") + "]";
	}

	// ---------------------------------------------------------------- transaction callbacks

	/** Responses of the initial INVITE (client dialog) */
	class InviteCallbacks implements ClientTransactionCallbacks
	{
		public boolean preSend(ClientTransaction transaction, SipRequest request, TransportInfo ti)
		{
			return true;
		}

		public void proceedingTimeout(ClientTransaction transaction)
		{
			terminate(DialogSubstate.PROCEEDING_TIMEOUT, null, null);
		}

		public void responseTimeout(ClientTransaction transaction)
		{
			terminate(DialogSubstate.RESPONSE_TIMEOUT, null, null);
		}

		public void transportError(ClientTransaction transaction, Throwable error)
		{
			Dialog.this.transportError(error);
		}

		public void response(ClientTransaction transaction, SipResponse response, TransportInfo ti)
		{
			// one at a time: a 1xx that another parser thread still holds is dropped once the 2xx is in
			synchronized (Dialog.this)
			{
				try
				{
					inviteResponse(transaction, response, ti);
				}
				catch (Throwable e)
				{
					Log.e(TAG, "INVITE response processing error " + Dialog.this, e);
				}
			}
		}
	}

	void inviteResponse(ClientTransaction transaction, SipResponse response, TransportInfo ti) throws SipException
	{
		int code = response.getStatusCode();
		if (transaction != initialTransaction)
			return; // response of a replaced (authenticated) INVITE
		if (code < 200)
		{
			// a provisional response overtaken by the final one (UDP) is dropped
			if (state == DialogState.TERMINATED || state == DialogState.OPEN || state == DialogState.MODIFYING)
				return;
			// A 101-199 with a To tag sets the remote tag, target and route set and adds a second
			// DialogId with that tag; the earlier key without a remote tag remains as well.
			if (code > 100 && response.getTo().hasTag())
			{
				remoteTag = response.getTo().getTag();
				if (response.hasContact())
					remoteTarget = SipUtil.getRemoteTarget(response);
				routeSet = SipUtil.getRouteSet(response);
				DialogManager.addDialog(this, new DialogId(callId, localTag, remoteTag, false));
				if (state == DialogState.CREATED || state == DialogState.OPENING)
					setState(DialogState.EARLY, DialogSubstate.INIT);
			}
			ClientDialogCallbacks c = clientDialogCallbacks;
			if (c != null)
				c.provisionalResponse(this, response, ti);
			return;
		}
		if (response.isStatusCode2xx())
		{
			if (state == DialogState.OPEN || state == DialogState.MODIFYING)
			{
				// retransmission: repeat the ACK
				if (lastAck != null)
					TransportManager.sendMessage(lastAck, lastAckTI, 0);
				return;
			}
			// The 2xx sets the remote tag, target and route set, and the dialog is re-keyed with
			// the remote tag.
			remoteTag = response.getTo().getTag();
			remoteTarget = SipUtil.getRemoteTarget(response);
			routeSet = SipUtil.getRouteSet(response);
			dialogId = new DialogId(callId, localTag, remoteTag, false);
			DialogManager.addDialogEnsureSingleEntry(this, dialogId);
			if (closeCalled || state == DialogState.TERMINATED)
			{
				// canceled too late: the call is acknowledged and ended
				DialogState prev = state;
				if (prev == DialogState.TERMINATED)
					DialogManager.addDialog(this, dialogId);
				// The late 2xx is still acknowledged before the BYE ends the call.
				sendACK(null, null);
				SipRequest bye = new SipRequest();
				bye.setMethod("BYE");
				TransportInfo byeTI = fillClientTransactionRequest(bye);
				ClientTransaction.create(bye, byeTI, new NotifyCallbacks(), true, this);
				// terminate does nothing on a dialog that is already TERMINATED, so the key added
				// above is removed by hand here; in the other case terminate below removes it.
				if (prev == DialogState.TERMINATED)
					DialogManager.removeDialog(this);
				terminate(DialogSubstate.SEND_BYE, bye, byeTI);
				return;
			}
			setState(DialogState.OPEN, DialogSubstate.INIT);
			startSessionTimer(response, true);
			// With ClientDialogCallbacks set, the ACK is left to okResponse; otherwise it is sent
			// here without a body.
			ClientDialogCallbacks c = clientDialogCallbacks;
			if (c != null)
				c.okResponse(this, response, ti);
			else
				sendACK(null, null);
			return;
		}
		// After close only the outcome of the CANCEL matters, so a challenge is no longer
		// answered.
		if ((code == 401 || code == 407) && !closeCalled)
		{
			SipRequest invite = rebuildRequestWithAuthentication(transaction.getInitialRequest(), 0, response);
			if (invite != null)
			{
				initialRequest = invite;
				ClientInviteTransaction cit = (ClientInviteTransaction) ClientTransaction.create(invite, initialTI,
						new InviteCallbacks(), false, this);
				// The new transaction takes over the timeouts of the first, and responses of the
				// old one are dropped by the check at the top.
				cit.copyTimeoutsFrom(transaction);
				initialTransaction = cit;
				cit.startInitialRequestTransmission();
				return;
			}
		}
		// A 487 after close counts as CANCELED; any other non-2xx final response, or a challenge
		// that cannot be answered, ends the dialog as RECEIVE_NON_OK.
		terminate(closeCalled && code == 487 ? DialogSubstate.CANCELED : DialogSubstate.RECEIVE_NON_OK, response, ti);
	}

	/** CANCEL and errors of the initial INVITE (server dialog) */
	class InviteServerCallbacks implements ServerInviteTransactionCallbacks
	{
		final ServerInviteTransaction sit;

		InviteServerCallbacks(ServerInviteTransaction sit)
		{
			this.sit = sit;
		}

		public void incomingCancel(ServerTransaction transaction, SipMessage cancel, TransportInfo ti)
		{
			try
			{
				SipResponse r = SipUtil.createResponse(initialRequest, 487, "Request Terminated", null);
				// The flags are set before sendResponse, so the terminate it runs reports CANCELED
				// and the callbacks are told.
				closeCalled = true;
				callTerminatedOnClose = true;
				sendNonOkReason = DialogSubstate.CANCELED;
				sendResponse(r);
			}
			catch (Throwable e)
			{
				Log.e(TAG, "cannot answer canceled INVITE", e);
			}
			// Also reached when sending the 487 failed; after a successful send the dialog is
			// already TERMINATED and this call does nothing.
			terminate(DialogSubstate.CANCELED, cancel, ti);
		}

		public void transportError(ServerTransaction transaction, Throwable error)
		{
			Dialog.this.transportError(error);
		}
	}

	/** Responses of the re-INVITE sent */
	class ReinviteCallbacks implements ClientTransactionCallbacks
	{
		public boolean preSend(ClientTransaction transaction, SipRequest request, TransportInfo ti)
		{
			return true;
		}

		public void proceedingTimeout(ClientTransaction transaction)
		{
			reinviteFailed(ReinviteFail.PROCEEDING_TIMEOUT, null, null);
		}

		public void responseTimeout(ClientTransaction transaction)
		{
			reinviteFailed(ReinviteFail.RESPONSE_TIMEOUT, null, null);
		}

		public void transportError(ClientTransaction transaction, Throwable error)
		{
			reinviteFailed(ReinviteFail.TRANSPORT_ERROR, null, null);
		}

		public void response(ClientTransaction transaction, SipResponse response, TransportInfo ti)
		{
			int code = response.getStatusCode();
			OpenDialogCallbacks odc = openDialogCallbacks;
			try
			{
				if (transaction != reinviteClientTransaction)
				{
					// a re-INVITE ended (or replaced): a 2xx again is a retransmission, never the running one's answer
					if (response.isStatusCode2xx() && lastReinviteAck != null
							&& response.getCSeq().getSequenceNumber() == lastReinviteAck.getCSeq().getSequenceNumber())
						TransportManager.sendMessage(lastReinviteAck, ti, 0);
					return;
				}
				if (code < 200)
				{
					if (odc != null)
						odc.reinviteProvisionalResponse(Dialog.this, true, response, ti);
				}
				else if (response.isStatusCode2xx())
				{
					// A 2xx with the same CSeq as the stored one is a retransmission, so only the
					// ACK is repeated.
					if (reinviteOk != null && reinviteOk.getCSeq().getSequenceNumber() == response.getCSeq().getSequenceNumber())
					{
						if (lastReinviteAck != null)
							TransportManager.sendMessage(lastReinviteAck, ti, 0);
						return;
					}
					// Stored before the callback, because sendReinviteACK reads reinviteOk.
					reinviteOk = response;
					if (response.hasContact())
						remoteTarget = SipUtil.getRemoteTarget(response);
					startSessionTimer(response, true);
					if (odc != null)
						odc.reinviteOkResponse(Dialog.this, true, response, ti);
					else
						sendReinviteACK(null, null);
					reinviteClientTransaction = null;
					// OPEN only after the ACK: a re-INVITE started on OPEN must not meet this one's end
					if (state == DialogState.MODIFYING)
						setState(DialogState.OPEN, DialogSubstate.INIT);
				}
				else if (code == 401 || code == 407)
				{
					SipRequest r = rebuildRequestWithAuthentication(transaction.getInitialRequest(), 0, response);
					if (r == null)
					{
						reinviteFailed(ReinviteFail.AUTHORIZATION, response, ti);
						return;
					}
					// The retry reuses this callbacks object and replaces
					// reinviteClientTransaction, so late answers to the first attempt take the
					// branch at the top.
					ClientInviteTransaction cit = (ClientInviteTransaction) ClientTransaction.create(r,
							transaction.getInitialRequestTI(), this, false, Dialog.this);
					reinviteClientTransaction = cit;
					cit.startInitialRequestTransmission();
				}
				else
				{
					reinviteFailed(code == 487 ? ReinviteFail.CANCELED : ReinviteFail.RECEIVE_NON_OK, response, ti);
					// After the failure is reported, a 481 or 408 also ends the whole dialog.
					if (code == 481 || code == 408)
						terminate(DialogSubstate.RECEIVE_NON_OK, response, ti);
				}
			}
			catch (Throwable e)
			{
				Log.e(TAG, "re-INVITE response processing error", e);
			}
		}
	}

	void reinviteFailed(ReinviteFail reason, SipMessage msg, TransportInfo ti)
	{
		// The state returns to OPEN only after the callback, so a re-INVITE started inside the
		// callback still sees MODIFYING and fails.
		reinviteClientTransaction = null;
		OpenDialogCallbacks odc = openDialogCallbacks;
		if (odc != null)
			odc.reinviteFail(this, true, reason, msg, ti);
		if (state == DialogState.MODIFYING)
			setState(DialogState.OPEN, DialogSubstate.INIT);
	}

	/** Responses of REFER */
	class ReferCallbacks implements ClientTransactionCallbacks
	{
		public boolean preSend(ClientTransaction transaction, SipRequest request, TransportInfo ti)
		{
			return true;
		}

		public void proceedingTimeout(ClientTransaction transaction)
		{
			fail(transaction);
		}

		public void responseTimeout(ClientTransaction transaction)
		{
			fail(transaction);
		}

		public void transportError(ClientTransaction transaction, Throwable error)
		{
			fail(transaction);
		}

		private void fail(ClientTransaction transaction)
		{
			ClientReferCallbacks c = clientReferCallbacks;
			if (c != null)
				c.referFailResponse(Dialog.this, transaction.getInitialRequest().getMethod(), null, null);
		}

		public void response(ClientTransaction transaction, SipResponse response, TransportInfo ti)
		{
			ClientReferCallbacks c = clientReferCallbacks;
			int code = response.getStatusCode();
			// 1xx responses are ignored, and nothing is reported when no ClientReferCallbacks are
			// set.
			if (c == null || code < 200)
				return;
			String method = transaction.getInitialRequest().getMethod();
			if (code < 300)
				c.referOkResponse(Dialog.this, method, response, ti);
			else
				c.referFailResponse(Dialog.this, method, response, ti);
		}
	}

	/** Responses of BYE and of the refer NOTIFYs: a failed NOTIFY (but 500, see response) ends the refer subscription */
	class NotifyCallbacks implements ClientTransactionCallbacks
	{
		public boolean preSend(ClientTransaction transaction, SipRequest request, TransportInfo ti)
		{
			return true;
		}

		public void proceedingTimeout(ClientTransaction transaction)
		{
			stop(transaction, "timeout", null, null);
		}

		public void responseTimeout(ClientTransaction transaction)
		{
			stop(transaction, "timeout", null, null);
		}

		public void transportError(ClientTransaction transaction, Throwable error)
		{
			stop(transaction, "transport error", null, null);
		}

		public void response(ClientTransaction transaction, SipResponse response, TransportInfo ti)
		{
			// 500 is the answer to a NOTIFY overtaken by the next one (RFC 3261 12.2.2): the subscription goes on
			if (response.getStatusCode() >= 300 && response.getStatusCode() != 500)
				stop(transaction, response.getStatusCode() + " " + response.getReasonPhrase(), response, ti);
		}

		private void stop(ClientTransaction transaction, String reason, SipMessage msg, TransportInfo ti)
		{
			SipRequest request = transaction.getInitialRequest();
			ServerReferCallbacks c = serverReferCallbacks;
			// BYE also uses these callbacks; since only NOTIFY reaches referStopToSendNotify, a
			// failed BYE is just dropped.
			if (c != null && request.getMethod().equals("NOTIFY"))
				c.referStopToSendNotify(Dialog.this, "REFER", reason, request, ti);
		}
	}

	/** Repeats a request answered 401/407 once with credentials, otherwise passes everything on */
	class AuthRetryCallbacks implements ClientTransactionCallbacks
	{
		final ClientTransactionCallbacks next;

		AuthRetryCallbacks(ClientTransactionCallbacks next)
		{
			this.next = next;
		}

		public boolean preSend(ClientTransaction transaction, SipRequest request, TransportInfo ti)
		{
			// Without a next callbacks object, every send is allowed.
			return next == null || next.preSend(transaction, request, ti);
		}

		public void proceedingTimeout(ClientTransaction transaction)
		{
			if (next != null)
				next.proceedingTimeout(transaction);
		}

		public void responseTimeout(ClientTransaction transaction)
		{
			if (next != null)
				next.responseTimeout(transaction);
		}

		public void transportError(ClientTransaction transaction, Throwable error)
		{
			if (next != null)
				next.transportError(transaction, error);
		}

		public void response(ClientTransaction transaction, SipResponse response, TransportInfo ti)
		{
			int code = response.getStatusCode();
			if (code == 401 || code == 407)
			{
				try
				{
					SipRequest r = rebuildRequestWithAuthentication(transaction.getInitialRequest(), 0, response);
					if (r != null)
					{
						// The retry uses this wrapper again, so a second challenge takes the same
						// path until rebuildRequestWithAuthentication refuses a request that
						// already carried credentials. The first transaction's user data carries
						// over, and the answered challenge is not passed on.
						ClientTransaction.create(r, transaction.getInitialRequestTI(), this, true, transaction.getUserData());
						return;
					}
				}
				catch (SipException e)
				{
					Log.e(TAG, "cannot repeat request with credentials", e);
				}
			}
			// Any other response, or a challenge that cannot be answered, reaches next unchanged.
			if (next != null)
				next.response(transaction, response, ti);
		}
	}
}
