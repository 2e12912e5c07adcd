/*
 * Holds one SUBSCRIBE/NOTIFY dialog's identity, sequence numbers and subscription timer, and
 * carries its traffic in both directions. The two factory methods take Call-ID, tags,
 * name-addresses and CSeq from the initial SUBSCRIBE and register the dialog under a DialogId; the
 * dialog is registered again under a fuller id once the peer's tag is learnt from a 2xx or an
 * early NOTIFY. Every outgoing request goes through fillRequest for its dialog headers, CSeq and
 * next hop, and its transaction reports back to the inner Callbacks, which resends 401/407
 * challenges with credentials and moves the state. Incoming requests enter through
 * incomingMessage, and one timer job per dialog drives refresh or expiry through timeoutCallback.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Authorization;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.Expires;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.ProxyAuthorization;
import com.oblezo.sip.stack.message.Route;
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
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ClientTransactionCallbacks;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.MVRunnableTimerJob;
import com.oblezo.sip.stack.util.SipTimer;
import com.oblezo.sip.stack.util.SipUtil;

/**
 * Non-INVITE (SUBSCRIBE / NOTIFY, RFC 6665) dialog. The client sends the initial SUBSCRIBE
 * (startClientDialog) and refreshes it before the subscription expires (when
 * NIDialogCallbacks.resubscribeTimeout returns true); the server answers SUBSCRIBEs through
 * sendResponse and reports an expired subscription through resubscribeTimeout (true ends the
 * dialog). Requests of the dialog (NOTIFY, re-SUBSCRIBE) reach NIDialogCallbacks.incomingRequest
 * with their server transaction; responses of the requests sent reach incomingResponse.
 * A terminating NOTIFY or an unsubscribe (Expires: 0) ends the dialog.
 */
public class NIDialog extends AbstractDialog
{
	private static final String TAG = "NIDialog";

	/**
	 * True only for dialogs built by createClientDialog; it picks refresh over expiry in
	 * timeoutCallback and gates the client-only handling of SUBSCRIBE 2xx responses and NOTIFY
	 * timers.
	 */
	boolean openAsClient;
	String callId;
	String localTag;
	/**
	 * Null until a 2xx to the SUBSCRIBE or the first request from the peer supplies it; while it
	 * is null, fillRequest sends To without a tag.
	 */
	String remoteTag;
	NameAddress localNA;
	NameAddress remoteNA;
	SipURL remoteTarget;
	Route[] routeSet;
	/**
	 * Last CSeq number used locally, pre-incremented under the object lock by fillRequest and
	 * rebuildWithAuthentication. A client starts from the number of its SUBSCRIBE, a server from
	 * 1, so the server's first NOTIFY carries 2.
	 */
	long localCSeq;
	/**
	 * -1 means no request from the peer has been seen yet, so the first one is accepted whatever
	 * its CSeq.
	 */
	long remoteCSeq = -1;

	SipRequest initialRequest;
	TransportInfo initialTI;
	/**
	 * When set, every in-dialog request goes to a clone of this instead of the next hop taken from
	 * the route set.
	 */
	TransportInfo outboundProxyTI;
	/**
	 * Transaction of the initial SUBSCRIBE; it is swapped for the retry after a 401/407, and
	 * failures of it end the dialog where failures of later requests may not.
	 */
	Transaction initialTransaction;

	/** Absolute time (ms) the subscription expires, 0 if unknown */
	long expiresAt;
	/**
	 * The only pending refresh or expiry job, null when none is pending; startExpires always stops
	 * the previous job first.
	 */
	MVRunnableTimerJob expiresJob;

	transient NIDialogCallbacks callbacks;
	transient NIDialogPreSendCallback preSendCallback;
	transient ClientAuthenticationCallbacks clientAuthenticationCallbacks;

	NIDialog()
	{
	}

	/** True if the NOTIFY ends the subscription (Subscription-State: terminated) */
	public static boolean isTerminatedNotify(SipRequest notify)
	{
		SubscriptionState ss = notify.getSubscriptionState();
		// A missing Subscription-State header gives false; the comparison ignores case.
		return ss != null && "terminated".equalsIgnoreCase(ss.getValue());
	}

	/** True if the SUBSCRIBE removes the subscription (Expires: 0) */
	public static boolean isTerminatedSubscribe(SipRequest subscribe)
	{
		Expires e = subscribe.getExpires();
		// A SUBSCRIBE without Expires is not treated as an unsubscribe.
		return e != null && e.getExpires() == 0;
	}

	/**
	 * Client dialog of the SUBSCRIBE (with From tag, To, Call-ID, CSeq), sent by startClientDialog.
	 * @param early the dialog starts in state EARLY
	 */
	public static NIDialog createClientDialog(SipRequest subscribe, TransportInfo ti, NIDialogCallbacks callbacks,
			NIDialogPreSendCallback preSend, boolean early) throws SipException
	{
		NIDialog d = new NIDialog();
		// The request is unlocked because its From header may be replaced below.
		subscribe.unlock();
		From from = subscribe.getFrom();
		if (!from.hasTag())
		{
			// The new tag goes on a clone, and that clone then becomes the request's From header.
			from = (From) from.clone();
			from.setTag(Dialog.generateTag());
			subscribe.setFrom(from);
		}
		d.openAsClient = true;
		d.initialRequest = subscribe;
		d.initialTI = ti;
		d.ipv6 = ti.isIPv6();
		d.callId = subscribe.getCallId();
		d.localTag = from.getTag();
		d.localNA = from.getNameAddress();
		d.remoteNA = subscribe.getTo().getNameAddress();
		d.remoteTarget = subscribe.getRequestURL();
		// Later requests get this number plus one, because fillRequest pre-increments.
		d.localCSeq = subscribe.getCSeq().getSequenceNumber();
		d.callbacks = callbacks;
		d.preSendCallback = preSend;
		// The remote tag is still unknown here; Callbacks.response or incomingMessage registers a
		// fuller id once it arrives.
		d.dialogId = new DialogId(d.callId, d.localTag, null, false);
		DialogManager.addDialog(d, d.dialogId);
		// Without early no state is set here, and startClientDialog moves the dialog to OPENING.
		if (early)
			d.setState(DialogState.EARLY, DialogSubstate.INIT);
		return d;
	}

	/**
	 * Server dialog of the received SUBSCRIBE; answered by sendResponse.
	 */
	public static NIDialog createServerDialog(ServerTransaction st, NIDialogCallbacks callbacks,
			NIDialogPreSendCallback preSend) throws SipException
	{
		NIDialog d = new NIDialog();
		SipRequest subscribe = st.getInitialRequest();
		d.initialRequest = subscribe;
		d.initialTransaction = st;
		d.initialTI = st.getInitialRequestTI();
		d.ipv6 = d.initialTI.isIPv6();
		d.callId = subscribe.getCallId();
		d.remoteTag = subscribe.getFrom().getTag();
		// This is null when the SUBSCRIBE has no To tag; sendResponse then takes the tag from the
		// first 2xx that carries one.
		d.localTag = subscribe.getTo().getTag();
		d.remoteNA = subscribe.getFrom().getNameAddress();
		d.localNA = subscribe.getTo().getNameAddress();
		d.remoteTarget = SipUtil.getRemoteTarget(subscribe);
		d.routeSet = SipUtil.getRouteSet(subscribe);
		d.remoteCSeq = subscribe.getCSeq().getSequenceNumber();
		d.localCSeq = 1;
		d.callbacks = callbacks;
		d.preSendCallback = preSend;
		d.dialogId = new DialogId(d.callId, d.localTag, d.remoteTag, true);
		DialogManager.addDialog(d, d.dialogId);
		// A server dialog waits in OPENING until sendResponse sends a 2xx.
		d.setState(DialogState.OPENING, DialogSubstate.INIT);
		return d;
	}

	public void setOutboundProxy(TransportInfo ti)
	{
		outboundProxyTI = ti;
	}

	public void setClientAuthenticationCallbacks(ClientAuthenticationCallbacks c)
	{
		clientAuthenticationCallbacks = c;
	}

	public Transaction getInitialTransaction()
	{
		return initialTransaction;
	}

	/** Seconds until the subscription expires (0 if expired or unknown) */
	public int getTimeUntilExpires()
	{
		// The field is read once, so the zero test and the subtraction use the same value; integer
		// division truncates, so 1999 ms left gives 1.
		long at = expiresAt;
		if (at == 0)
			return 0;
		long left = (at - System.currentTimeMillis()) / 1000;
		return left > 0 ? (int) left : 0;
	}

	/** Sends the initial SUBSCRIBE */
	public void startClientDialog() throws SipException
	{
		// userData is null for the initial SUBSCRIBE, and its responses reach the same Callbacks
		// as later requests.
		ClientTransaction ct = ClientTransaction.create(initialRequest, initialTI, new Callbacks(), false, null);
		initialTransaction = ct;
		// The state is set before transmission starts, so any state change made by the
		// transaction's callbacks comes after OPENING and is not overwritten by it.
		setState(DialogState.OPENING, DialogSubstate.INIT);
		ct.startInitialRequestTransmission();
	}

	/**
	 * Sends a request (re-SUBSCRIBE, NOTIFY) of this dialog; its responses go to
	 * NIDialogCallbacks.incomingResponse.
	 */
	public ClientTransaction createClientTransaction(SipRequest request, boolean start, Object userData)
			throws SipException
	{
		// The request is modified in place: its Call-ID, From, To, CSeq and routing are
		// overwritten with the dialog's values.
		TransportInfo ti = fillRequest(request);
		ClientTransaction ct = ClientTransaction.create(request, ti, new Callbacks(), false, userData);
		// With start false, the caller must start transmission on the returned transaction.
		if (start)
			ct.startInitialRequestTransmission();
		return ct;
	}

	TransportInfo fillRequest(SipRequest request) throws SipException
	{
		request.unlock();
		request.setCallId(callId);
		From from = new From(localNA);
		from.setTag(localTag);
		request.setFrom(from);
		To to = new To(remoteNA);
		if (remoteTag != null)
			to.setTag(remoteTag);
		request.setTo(to);
		synchronized (this)
		{
			// The pre-increment under the lock keeps two concurrent senders from sharing a CSeq.
			request.setCSeq(new CSeq(++localCSeq, request.getMethod()));
		}
		// The route set and remote target are written into the request, and the address of the
		// next hop is returned.
		SipURL sendTo = SipUtil.addRouteToRequest(request, remoteTarget, routeSet);
		// Each request gets its own copy of the proxy TransportInfo.
		if (outboundProxyTI != null)
			return (TransportInfo) outboundProxyTI.clone();
		return TransportManager.getTI(ipv6, sendTo);
	}

	/**
	 * Sends a response to a SUBSCRIBE of this dialog (server): a 2xx puts the To tag into the
	 * dialog and (re)starts the expiry of the subscription from its Expires; a 2xx to an unsubscribe
	 * or an error response to the initial SUBSCRIBE ends the dialog.
	 */
	public void sendResponse(ServerTransaction st, SipResponse response) throws SipException
	{
		int code = response.getStatusCode();
		// Only the first 2xx that carries a To tag sets the local tag; after that the dialog is
		// registered under the full id through addDialogEnsureSingleEntry.
		if (code >= 200 && code < 300 && localTag == null && response.getTo().hasTag())
		{
			localTag = response.getTo().getTag();
			dialogId = new DialogId(callId, localTag, remoteTag, true);
			DialogManager.addDialogEnsureSingleEntry(this, dialogId);
		}
		st.sendResponse(response);
		SipRequest request = st.getInitialRequest();
		if (code >= 200 && code < 300)
		{
			// A 2xx to Expires: 0 ends the dialog with reason INIT instead of opening it.
			if (isTerminatedSubscribe(request))
				terminate(DialogSubstate.INIT);
			else
			{
				if (state != DialogState.OPEN)
					setState(DialogState.OPEN, DialogSubstate.INIT);
				// The response's Expires wins over the request's: a request with 3600 answered
				// with Expires 600 gives a 600-second server timer.
				Expires e = response.getExpires() != null ? response.getExpires() : request.getExpires();
				if (e != null)
					startExpires(e.getExpires(), false);
			}
		}
		else if (code >= 300 && st == initialTransaction)
			terminate(DialogSubstate.SEND_NON_OK);
	}

	/** Ends the dialog without sending anything */
	public void close()
	{
		terminate(DialogSubstate.INIT);
	}

	void terminate(DialogSubstate reason)
	{
		synchronized (this)
		{
			// The check and the state change share one lock, so only the first caller reaches
			// TERMINATED and removes the dialog; later calls return here.
			if (state == DialogState.TERMINATED)
				return;
			setState(DialogState.TERMINATED, reason);
		}
		DialogManager.removeDialog(this);
	}

	@Override
	public void clean()
	{
		stopExpires();
	}

	// ---------------------------------------------------------------- expiry

	/**
	 * Client: the refresh runs before the subscription expires; server: the expiry at its end.
	 */
	void startExpires(int seconds, boolean client)
	{
		stopExpires();
		// Zero or negative seconds leave no job running, while expiresAt keeps its previous value.
		if (seconds <= 0)
			return;
		// The long multiply avoids int overflow for very large Expires values.
		long ms = seconds * 1000L;
		expiresAt = System.currentTimeMillis() + ms;
		// A client refreshes 32 s early when the period is over 64 s, otherwise at half the
		// period: 3600 s gives 3,568,000 ms and 60 s gives 30,000 ms. A server waits the full
		// period, so 3600 s gives 3,600,000 ms.
		long delay = client ? (seconds > 64 ? ms - 32000L : ms / 2) : ms;
		expiresJob = new MVRunnableTimerJob(new Runnable()
		{
			public void run()
			{
				timeoutCallback();
			}
		}, false, true);
		SipTimer.insert(expiresJob, delay);
	}

	void stopExpires()
	{
		MVRunnableTimerJob job = expiresJob;
		if (job != null)
		{
			SipTimer.remove(job);
			expiresJob = null;
		}
	}

	@Override
	public void timeoutCallback()
	{
		// The job has fired, so it is cleared first; a refresh response or NOTIFY can then
		// schedule a new job.
		expiresJob = null;
		if (state == DialogState.TERMINATED)
			return;
		NIDialogCallbacks c = callbacks;
		// With no callbacks the timeout is handled. A false return leaves a client's subscription
		// unrefreshed and keeps a server dialog alive.
		boolean handle = c == null || c.resubscribeTimeout(this);
		if (!handle)
			return;
		if (openAsClient)
		{
			try
			{
				// Only the method, Event and Expires of the initial request are copied, so the
				// refresh asks for the same duration; fillRequest adds the dialog headers.
				SipRequest r = new SipRequest();
				r.setMethod(initialRequest.getMethod());
				if (initialRequest.getEvent(true) != null)
					r.setEvent(initialRequest.getEvent(true));
				if (initialRequest.getExpires() != null)
					r.setExpires(initialRequest.getExpires());
				// The 2xx to this refresh restarts the timer in Callbacks.response.
				createClientTransaction(r, true, null);
			}
			catch (Throwable e)
			{
				// After a failure no job is pending, so only a later NOTIFY with an expires value
				// or a SUBSCRIBE response can schedule another.
				Log.e(TAG, "cannot refresh subscription " + this, e);
			}
		}
		else
			terminate(DialogSubstate.RESPONSE_TIMEOUT);
	}

	// ---------------------------------------------------------------- incoming

	@Override
	public void incomingMessage(SipMessage msg, TransportInfo ti) throws SipException
	{
		// Responses are not handled here; they reach the client transactions and their Callbacks.
		if (msg.isResponse())
			return;
		SipRequest request = (SipRequest) msg;
		if (request.getMethod().equals("ACK"))
			return;
		ServerTransaction st = new ServerTransaction(request, ti, null);
		// A non-null result means a retransmission: the new transaction is discarded and the
		// request goes to the matching existing one.
		Transaction existing = TransactionManager.addTransaction(st);
		if (existing != null)
		{
			st.clean();
			existing.incomingMessage(request, ti);
			return;
		}
		long cseq = request.getCSeq().getSequenceNumber();
		synchronized (this)
		{
			if (state == DialogState.TERMINATED)
			{
				st.sendResponse(SipUtil.createResponse(request, 481, "Call/Transaction Does Not Exist", null));
				return;
			}
			// Only a CSeq lower than the last one is refused: with last 5, a request with 4 gets
			// 500 and a repeated 5 is accepted.
			if (remoteCSeq >= 0 && cseq < remoteCSeq)
			{
				st.sendResponse(SipUtil.createResponse(request, 500, "Server Internal Error", null));
				return;
			}
			remoteCSeq = cseq;
			if (remoteTag == null)
			{
				// NOTIFY before the 2xx of the SUBSCRIBE (RFC 6665 4.1.2.4)
				remoteTag = request.getFrom().getTag();
				// The dialog is also registered under the id with the remote tag so later requests
				// match it; the dialogId field is not changed here.
				DialogManager.addDialog(this, new DialogId(callId, localTag, remoteTag, false));
			}
		}
		// A Contact in any request from the peer replaces the remote target used by fillRequest.
		if (request.hasContact())
			remoteTarget = request.getContact(true).getNameAddress().getAddress();
		boolean terminated = request.getMethod().equals("NOTIFY") && isTerminatedNotify(request);
		if (request.getMethod().equals("NOTIFY") && !terminated && state != DialogState.OPEN)
			setState(DialogState.OPEN, DialogSubstate.INIT);
		if (request.getMethod().equals("NOTIFY") && !terminated && openAsClient)
		{
			SubscriptionState ss = request.getSubscriptionState();
			// A timer starts only when none is pending, so a NOTIFY does not postpone a refresh
			// already scheduled from the 2xx but covers a NOTIFY that arrives before it.
			if (ss != null && ss.getExpires() > 0 && expiresJob == null)
				startExpires(ss.getExpires(), true);
		}
		NIDialogCallbacks c = callbacks;
		// The callback must answer on st; without callbacks a 200 OK is sent.
		if (c != null)
			c.incomingRequest(this, st, request, ti);
		else
			st.sendResponse(SipUtil.createResponse(request, 200, "OK", null));
		// A terminating NOTIFY ends the dialog only after it has been answered, with reason
		// RECEIVE_BYE.
		if (terminated)
			terminate(DialogSubstate.RECEIVE_BYE);
	}

	@Override
	public void transportError(Throwable error)
	{
		Log.e(TAG, "transport error " + this, error);
		terminate(DialogSubstate.TRANSPORT_ERROR);
	}

	@Override
	public String toString()
	{
		return "NIDialog[" + dialogId + " " + state + (openAsClient ? " client" : " server") + "]";
	}

	/** Copy of the request with new CSeq and credentials, null without credentials for the realm */
	SipRequest rebuildWithAuthentication(SipRequest request, SipResponse response) throws SipException
	{
		DigestChallenge challenge = SipUtil.getDigestChallenge(response);
		ClientAuthenticationCallbacks cac = clientAuthenticationCallbacks;
		// Returns null with no challenge, no credential source, or when the request already
		// carries authorization for this challenge, which keeps a rejected credential from being
		// retried forever.
		if (challenge == null || cac == null || SipUtil.doesRequestAlreadyContainsAuthorization(request, response))
			return null;
		SecurityTriad triad = cac.getSecurityTriad(challenge.getRealm());
		if (triad == null)
			return null;
		SipRequest r = (SipRequest) request.clone();
		r.unlock();
		// The resend goes out on a new transaction, so the old Vias are removed and it gets a new
		// CSeq: a challenged SUBSCRIBE with CSeq 1 is resent with 2.
		r.removeVias();
		synchronized (this)
		{
			r.setCSeq(new CSeq(++localCSeq, request.getMethod()));
		}
		DigestCredential credential = new DigestCredential(r, challenge, triad.getUserId(), triad.getPassword());
		// Only 401 and 407 reach this point, so 401 gets Authorization and 407 gets
		// Proxy-Authorization.
		if (response.getStatusCode() == 401)
			r.addHeader(new Authorization(credential), true);
		else
			r.addHeader(new ProxyAuthorization(credential), true);
		return r;
	}

	/** Client transactions of the dialog */
	class Callbacks implements ClientTransactionCallbacks
	{
		public boolean preSend(ClientTransaction transaction, SipRequest request, TransportInfo ti)
		{
			NIDialogPreSendCallback p = preSendCallback;
			// With no pre-send callback, the request is always sent.
			return p == null || p.preSend(NIDialog.this, transaction, request, ti);
		}

		public void proceedingTimeout(ClientTransaction transaction)
		{
			// A proceeding timeout gets the same handling as a response timeout.
			responseTimeout(transaction);
		}

		public void responseTimeout(ClientTransaction transaction)
		{
			NIDialogCallbacks c = callbacks;
			// A true callback result or a failure of the initial SUBSCRIBE ends the dialog; for
			// later requests, false keeps it alive.
			if (c == null || c.responseTimeout(NIDialog.this, transaction) || transaction == initialTransaction)
				terminate(DialogSubstate.RESPONSE_TIMEOUT);
		}

		public void transportError(ClientTransaction transaction, Throwable error)
		{
			NIDialogCallbacks c = callbacks;
			if (c == null || c.transportError(NIDialog.this, transaction) || transaction == initialTransaction)
				terminate(DialogSubstate.TRANSPORT_ERROR);
		}

		public void response(ClientTransaction transaction, SipResponse response, TransportInfo ti)
		{
			int code = response.getStatusCode();
			SipRequest request = transaction.getInitialRequest();
			try
			{
				if (code == 401 || code == 407)
				{
					SipRequest r = rebuildWithAuthentication(request, response);
					if (r != null)
					{
						// The retry keeps the transport, userData and this same Callbacks
						// instance.
						ClientTransaction ct = ClientTransaction.create(r, transaction.getInitialRequestTI(), this, false,
								transaction.getUserData());
						// Retrying the initial SUBSCRIBE replaces initialRequest and
						// initialTransaction, so refreshes copy its headers and its failures still
						// count as the initial ones.
						if (transaction == initialTransaction)
						{
							initialRequest = r;
							initialTransaction = ct;
						}
						ct.startInitialRequestTransmission();
						// A challenge that is retried never reaches incomingResponse.
						return;
					}
				}
				boolean subscribe = request.getMethod().equals("SUBSCRIBE");
				// Only a client's SUBSCRIBE 2xx updates tags, target, route set and timer;
				// responses to NOTIFY skip this.
				if (code >= 200 && code < 300 && subscribe && openAsClient)
				{
					if (remoteTag == null && response.getTo().hasTag())
					{
						remoteTag = response.getTo().getTag();
						dialogId = new DialogId(callId, localTag, remoteTag, false);
						DialogManager.addDialog(NIDialog.this, dialogId);
					}
					if (response.hasContact())
						remoteTarget = SipUtil.getRemoteTarget(response);
					if (transaction == initialTransaction)
						routeSet = SipUtil.getRouteSet(response);
					// A 2xx to an unsubscribe does not open the dialog.
					if (state != DialogState.OPEN && state != DialogState.TERMINATED && !isTerminatedSubscribe(request))
						setState(DialogState.OPEN, DialogSubstate.INIT);
					// The same precedence as on the server side applies: response Expires 300 over
					// request Expires 3600 schedules a refresh at 268,000 ms.
					Expires e = response.getExpires() != null ? response.getExpires() : request.getExpires();
					if (e != null && !isTerminatedSubscribe(request))
						startExpires(e.getExpires(), true);
				}
				NIDialogCallbacks c = callbacks;
				if (c != null)
					c.incomingResponse(NIDialog.this, transaction, response, ti);
				// Termination follows the callback. Any final response to an unsubscribe ends the
				// dialog, and so does an error to the initial SUBSCRIBE: a 489 to it gives
				// RECEIVE_NON_OK, while a 200 to Expires: 0 gives INIT.
				if (code >= 200 && subscribe && (isTerminatedSubscribe(request)
						|| (code >= 300 && transaction == initialTransaction)))
					terminate(code >= 300 ? DialogSubstate.RECEIVE_NON_OK : DialogSubstate.INIT);
			}
			catch (Throwable e)
			{
				// Exceptions from handling and callbacks are only logged and never reach the
				// transaction.
				Log.e(TAG, "response processing error " + NIDialog.this, e);
			}
		}
	}
}
