/*
 * Dispatches every message the transport layer delivers. Responses go to their client transaction,
 * or to a dialog once that transaction is gone. Requests are tried first against a stored server
 * transaction, then as CANCEL, then against dialogs, and only after that become a new server
 * transaction handed to the server registered for their method. The static state (the single core,
 * the method-to-server map and the predefined route) is shared by all callers; initialize builds
 * it once and close tears it down.
 */
package com.oblezo.sip.stack;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.dialog.AbstractDialog;
import com.oblezo.sip.stack.dialog.DialogId;
import com.oblezo.sip.stack.dialog.DialogManager;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ServerInviteTransaction;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.ServerTransactionCallbacks;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transaction.TransactionState;
import com.oblezo.sip.stack.transport.CoreInterface;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.sip.stack.util.SipUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The core of the user agent: TransportManager hands it every received message.
 * Responses go to their client transaction; requests to their server transaction
 * (retransmissions, ACK of a non-2xx), CANCEL to the INVITE it cancels, in-dialog requests
 * to their dialog, and new requests, as a new server transaction, to the
 * TransactionServerInterface registered for their method (405 if none).
 */
public class SipUserAgent implements CoreInterface
{
	private static final String TAG = "SipUserAgent";

	/**
	 * Keyed by the method name exactly as the request spells it, so lookups are case-sensitive;
	 * every access locks the map itself.
	 */
	private static final Map<String, TransactionServerInterface> transactionServers =
			new HashMap<String, TransactionServerInterface>();
	private static Route predefinedRoute;
	/**
	 * The single instance given to TransportManager; non-null means initialized.
	 */
	private static SipUserAgent core;

	private SipUserAgent()
	{
	}

	/**
	 * Starts the stack with the settings of SipConfiguration: dialog table, transport manager
	 * (listen points) and the transaction servers configured there (class name, methods...).
	 */
	public static synchronized void initialize() throws SipException
	{
		// A second call without close in between fails rather than creating another core.
		if (core != null)
			throw new SipException("SipUserAgent is already initialized");
		Transaction.setUseAlwaisContentLength(SipConfiguration.getUseAlwaysContentLength());
		Transaction.setDefaultMaxForwards(SipConfiguration.getMaxForwards());
		if (!DialogManager.isInitialized())
			DialogManager.initialize();
		core = new SipUserAgent();
		TransportManager.initialize(core);
		int n = SipConfiguration.getTransactionServerNumber();
		for (int i = 0; i < n; i++)
		{
			// Element 0 is a class name with a no-argument constructor, and the rest are the
			// methods it serves, with one instance shared by all of them. For {X, INVITE, BYE}, X
			// is created once and registered twice.
			String[] classNameMethods = SipConfiguration.getTransactionServer(i);
			try
			{
				TransactionServerInterface ts = (TransactionServerInterface) Class.forName(classNameMethods[0])
						.getDeclaredConstructor().newInstance();
				for (int j = 1; j < classNameMethods.length; j++)
					addTransactionServer(classNameMethods[j], ts);
			}
			catch (Exception e)
			{
				throw new SipException("can't create transaction server " + classNameMethods[0], e);
			}
		}
	}

	public static boolean isInitialized()
	{
		return core != null;
	}

	/**
	 * Stops the stack: listen points are closed, the tables emptied.
	 */
	public static synchronized void close()
	{
		TransportManager.close();
		synchronized (transactionServers)
		{
			transactionServers.clear();
		}
		core = null;
	}

	public static void addTransactionServer(String method, TransactionServerInterface server)
	{
		synchronized (transactionServers)
		{
			transactionServers.put(method, server);
		}
	}

	public static void removeTransactionServer(String method)
	{
		synchronized (transactionServers)
		{
			transactionServers.remove(method);
		}
	}

	public static TransactionServerInterface getTransactionServer(String method)
	{
		synchronized (transactionServers)
		{
			return transactionServers.get(method);
		}
	}

	/**
	 * Sets the route (a Route header value, e.g. "&lt;sip:proxy;lr&gt;") put into every new client request;
	 * null or an empty string removes it.
	 */
	public static void setPredefinedRoute(String route) throws SipException
	{
		// Parsed here, so a malformed route fails at set time with the SipException of the Route
		// constructor.
		predefinedRoute = (route == null || route.length() == 0) ? null : new Route(route);
	}

	public static boolean hasPredefinedRoute()
	{
		return predefinedRoute != null;
	}

	public static Route getPredefinedRoute()
	{
		return predefinedRoute;
	}

	public void incomingMessage(SipMessage message, TransportInfo ti)
	{
		try
		{
			if (message.isResponse())
				incomingResponse((SipResponse) message, ti);
			else
				incomingRequest((SipRequest) message, ti);
		}
		catch (Throwable e)
		{
			// Throwable is caught so that no error leaves this method toward the caller; it is
			// only logged.
			Log.e(TAG, "incoming message processing error: " + message.toShortString(true), e);
		}
	}

	private void incomingResponse(SipResponse response, TransportInfo ti) throws SipException
	{
		ClientTransaction ct = TransactionManager.getClientTransaction(response);
		if (ct != null)
		{
			ct.incomingMessage(response, ti);
			return;
		}
		// a 2xx retransmission after the INVITE transaction ended goes to its dialog (new ACK)
		AbstractDialog dlg = findDialog(response);
		if (dlg != null)
			dlg.incomingMessage(response, ti);
		else
			Log.w(TAG, "response without transaction dropped: " + response.toShortString(true));
	}

	private void incomingRequest(SipRequest request, TransportInfo ti) throws SipException
	{
		String method = request.getMethod();

		// retransmission, or ACK of a non-2xx final response
		ServerTransaction st = TransactionManager.getServerTransaction(request);
		// The ACK of a 2xx is a request of its own, not part of the INVITE server transaction, so
		// it skips that transaction and goes on to the dialog lookup below.
		if (st != null && !(method.equals("ACK") && isAckOf2xx(st)))
		{
			st.incomingMessage(request, ti);
			return;
		}

		if (method.equals("CANCEL"))
		{
			incomingCancel(request, ti);
			return;
		}

		// in-dialog request
		if (method.equals("ACK") || request.getTo().getTag() != null)
		{
			// An ACK always counts as in-dialog, and so does any request with a To tag. A tagged
			// request that finds no dialog falls through and is answered 481 below.
			AbstractDialog dlg = findDialog(request);
			if (dlg != null)
			{
				dlg.incomingMessage(request, ti);
				return;
			}
			if (method.equals("ACK"))
			{
				Log.w(TAG, "ACK without dialog dropped");
				return;
			}
		}

		// new transaction
		ServerTransaction nst = method.equals("INVITE") ? new ServerInviteTransaction(request, ti, null)
				: new ServerTransaction(request, ti, null);
		// addTransaction returns a transaction already stored for the same request that the lookup
		// above did not find. The new one is then discarded, and the request is handed to the
		// stored one.
		Transaction existing = TransactionManager.addTransaction(nst);
		if (existing != null)
		{
			nst.clean();
			existing.incomingMessage(request, ti);
			return;
		}
		// Answered through the new, stored transaction, so a retransmitted copy finds it at the
		// first lookup and is not treated as new.
		if (request.getTo().getTag() != null)
		{
			nst.sendResponse(SipUtil.createResponse(request, 481, "Call/Transaction Does Not Exist", null));
			return;
		}
		TransactionServerInterface ts = getTransactionServer(method);
		if (ts == null)
		{
			nst.sendResponse(SipUtil.createResponse(request, 405, "Method Not Allowed", null));
			return;
		}
		ts.incomingTransaction(nst);
	}

	private static boolean isAckOf2xx(ServerTransaction st)
	{
		// Only the last final response counts: an INVITE answered 200 gives true, one answered 486
		// gives false.
		SipResponse[] finals = st.getFinalResponses();
		return finals.length > 0 && finals[finals.length - 1].isStatusCode2xx();
	}

	/**
	 * CANCEL gets 200 (or 481 if its INVITE transaction is unknown); the INVITE transaction's
	 * callbacks get incomingCancel while no final response was sent.
	 */
	private void incomingCancel(SipRequest cancel, TransportInfo ti) throws SipException
	{
		// The CANCEL gets its own server transaction, stored so that retransmitted CANCELs find it
		// at the first lookup of incomingRequest.
		ServerInviteTransaction sit = TransactionManager.getCanceledTransaction(cancel);
		ServerTransaction cst = new ServerTransaction(cancel, ti, null);
		TransactionManager.addTransaction(cst);
		if (sit == null)
		{
			cst.sendResponse(SipUtil.createResponse(cancel, 481, "Call/Transaction Does Not Exist", null));
			return;
		}
		cst.sendResponse(SipUtil.createResponse(cancel, 200, "OK", null));
		ServerTransactionCallbacks cb = sit.getCallbacks();
		// COMPLETED or later means a final response has already gone out, and the CANCEL then
		// changes nothing: after a 180 the callbacks are told, after a 200 they are not.
		if (sit.getState().ordinal() < TransactionState.COMPLETED.ordinal() && cb != null)
			cb.incomingCancel(sit, cancel, ti);
	}

	/**
	 * The dialog of the message, also the dialog still without remote tag (early client dialog).
	 */
	private static AbstractDialog findDialog(SipMessage message) throws SipException
	{
		if (!DialogManager.isInitialized())
			return null;
		// The first lookup uses the full id from the message. For a response carrying the first To
		// tag of a client dialog, no entry with that remote tag may exist yet.
		DialogId did = new DialogId(message, true);
		AbstractDialog dlg = DialogManager.getDialog(did);
		// Fallback: the same Call-ID and local tag with a null remote tag, which is the key
		// fillClientDialog registers before any response arrives.
		if (dlg == null && did.hasRemoteTag() && did.getRawLocalTag() != null)
			dlg = DialogManager.getDialog(new DialogId(did.getCallId(), did.getRawLocalTag(), null, did.localTagIsToTag()));
		return dlg;
	}
}
