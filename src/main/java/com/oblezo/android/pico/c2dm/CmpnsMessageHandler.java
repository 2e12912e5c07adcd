/*
 * Parses push payloads into CmpnsMessage objects and routes each one by its messageType attribute
 * to a handler. The string overload parses the payload and then dispatches it with a fresh Intent,
 * while the CmpnsMessage overload does the routing. Chat, joiner and custom-message handlers post
 * notifications. The incoming-call handler stores the call parameters in Prefs, turns push mode
 * on, and then either starts the push call in place or launches the main activity. All members are
 * static and share state only through Prefs, Prefs2 and the application context.
 */
package com.oblezo.android.pico.c2dm;

import android.content.Intent;

import com.ixlator.android.cmpnsclient.service.CmpnsMessage;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.CommercialMessageObject;
import com.oblezo.android.notification.CommercialMessageUtils;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.BasePicoStart;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.Date;

import org.json.JSONException;

public class CmpnsMessageHandler
{  
    /**
     * Milliseconds added to the current time when the push call parameters are stored, so a push
     * handled at time T gets the expiry T + 5000.
     */
    private static final long PUSH_EXPERETION_TIME_FROM_PUSH_MSG=5000L;
	
	private static final String TAG = "CmpnsMessageHandler";

	/**
	 * Attribute key whose value is compared against the message type constants below.
	 */
	public static final String xmpp_message_type = "messageType";
    //xmpp
    public static final String xmpp_new_message = "c.a.n.i.m"; 
    public static final String xmpp_new_message_multichat = "c.a.n.i.m.m";
    public static final String xmpp_new_joiner = "c.a.n.n.j";      
    public static final String costume_message = "c.a.n.c";    
    // pc panel
    public static final String new_social_joiner = "c.a.n.n.j.s";
    //call
    public static final String incoming_call = "c.a.n.i.c";
    //balance
    public static final String balance_update = "c.a.n.b";
    public static final String expireation_warning = "c.a.n.s.e.w";
	public static final String social_connection_approval = "c.a.n.s.p.a";
	public static final String missed_call = "c.a.n.m.c";
	
	/**
	 * Attribute keys read from an incoming call message; the localTag and remoteTag values are
	 * stored as the from and to parameters.
	 */
	private final static String incoming_call_attribute_callId="callId";
	private final static String incoming_call_attribute_callerId="callerId";
	private final static String incoming_call_attribute_localTag="localTag";
	private final static String incoming_call_attribute_remoteTag="remoteTag";
	private final static String incoming_call_attribute_MvpnsSipHost="MvpnsSipHost";
	private final static String incoming_call_attribute_MvpnsSipPort="MvpnsSipPort";
	private final static String incoming_call_attribute_SswTransportType="SswTransportType";

	/**
	 * Returns null both when the content is null and when the CmpnsMessage constructor throws
	 * JSONException, so callers only need one null check. The JSON error is logged, not rethrown.
	 */
	public static CmpnsMessage getCmpnsMessage(String pMessageContent){
		CmpnsMessage aCmpnsMessage=null;
		
		if (pMessageContent != null) {
            Log.d(TAG, "startApplication " + pMessageContent);
           try {
            	aCmpnsMessage = new CmpnsMessage(pMessageContent);
               
                Log.i(TAG, "Got a message of type "+ aCmpnsMessage.getDisplayType());
                Log.i(TAG, aCmpnsMessage.toString());
            } catch (JSONException e) {
                Log.e(TAG, "Oops", e);
            }
		}else{
			Log.d(TAG, "no message body to use");
		}
		
		return aCmpnsMessage;
	}	
/**
 * @return if message is handle by pico
 */
    public static boolean handleCmpnsMessage(String pMessageContent, boolean pIsAppOpen) {
    	// A fresh Intent is passed, so an incoming call launched through this overload carries no
    	// extras into the started activity.
    	return handleCmpnsMessage(getCmpnsMessage(pMessageContent), pIsAppOpen,new Intent());
    }
	/**
	 * Returns true whenever the message has a messageType attribute, whether or not any branch
	 * matched it. It returns false only for a null message or a missing type. The branches are
	 * checked in order and are exclusive. A new chat message is handled only while the app is
	 * closed. An incoming call is handled only while the app is closed or when the
	 * enable_foreground_push resource is true.
	 */
	public static boolean handleCmpnsMessage(CmpnsMessage pCmpnsMessage, boolean pIsAppOpen ,Intent startIntent) {
    	boolean isMessageHendle=false;
		if (pCmpnsMessage != null) {
			String msgType = pCmpnsMessage.getAttribute(xmpp_message_type);
			if (msgType != null) {
				if (msgType.equals(xmpp_new_message) &&(pIsAppOpen==false)) {
					handleXMPPMessage(pCmpnsMessage);
				} else if (msgType.equals(xmpp_new_message_multichat)) {
					handleXMPPMessageMultichat(pCmpnsMessage);
				} else if (msgType.equals(xmpp_new_joiner)) {
					handleXMPPNewJoiner(pCmpnsMessage);
				} else if (msgType.equals(balance_update)) {
					handleBalanceUpdate(pCmpnsMessage);
				} else if (msgType.equals(new_social_joiner)) {
					handleNewSocialJonier(pCmpnsMessage);
				} else if (msgType.equals(missed_call)) {
					handleMissedCall(pCmpnsMessage);
				} else if (msgType.equals(incoming_call)&&(!pIsAppOpen||PicoUtils.getStringBoolean(R.string.enable_foreground_push))) {
						handleCallMessage(startIntent,pCmpnsMessage);
				} else if (msgType.equals(expireation_warning)) {
					handleExpiratoinWarning(pCmpnsMessage);
				} else if (msgType.equals(social_connection_approval)) {
					handleSocialConnectionApproval(pCmpnsMessage);
				} else if (msgType.equals(costume_message)) {
					handleCostumeMessage(pCmpnsMessage);
				}
				isMessageHendle=true;
			}
		}
		return isMessageHendle;
	}
    /**
     * Passes the header, body and url attributes straight to a commercial message of type OTHER,
     * with the other two arguments set to null.
     */
    private static void handleCostumeMessage(CmpnsMessage pCmpnsMessage) {
//    	messageType --> costume_message (c.a.n.c)
//    	body
//    	url
//    	header
    	String header=pCmpnsMessage.getAttribute("header");
    	String body=pCmpnsMessage.getAttribute("body");
    	String url= pCmpnsMessage.getAttribute("url");
    	
    	CommercialMessageUtils.createCommercialMessage(CommercialMessageObject.CommercialMessageType.OTHER, null, null, body, header, url);
    	
	}
	/**
	 * Acts only when both the mode-change preference and the xmpp_ui_enable resource flag are
	 * true. It plays the sound before adding a notification keyed by the sender jid.
	 */
	private static void handleXMPPMessage(CmpnsMessage pCmpnsMessage) {
    	//messageType --> new_message (c.a.n.i.m) 
    	//jid
    	//body
		if(Prefs.getEnableApllicationOnModeChange()&&PicoUtils.getStringBoolean(R.string.xmpp_ui_enable)){
    	String attribute = pCmpnsMessage.getAttribute("jid");
    	String attribute2 = pCmpnsMessage.getAttribute("body");
    	PicoUtils.playNitificationSound();
    	NotificationUtils.getInstance().addNotificationXMPPNewMessage(attribute, attribute2);
		}
	}
    private static void handleXMPPMessageMultichat(CmpnsMessage pCmpnsMessage) {
    	//messageType -- > new_message_multichat (c.a.n.i.m.m)   	
    	//roomId
    	//body 
		if(Prefs.getEnableApllicationOnModeChange()&&PicoUtils.getStringBoolean(R.string.xmpp_ui_enable)){
    	// The room id takes the place that the jid has in single chats, so both kinds of message
    	// use the same notification method.
    	String attribute = pCmpnsMessage.getAttribute("roomId");
    	String attribute2 = pCmpnsMessage.getAttribute("body");
    	PicoUtils.playNitificationSound();
    	NotificationUtils.getInstance().addNotificationXMPPNewMessage(attribute, attribute2);
		}
	}
	/**
	 * Unlike the two chat handlers, no preference or resource flag guards this notification.
	 */
	private static void handleXMPPNewJoiner(CmpnsMessage pCmpnsMessage) {
		//"messageType -->"new_joiner" (c.a.n.n.j)
    	//body
		String attribute = pCmpnsMessage.getAttribute("body");
    	PicoUtils.playNitificationSound();
    	NotificationUtils.getInstance().addNotificationXMPPNewJoiner(attribute);
	}
	private static void handleBalanceUpdate(CmpnsMessage pCmpnsMessage) {
		//"messageType" --> update_balance (c.a.n.b)
    	//amount
    	//currency
    	//expirationDate
    	//eventType 
    	//eventIdentitfier 
    	//eventCost
		pCmpnsMessage.getAttribute("amount");
		pCmpnsMessage.getAttribute("currency");
		pCmpnsMessage.getAttribute("expirationDate");
		pCmpnsMessage.getAttribute("eventType");
		pCmpnsMessage.getAttribute("eventIdentitfier");
		pCmpnsMessage.getAttribute("eventCost");
	}
	private static void handleNewSocialJonier(CmpnsMessage pCmpnsMessage) {
		//"messageType" --> new joiner to social networks (c.a.n.n.j.s)
    	//socialId
    	//socialType 
    	//socialName 
    	//primaryPhoneNumber
		pCmpnsMessage.getAttribute("socialId");
		pCmpnsMessage.getAttribute("socialType");
		pCmpnsMessage.getAttribute("socialName");
		pCmpnsMessage.getAttribute("primaryPhoneNumber");
	}
	private static void handleMissedCall(CmpnsMessage pCmpnsMessage) {
		//"messageType" --> missed_call (c.a.n.m.c)
	}
    /**
     * Public so that a caller with its own start Intent can dispatch a call directly. The call is
     * dropped when the open session count equals the nr_of_sip_sessions resource: with the
     * resource set to "2" and two sessions open, it only logs and returns. Integer.valueOf throws
     * if the resource is not numeric.
     */
    public static void handleCallMessage(Intent startIntent,CmpnsMessage pCmpnsMessage) {
    	        	        	
    	//"messageType" --> incoming_call (c.a.n.i.c)
    	// callId 
    	// callerId 
    	// SswTransportType 
    	// MvpnsSipHost 
    	// MvpnsSipPort 
    	// localTag 
    	// remoteTag 
    	    
    
    	if(MVPhoneCommands.getSessions().size()==Integer.valueOf(AndroidAdapter.getContext().getString(R.string.nr_of_sip_sessions)).intValue()){
    		Log.d(TAG, "reached to the limit of sessions");
    	}else{ 
    		// The active-call lock and the disabled keyguard last only while the call is being
    		// started. Both are undone below, after startPushCall or startActivity returns.
    		BasePicoActivity.acquireActiveCallLock();
    		GUIUtils.disableKeyguard(AndroidAdapter.getContext());
	    	String callId =  pCmpnsMessage.getAttribute(incoming_call_attribute_callId);
	    	String callerId =  pCmpnsMessage.getAttribute(incoming_call_attribute_callerId);
	    	String from =  pCmpnsMessage.getAttribute(incoming_call_attribute_localTag);
	    	String to =  pCmpnsMessage.getAttribute(incoming_call_attribute_remoteTag);
	    	String sipHost =  pCmpnsMessage.getAttribute(incoming_call_attribute_MvpnsSipHost);
	    	String sipPort =  pCmpnsMessage.getAttribute(incoming_call_attribute_MvpnsSipPort);
	    	String sipTransporType =  pCmpnsMessage.getAttribute(incoming_call_attribute_SswTransportType);
	    	
	    	Log.d(TAG, "callId "+callId);
	    	Log.d(TAG, "callerId "+callerId+"999");
	    	Log.d(TAG, "from "+from);
	    	Log.d(TAG, "to "+to);
	    	Log.d(TAG, "MvpnsSipHost "+sipHost);
	    	Log.d(TAG, "MvpnsSipPort "+sipPort);
	    	Log.d(TAG, "transportType "+sipTransporType);
	    	
	    		// The parameters and their expiry are saved before push mode is switched on.
	    		Prefs.setPushModeCallParams(callId, callerId, from, to, sipHost, sipPort, sipTransporType,(new Date().getTime()+PUSH_EXPERETION_TIME_FROM_PUSH_MSG));
	    		
				Prefs.setPushMode(true);
				
				
				// When the app is open, the push call starts in-process after the settings are
				// initialised; otherwise the main GUI class is launched.
				if(Prefs.isAppOpen()){
					Prefs2.setBoolean(Prefs2.PF.PUSH_CALL_IN_FOREGROUND, true);
					LoginManager.initClrwSettings();
					BasePicoStart.startPushCall();
				}else{
					// Reuses the given Intent so that its extras reach the activity. NEW_TASK is
					// required to start an activity from a non-activity context, and SINGLE_TOP
					// reuses an instance already at the top of the stack.
					startIntent.setClass(AndroidAdapter.getContext(), PicoUtils.getMainGuiClass());
					startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					AndroidAdapter.getContext().startActivity(startIntent);
				}
	    GUIUtils.enableKeyguard(AndroidAdapter.getContext());
	    BasePicoActivity.releaseActiveCallLock();
	    GUIUtils.enableKeyguard(AndroidAdapter.getContext());
	     }
	}
	private static void handleExpiratoinWarning(CmpnsMessage pCmpnsMessage) {
		//"messageType" --> expirationDate_warning (c.a.n.s.e.w)
    	//remainingDays 
    	//eventDate 
		pCmpnsMessage.getAttribute("remainingDays");
		pCmpnsMessage.getAttribute("eventDate");
	}


	private static void handleSocialConnectionApproval(CmpnsMessage pCmpnsMessage) {
		//social_connection_approval - "c.a.n.s.p.a"
		//body
		pCmpnsMessage.getAttribute("body");
	}	
}
