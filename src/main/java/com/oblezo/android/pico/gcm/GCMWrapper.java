/*
 * Takes Google Cloud Messaging callbacks through a single shared instance, handles registration
 * through GCMRegistrar, and routes each incoming push by its extras. onMessage first tries to read
 * the extras as a commercial message. If that fails, the "type" extra and then the "messageType"
 * extra decide the route: sync missed calls, create a commercial notification, or copy chosen
 * extras into attributes of a CmpnsMessage that is broadcast as JSON within this package. The
 * static missedCallPushListener is shared state that outside code sets to hear missed-call
 * numbers.
 */
package com.oblezo.android.pico.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixlator.android.cmpnsclient.data.Attribute;
import com.google.android.gcm.GCMRegistrar;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.CommercialMessageObject;
import com.oblezo.android.notification.CommercialMessageUtils;
import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.gcm.MissedCall.MissedCalls;
import com.oblezo.android.pico.gcm.json.BezeqMessage;
import com.oblezo.android.pico.gcm.json.CmpnsMessage;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;
import java.util.List;

public class GCMWrapper implements GCMListener{
	
	/**
	 * Called from onMessage with the caller number taken from the "f" extra.
	 */
	public static interface MissedCallPushListener {
		void onMissedCall(String number);
	}
	
    /**
     * Null unless set elsewhere; when null, the missed number is dropped but missed calls are
     * still synced.
     */
    public static MissedCallPushListener missedCallPushListener;
    
	private static final String TAG = "GCMWrapper";
	private static GCMWrapper instance;
	
	/**
	 * Each key is used twice: to read the push extra and as the attribute name in the broadcast
	 * message, so renaming one renames both.
	 */
	private static final String incoming_call_attribute_callId = "callId";
	private static final String incoming_call_attribute_callerId = "callerId";
	private static final String incoming_call_attribute_localTag = "localTag";
	private static final String incoming_call_attribute_remoteTag = "remoteTag";
	private static final String incoming_call_attribute_MvpnsSipHost = "MvpnsSipHost";
	private static final String incoming_call_attribute_MvpnsSipPort = "MvpnsSipPort";
	private static final String incoming_call_attribute_SswTransportType = "SswTransportType";
	
	private static final String custom_body = "body";
	/**
	 * The title attribute is read from the "header" extra, not "title".
	 */
	private static final String custom_title = "header";
	private static final String custom_url = "url";
	private static final String custom_message_id = "id";
	
	private static final String xmpp_jid = "jid";
	private static final String xmpp_roomId = "roomId";
	private static final String xmpp_body = "body";
	

	/**
	 * Extra key whose value is matched against PushMessageType codes.
	 */
	private static final String PUSH_TYPE = "type";
	
	public static final String PUSH_STATE_ACTION = "com.ixlator.android.cmpns.action.PUSH_STATE";
	
	/**
	 * Maps the single-letter codes of the "type" extra to push kinds, with OTHER as the fallback.
	 */
	public enum PushMessageType {
		OTHER(""),
		/** allows receiving incoming call from server */
		PUSH_INCOMING_CALL("c"),
		/** allows discovering of missed calls from server */
		PUSH_MISSED_CALL("m");

		private final String value;

		private PushMessageType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Returns PushMessageType enum by given string.
		 * @param type string representing push message type
		 * @return push message type, or OTHER if none matches
		 */
		public static PushMessageType findValue(String type) {
			// A null or unknown code matches nothing, because equals(null) is false, and falls
			// through to OTHER; "m" gives PUSH_MISSED_CALL.
			for (PushMessageType tmp : PushMessageType.values()) {
				if (tmp.value.equals(type)) {
					return tmp;
				}
			}
			return OTHER;
		}
	}
	
	
	/**
	 * Synchronized so that two threads making the first call still end up sharing one instance.
	 */
	public static synchronized GCMWrapper getInstance() {
		if (instance == null) {
			instance = new GCMWrapper();
		}
		return instance;
	}
	
    /**
     * Initializes GCM registration.
     * 
     * @param senderId GCM Sender ID.
     */
    public void initGCM(String senderId) {
		Context context = AndroidAdapter.getContext();
		try {
			// These checks throw when the device or manifest cannot use GCM; the method then logs
			// and returns without registering.
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
		} catch (Exception e) {
			Log.e(TAG, "can't use GCM " + e);
			return;
		}

		// Registers only when no ID is stored yet; GCMRegistrar completes registration
		// asynchronously.
		if (!isRegistered()) {
			GCMRegistrar.register(context, senderId);
		} else {
			Log.v(TAG, "Already registered");
			Log.i(TAG, "Device regId = " + getRegistrationId());
		}
    }
    
    /**
     * Checks whether the device has a GCM registration ID.
     * 
     * @return <tt>true</tt> if a registration ID exists.
     */
    public boolean isRegistered() {
    	return getRegistrationId() != null;
    }
    
    /**
     * Attempts to get device ID.
     * 
     * @return device ID or <tt>null</tt> if not exists.
     */
    public String getRegistrationId() {
        String regId = GCMRegistrar.getRegistrationId(AndroidAdapter.getContext());
        // GCMRegistrar reports "not registered" as an empty string; turning it into null is what
        // isRegistered tests.
        if (regId.equals("")) {
        	regId = null;
        }
        return regId;
    }
    
    /**
     * Passes the SIP user name from the login parameters and the minimum missed-call gap from the
     * CMS attributes to MissedCalls.
     */
    public static void initMissedCallParams() {
		SipParams params = LoginManager.getSipParams();
		String sipUser = params.getSipUserName();
		int interval = CmsAttributeWrapper.getInstance().getMinMissedCallDurationGap();
		MissedCalls.initMissedCallParams(AndroidAdapter.getContext(), sipUser, interval);
	}
    
    private CmpnsMessage createIncomingCallMessageObject(Bundle extras) {
		CmpnsMessage message = new CmpnsMessage("1", "2", "3");
		// Bundle.getString gives null for a missing key, so absent extras become attributes with
		// null values instead of being skipped.
		List<Attribute> attributes = new ArrayList<Attribute>();
		attributes.add(new Attribute(incoming_call_attribute_callId, extras.getString(incoming_call_attribute_callId)));
		attributes.add(new Attribute(incoming_call_attribute_callerId, extras.getString(incoming_call_attribute_callerId)));
		attributes.add(new Attribute(incoming_call_attribute_localTag, extras.getString(incoming_call_attribute_localTag)));
		attributes.add(new Attribute(incoming_call_attribute_remoteTag, extras.getString(incoming_call_attribute_remoteTag)));
		attributes.add(new Attribute(incoming_call_attribute_MvpnsSipHost, extras.getString(incoming_call_attribute_MvpnsSipHost)));
		attributes.add(new Attribute(incoming_call_attribute_MvpnsSipPort, extras.getString(incoming_call_attribute_MvpnsSipPort)));
		attributes.add(new Attribute(incoming_call_attribute_SswTransportType, extras.getString(incoming_call_attribute_SswTransportType)));
		message.setAttribute(attributes);
		return message;
	}
    
    private CmpnsMessage createCustomMessageObject(Bundle extras) {
		CmpnsMessage message = new CmpnsMessage("1", "2", "3");
		List<Attribute> attributes = new ArrayList<Attribute>();
		attributes.add(new Attribute(custom_body, extras.getString(custom_body)));
		attributes.add(new Attribute(custom_title, extras.getString(custom_title)));
		attributes.add(new Attribute(custom_url, extras.getString(custom_url)));
		attributes.add(new Attribute(custom_message_id, extras.getString(custom_message_id)));
		// messageType is copied so that onMessage can read it back through getAttribute for the
		// commercial notification.
		attributes.add(new Attribute("messageType", extras.getString("messageType")));
		message.setAttribute(attributes);
		return message;
	}
    
    private CmpnsMessage createXMPPMessageObject(Bundle extras) {
		CmpnsMessage message = new CmpnsMessage("1", "2", "3");
		List<Attribute> attributes = new ArrayList<Attribute>();
		attributes.add(new Attribute(xmpp_jid, extras.getString(xmpp_jid)));
		attributes.add(new Attribute(xmpp_roomId, extras.getString(xmpp_roomId)));
		attributes.add(new Attribute(xmpp_body, extras.getString(xmpp_body)));
		attributes.add(new Attribute("messageType", extras.getString("messageType")));
		message.setAttribute(attributes);
		return message;
	}
    
	private void callReciver(Context context, CmpnsMessage message) {
		try {
			Intent intentStart = new Intent();
			intentStart.setAction("com.ixlator.android.cmpns.action.START");
			// Restricting the broadcast to this package keeps the message JSON within this app's
			// own receivers.
			intentStart.setPackage(context.getPackageName());
			intentStart.putExtra("message", message.toJsonString());

			// Send the intentStart
			context.sendBroadcast(intentStart);
		} catch (Exception e) {
			// Any failure, including building the JSON, is logged and the message is dropped.
			Log.e("CmpnsService", "Oops", e);
		}
	}
	
	
    
	@Override
	public void onRegistered(Context context, String regId) {
		Log.i(TAG, "Device registered: regId = " + regId);
	}

	@Override
	public void onUnregistered(Context context, String regId) {
		Log.i(TAG, "Device unregistered");
	}

	@Override
	public void onMessage(Context context, Intent intent) {
		Log.i(TAG, "Received message. Extras: " + intent.getExtras());
		Bundle extras = intent.getExtras();
		BezeqMessage bezeqMessage = new BezeqMessage(extras);
		// A valid commercial message ends handling here, so none of the push-type routing below
		// runs for it.
		if (bezeqMessage.isValid()) {
			CommercialMessageUtils.createCommercialMessage(CommercialMessageObject.CommercialMessageType.BEZEQ, bezeqMessage.messageId,
					bezeqMessage.action, bezeqMessage.text, bezeqMessage.title, bezeqMessage.url);
		} else {
			PushMessageType type = PushMessageType.OTHER;
			// Any exception while reading the type leaves OTHER in place, so routing goes on to
			// the messageType checks.
			try {
				type = PushMessageType.findValue(extras.getString(PUSH_TYPE));
			} catch (Exception e) {}
			// Only PUSH_MISSED_CALL returns early; PUSH_INCOMING_CALL and OTHER both go on to the
			// messageType dispatch.
			switch (type) {
		
		    case PUSH_MISSED_CALL:
		    	MissedCalls.startSyncMissedCalls(context);
		    	return;
			}
			
			CmpnsMessage cm = null;
			String messageType = extras.getString("messageType");
			// With no messageType the push is treated as an incoming call; a non-null value that
			// matches none of the three codes is treated as an XMPP message.
			if(messageType != null) {
				if(messageType.equals("c.a.n.m.c")) {
					if(missedCallPushListener != null){
						String missedNumber = extras.getString("f");
						missedCallPushListener.onMissedCall(missedNumber);
					}
					// The sync runs whether or not a listener was told, and nothing is broadcast.
					MissedCalls.startSyncMissedCalls(context);
					return;
				} else if(messageType.equals("c.a.n.i.c")) {
					cm = createIncomingCallMessageObject(extras);
				} else if(messageType.equals("c.a.n.c")) {
					cm = createCustomMessageObject(extras);
					// Custom messages become a local commercial notification of type OTHER instead
					// of a broadcast, with messageType passed as the action argument.
					CommercialMessageUtils.createCommercialMessage(CommercialMessageObject.CommercialMessageType.OTHER, cm.getAttribute(custom_message_id),
							cm.getAttribute("messageType"), cm.getAttribute(custom_body), cm.getAttribute(custom_title),
							cm.getAttribute(custom_url));
					return;
				} else {
					cm = createXMPPMessageObject(extras);
				}
			} else {
				cm = createIncomingCallMessageObject(extras);
			}
			// Incoming-call and XMPP messages are the only ones that reach this broadcast.
			callReciver(context, cm);
		}
	}

	@Override
	public void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification: " + total);
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
	}

	@Override
	public boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "Received recoverable error: " + errorId);
		// Always reports false after logging.
		return false;
	}

}
