/*
 * Default XMPPCallbacks implementation. An incoming message triggers the notification sound, a
 * notification and a badge refresh, unless the xmpp_ui_enable resource reads false or the sender
 * is the conversation currently shown. Connection-state changes go to every listener in a static
 * list shared by all instances. Subscription and group presence events are accepted and ignored.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;

public class XMPPCallbackHandler implements XMPPCallbacks {

	public interface XMPPStateChangedCallback {
		void xmppStateChanged(boolean xmppState);
	}
	
	public interface XMPPGroupChatPresenceChangeddCallbacks {
		void xmppGroupChatPresenceStateChanged(boolean a);
	}
	
	private static final String TAG = "XMPPCallbackHandler";
	/**
	 * Holds the jid or group id of the conversation on screen; when it is null, every message
	 * notifies.
	 */
	public static String CurrentJid;
	
	private static final List<XMPPStateChangedCallback> xmppStateChangedCallbacks = new ArrayList<XMPPCallbackHandler.XMPPStateChangedCallback>();
	private static final List<XMPPGroupChatPresenceChangeddCallbacks> xmppGroupChatPresenceChangeddCallbacks = new ArrayList<XMPPCallbackHandler.XMPPGroupChatPresenceChangeddCallbacks>();
	
	/**
	 * Listeners are called in registration order; registering one twice makes it called twice, and
	 * each unregister removes one occurrence.
	 */
	public static void registerXMPPStateChangedCallback(XMPPStateChangedCallback callback) {
		xmppStateChangedCallbacks.add(callback);
	}

	public static void unregisterXMPPStateChangedCallback(XMPPStateChangedCallback callback) {
		xmppStateChangedCallbacks.remove(callback);
	}

	public static void registerXMPPGroupChatPresenceCallback(XMPPGroupChatPresenceChangeddCallbacks callback) {
		xmppGroupChatPresenceChangeddCallbacks.add(callback);
	}
	
	public static void unregisterXMPPGroupChatPresenceCallback(XMPPGroupChatPresenceChangeddCallbacks callback) {
		xmppGroupChatPresenceChangeddCallbacks.remove(callback);
	}
	
	@Override
	public void incomingMessage(String from, String msg) {
		if (PicoUtils.getStringBoolean(R.string.xmpp_ui_enable)) {
			if (CurrentJid == null ||!CurrentJid.equals(from)) {
				PicoUtils.playNitificationSound();
				NotificationUtils.getInstance().addNotificationXMPPNewMessage(from,msg);
				// The badge count is read from the contacts table at the time the message arrives.
				NotificationUtils.getInstance().setBadge(XMPPContactsTable.getInstance().getUnreadMessagesCount());
			}
		}
	}

	@Override
	public void setConnectionState(boolean connected) {
		Log.d(TAG, "xmpp is connected " + connected);
		for (XMPPStateChangedCallback callback : xmppStateChangedCallbacks) {
			callback.xmppStateChanged(connected);
		}
	}
	
	@Override
	public void subscriptionRequest(String from, Presence presence) {
	}
	

	@Override
	public void groupChatPresenceChanged(String jid, Presence presence) {
	}
}
