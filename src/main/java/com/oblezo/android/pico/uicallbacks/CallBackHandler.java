/*
 * Holds one static listener list per UI event kind and fans each backend event out to the
 * listeners of that kind. Backend code calls a static dispatch method such as terminateCall or
 * onTransfer, which calls every listener in that list synchronously on the caller's thread, in
 * registration order. UI code adds and removes listeners through the matching register and
 * unregister methods. Most lists keep only the last registered listener, transfer listeners
 * accumulate without limit, login GUI listeners are capped at eleven, and terminated-call
 * listeners are capped at two.
 */
package com.oblezo.android.pico.uicallbacks;

import com.oblezo.android.pico.remote.RemoteSipMessageObject;
import com.oblezo.miniphone.Session;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.message.SipResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Class that handles callbacks between the backend and the UI
 * 
 */
public class CallBackHandler {
	

    /**
     * Outcome that onStunResponse hands, together with the Session, to each registered
     * StunCallBack.
     */
    public static enum StunResult
    {
        SUCCESS,
        RESPONSE_TIMEOUT,
        BAD_RESPONSE,
        CANNOT_SEND_REQUEST
    }

	/**
	 * Status that onTransfer hands, together with the dialog id, to each registered
	 * TransferCallBack.
	 */
	public static enum TransferState
	{
		SUCCESS,
		FAIL,
		PROGRESS
	}

	/**
	 * These lists are static, so they are shared by every caller in the process, and listeners
	 * stay registered until they are unregistered, cleared or replaced; how each list is pruned
	 * depends on its register method.
	 */
	private static List<LoginStateChangeResponse> loginStateChangeResponseCallBacks              = new ArrayList<LoginStateChangeResponse>();
	private static List<LoginStateChangeGUI> loginStateChangeGUICallBacks                        = new ArrayList<LoginStateChangeGUI>();
	private static List<EstablishedCallCallback> establishedCallCallbacks                        = new ArrayList<EstablishedCallCallback>();
	private static List<LoginStateChangeCallBack> loginStateChangeCallBacks                      = new ArrayList<LoginStateChangeCallBack>();
	private static List<TerminatedCallCallBack> terminatedCallCallBacks                          = new ArrayList<TerminatedCallCallBack>();
	private static List<IncomingMessageCallCallBack> incomingMessageCallCallBack                 = new ArrayList<IncomingMessageCallCallBack>();
	private static List<CallLogsChangeCallBack> callLogsChangeCallBack                           = new ArrayList<CallLogsChangeCallBack>();
	private static List<SipStateChangeCallBack> sipStateChangeCallBack                           = new ArrayList<SipStateChangeCallBack>();
	private static List<ActiveCallsChangeCallBack> activeCallsChangeCallBack                     = new ArrayList<ActiveCallsChangeCallBack>();
	private static List<EarlyMediaCallback> earlyMediaCallCallback                               = new ArrayList<EarlyMediaCallback>();
	private static List<ReiniviteCallback> reinviteCallback                                      = new ArrayList<ReiniviteCallback>();
	/**
	 * The register method for this list appends without clearing or capping, unlike most others
	 * here, so it can hold many listeners, including the same one more than once.
	 */
	private static final List<TransferCallBack> transferCallbacks                                = new ArrayList<TransferCallBack>();
	private static List<StunCallBack> stunCallBacks                                              = new ArrayList<StunCallBack>();
	private static List<ContactListAction> contactListActionCallback                             = new ArrayList<ContactListAction>();
	private static List<RecentCallListAction> recentCallListActionCallback                       = new ArrayList<RecentCallListAction>();
	private static List<RemoteSipMessageIncomingCallResultCallBack> remoteSipMessageIncomingCallResultCallBacks = new ArrayList<RemoteSipMessageIncomingCallResultCallBack>();

    /**
     * Registering the same object twice makes onTransfer call it twice, and a single unregister
     * call then removes only the first copy, because ArrayList.remove drops one matching element.
     */
    public static void registerTransferCallBack(TransferCallBack callback)
    {
        transferCallbacks.add(callback);
    }

    public static void unregisterTransferCallBack(TransferCallBack callback)
    {
        transferCallbacks.remove(callback);
    }

    /**
     * The for-each loop uses the ArrayList iterator, so a listener that registers or unregisters a
     * TransferCallBack from inside onTransferEvent makes the next iteration step throw
     * ConcurrentModificationException.
     */
    public static void onTransfer(String dialogId, TransferState status)
    {
        for (TransferCallBack callback : transferCallbacks)
        {
            callback.onTransferEvent(dialogId, status);
        }
    }

    /**
     * At most one StunCallBack is ever present, because registerStunCallBack clears the list
     * first; with none registered the result is dropped.
     */
    public static void onStunResponse(Session session, StunResult result)
    {
        for (StunCallBack callback : stunCallBacks)
        {
            callback.stunResponse(session, result);
        }
    }

	/**
	 * The index loop rereads size() on each pass, so a listener added during dispatch is also
	 * called in the same pass; only the latest registered listener is normally present.
	 */
	public static void establishedCall(String key) {
		if (establishedCallCallbacks == null)
			return;

		for (int i = 0; i < establishedCallCallbacks.size(); i++) {
			establishedCallCallbacks.get(i).establishedCall(key);
		}
	}

	public static void loginStateChanged() {
		if (loginStateChangeCallBacks == null)
			return;

		for (int i = 0; i < loginStateChangeCallBacks.size(); i++) {
			loginStateChangeCallBacks.get(i).loginStateChange();
		}
	}

	/**
	 * Calls the interface method LoginStateChangeResponse, whose name differs from this
	 * dispatcher's only in its capital first letter.
	 */
	public static void loginStateChangeResponse() {
		if (loginStateChangeResponseCallBacks == null)
			return;

		for (int i = 0; i < loginStateChangeResponseCallBacks.size(); i++) {
			loginStateChangeResponseCallBacks.get(i)
					.LoginStateChangeResponse();
		}
	}

	/**
	 * Unlike the neighbouring dispatchers, this one can reach up to eleven listeners, called
	 * oldest first, because registration only trims the list instead of clearing it.
	 */
	public static void loginStateChangedGUI() {
		if (loginStateChangeGUICallBacks == null)
			return;

		for (int i = 0; i < loginStateChangeGUICallBacks.size(); i++) {
			loginStateChangeGUICallBacks.get(i).loginStateChangeGUI();
		}
	}

	/**
	 * The SIP response and error code are passed unchanged to at most two listeners, the older of
	 * the two being called first.
	 */
	public static void terminateCall(SipResponse sipResponse, int errorCode) {
		if (terminatedCallCallBacks == null)
			return;

		for (int i = 0; i < terminatedCallCallBacks.size(); i++) {
			terminatedCallCallBacks.get(i).terminatedCall(sipResponse,
					errorCode);
		}
	}

	public static void incomingMessage(String sender, String body) {
		if (incomingMessageCallCallBack == null)
			return;

		for (int i = 0; i < incomingMessageCallCallBack.size(); i++) {
			incomingMessageCallCallBack.get(i).incomingMessage(sender, body);
		}
	}

	public static void callLogChange() {
		if (callLogsChangeCallBack == null)
			return;

		for (int i = 0; i < callLogsChangeCallBack.size(); i++) {
			callLogsChangeCallBack.get(i).callLogChange();
		}
	}

	/**
	 * Iterates with for-each, so a listener that registers or unregisters an early-media callback
	 * during the call triggers ConcurrentModificationException.
	 */
	public static void earlyMedia() {
		for (EarlyMediaCallback element : earlyMediaCallCallback) {
			element.earlyMediaEstablished();
		}
	}

	/**
	 * Both flags are forwarded as given to the single reinvite listener kept by
	 * registerReiniviteCallback.
	 */
	public static void reinviteAction(boolean isOutGoingcall, boolean isVideo) {
		for (ReiniviteCallback element : reinviteCallback) {
			element.reinviteResponse(isOutGoingcall, isVideo);
		}
	}

	/**
	 * The searchAll flag is passed straight through to the one contact-list listener kept by
	 * registration.
	 */
	public static void ContactListEcexuteAction(boolean searchAll) {
		if (contactListActionCallback == null)
			return;

		for (int i = 0; i < contactListActionCallback.size(); i++) {
			contactListActionCallback.get(i).ContactListEcexuteAction(searchAll);
		}
	}

	/**
	 * Forwards the response type from RemoteSipMessageObject to the single listener left by the
	 * last registration.
	 */
	public static void remoteSipMessageIncomingCallResultEvent(RemoteSipMessageObject.RemoteSipResponseType type) {
		if (remoteSipMessageIncomingCallResultCallBacks == null)
			return;

		for (int i = 0; i < remoteSipMessageIncomingCallResultCallBacks.size(); i++) {
			remoteSipMessageIncomingCallResultCallBacks.get(i).remoteSipMessageIncomingCallResultEvent(type);
		}
	}

	/**
	 * The searchAll flag is passed straight through to the one recent-call listener kept by
	 * registration.
	 */
	public static void recentCallListEcexuteAction(boolean searchAll) {
		if (recentCallListActionCallback == null)
			return;

		for (int i = 0; i < recentCallListActionCallback.size(); i++) {
			recentCallListActionCallback.get(i).recentCallListEcexuteAction(searchAll);
		}
	}

	/**
	 * Hands the dialog state to the latest registered SIP-state listener only.
	 */
	public static void sipStateChange(DialogState state) {
		if (sipStateChangeCallBack == null)
			return;

		for (int i = 0; i < sipStateChangeCallBack.size(); i++) {
			sipStateChangeCallBack.get(i).sipStateChange(state);
		}
	}

	public static void activeCallsChange() {
		if (activeCallsChangeCallBack == null)
			return;

		for (int i = 0; i < activeCallsChangeCallBack.size(); i++) {
			activeCallsChangeCallBack.get(i).activeCallsChange();
		}
	}

	/**
	 * Removes the callback only if it is still in the list, compared with equals; an unknown or
	 * already replaced callback leaves the list as it is.
	 */
	public static void unregisterLoginStateChangeResponse(
			LoginStateChangeResponse callBack) {
		loginStateChangeResponseCallBacks.remove(callBack);
	}

	/**
	 * Clearing before adding makes this a replace: the previous listener stops receiving events
	 * without being told, and its later unregister call finds nothing, so it cannot remove the
	 * newer listener.
	 */
	public static void registerLoginStateChangeResponse(
			LoginStateChangeResponse callBack) {
		loginStateChangeResponseCallBacks.clear();
		loginStateChangeResponseCallBacks.add(callBack);
	}

	/**
	 * Drops every login GUI listener at once, the only way to empty this list short of
	 * unregistering each one.
	 */
	public static void clearLoginStateChangeGUICallBack() {
		loginStateChangeGUICallBacks.clear();
	}

	/**
	 * Trims before adding, so the list tops out at eleven: with eleven entries, size 11 > 10
	 * removes index 0, leaving ten, then the add brings it back to eleven. The evicted listener is
	 * the oldest one and is dropped without notice.
	 */
	public static void registerLoginStateChangeGUICallBack(
			LoginStateChangeGUI callBack) {
		if (loginStateChangeGUICallBacks.size() > 10) {
			loginStateChangeGUICallBacks.remove(0);
		}
		loginStateChangeGUICallBacks.add(callBack);
	}

	public static void unregisterLoginStateChangeGUICallBack(
			LoginStateChangeGUI callBack) {
		loginStateChangeGUICallBacks.remove(callBack);
	}

	/**
	 * Replace semantics: any earlier login-state listener is discarded.
	 */
	public static void registerLoginStateChangeCallBack(
			LoginStateChangeCallBack callBack) {
		loginStateChangeCallBacks.clear();
		loginStateChangeCallBacks.add(callBack);
	}

	public static void unregisterLoginStateChangeCallBack(
			LoginStateChangeCallBack callBack) {
		loginStateChangeCallBacks.remove(callBack);
	}

	/**
	 * Replace semantics: only this early-media listener will be called by earlyMedia.
	 */
	public static void registerEarlyMediaCallBack(EarlyMediaCallback callBack) {
		earlyMediaCallCallback.clear();
		earlyMediaCallCallback.add(callBack);
	}

	public static void unregisterEarlyMediaCallBack(EarlyMediaCallback callBack) {
		earlyMediaCallCallback.remove(callBack);
	}

	public static void registerReiniviteCallback(ReiniviteCallback callBack) {
		reinviteCallback.clear();
		reinviteCallback.add(callBack);
	}

	public static void unregisterReiniviteCallback(ReiniviteCallback callBack) {
		reinviteCallback.remove(callBack);
	}

	/**
	 * Keeps at most two listeners: with two entries, size 2 > 1 removes the oldest, leaving one,
	 * then this callback is added as the second. With zero or one entry nothing is removed.
	 */
	public static void registerTerminatedCallCallBack(
			TerminatedCallCallBack callBack) {
		if (terminatedCallCallBacks.size() > 1) {
			terminatedCallCallBacks.remove(0);
		}
		terminatedCallCallBacks.add(callBack);
	}

	public static void unregisterTerminatedCallCallBack(
			TerminatedCallCallBack callBack) {
		terminatedCallCallBacks.remove(callBack);
	}

	/**
	 * Replace semantics: establishedCall will reach only this listener.
	 */
	public static void registerEstablishedCallCallback(
			EstablishedCallCallback callBack) {
		establishedCallCallbacks.clear();
		establishedCallCallbacks.add(callBack);
	}

	public static void unregisterEstablishedCallCallback(
			EstablishedCallCallback callBack) {
		establishedCallCallbacks.remove(callBack);
	}

	/**
	 * Replace semantics: incomingMessage will reach only this listener.
	 */
	public static void registerIncomingMessageCallCallBack(
			IncomingMessageCallCallBack callBack) {
		incomingMessageCallCallBack.clear();
		incomingMessageCallCallBack.add(callBack);
	}

	public static void unregisterIncomingMessageCallCallBack(
			IncomingMessageCallCallBack callBack) {
		incomingMessageCallCallBack.remove(callBack);
	}

	public static void registerCallLogsChangeCallBack(
			CallLogsChangeCallBack callBack) {
		callLogsChangeCallBack.clear();
		callLogsChangeCallBack.add(callBack);
	}

	public static void unregisterCallLogsChangeCallBack(
			CallLogsChangeCallBack callBack) {
		callLogsChangeCallBack.remove(callBack);
	}

	public static void registerSipStateChangeCallBack(
			SipStateChangeCallBack callBack) {
		sipStateChangeCallBack.clear();
		sipStateChangeCallBack.add(callBack);
	}

	public static void unregisterSipStateChangeCallBack(
			SipStateChangeCallBack callBack) {
		sipStateChangeCallBack.remove(callBack);
	}

	public static void unregisterActiveCallsChangeCallBack(
			ActiveCallsChangeCallBack callBack) {
		activeCallsChangeCallBack.remove(callBack);
	}

	/**
	 * Replace semantics: activeCallsChange will reach only this listener.
	 */
	public static void registerActiveCallsChangeCallBack(
			ActiveCallsChangeCallBack callBack) {
		activeCallsChangeCallBack.clear();
		activeCallsChangeCallBack.add(callBack);
	}

    /**
     * Clears first, so a second StunCallBack replaces the first rather than joining it.
     */
    public static void registerStunCallBack(StunCallBack callBack)
    {
        stunCallBacks.clear();
        stunCallBacks.add(callBack);
    }

    public static void unregisterStunCallBack(StunCallBack callBack)
    {
        stunCallBacks.remove(callBack);
    }

	public static void registerContactListActionCallback(ContactListAction callBack) {
		contactListActionCallback.clear();
		contactListActionCallback.add(callBack);
	}

	public static void unregisterContactListActionCallback(ContactListAction callBack) {
		contactListActionCallback.remove(callBack);
	}

	public static void registerRecentCallListActionCallback(RecentCallListAction callBack) {
		recentCallListActionCallback.clear();
		recentCallListActionCallback.add(callBack);
	}

	public static void unregisterRecentCallListActionCallback(RecentCallListAction callBack) {
		recentCallListActionCallback.remove(callBack);
	}

	/**
	 * Replace semantics: only this listener receives remote SIP incoming-call results.
	 */
	public static void registerRemoteSipMessageIncomingCallResultCallBack(RemoteSipMessageIncomingCallResultCallBack callBack) {
		remoteSipMessageIncomingCallResultCallBacks.clear();
		remoteSipMessageIncomingCallResultCallBacks.add(callBack);
	}

	public static void unregisterRemoteSipMessageIncomingCallResultCallBack(RemoteSipMessageIncomingCallResultCallBack callBack) {
		remoteSipMessageIncomingCallResultCallBacks.remove(callBack);
	}

	/**
	 * Each interface below is implemented by a UI listener and invoked only from its matching
	 * static dispatch method in this class.
	 */
	public interface EarlyMediaCallback {
		public void earlyMediaEstablished();
	}

	public interface IncomingMessageCallCallBack {
		public void incomingMessage(String user, String message);
	}

	/**
	 * Invoked by loginStateChangeResponse after the backend reports a login state change response.
	 */
	public interface LoginStateChangeResponse {
		public void LoginStateChangeResponse();
	}

	public interface LoginStateChangeGUI {
		public void loginStateChangeGUI();
	}

	public interface LoginStateChangeCallBack {
		public void loginStateChange();
	}

	/**
	 * errorCode is whatever value the caller of terminateCall supplied, passed through untouched.
	 */
	public interface TerminatedCallCallBack {
		public void terminatedCall(SipResponse sipResponse, int errorCode);
	}

	public interface EstablishedCallCallback {
		public void establishedCall(String key);
	}

	public interface CallLogsChangeCallBack {
		public void callLogChange();
	}

	public interface SipStateChangeCallBack {
		public void sipStateChange(DialogState state);
	}

	public interface ActiveCallsChangeCallBack {
		public void activeCallsChange();
	}

	public interface ReiniviteCallback {
		public void reinviteResponse(boolean isOutGoingcall, boolean isVideo);
	}

	/**
	 * searchFlag carries the searchAll value given to ContactListEcexuteAction.
	 */
	public interface ContactListAction {
		public void ContactListEcexuteAction(boolean searchFlag);
	}

	public interface RecentCallListAction {
		public void recentCallListEcexuteAction(boolean searchFlag);
	}

	public interface RemoteSipMessageIncomingCallResultCallBack {
		public void remoteSipMessageIncomingCallResultEvent(RemoteSipMessageObject.RemoteSipResponseType type);
	}

    /**
     * Receives the dialog id and TransferState exactly as passed to onTransfer.
     */
    public interface TransferCallBack
    {
        public void onTransferEvent(String dialogId, TransferState status);
    }

    /**
     * Receives the Session and StunResult exactly as passed to onStunResponse.
     */
    public interface StunCallBack
    {
        public void stunResponse(Session session, StunResult result);
    }
}
