/*
 * Turns custom SIP messages into call actions on this device and builds the outgoing ones. Every
 * field travels in a SIP header whose name is an enum constant's name, and whose value is another
 * constant's name. Incoming messages go through handleSipMessage, which parses headers into a
 * RemoteSipMessageObject and then executeRemoteSipMessageAction. That method starts a video call
 * on the dial pad, shows an incoming-call popup, or passes an answer to the UI callbacks. The
 * three send methods build the matching header lists and send them through
 * MVPhoneCommands.sendMessage to a remote account read from CmsAttributeWrapper.
 */
package com.oblezo.android.pico.remote;

import android.content.Intent;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.pico.DialPadActivity;
import com.oblezo.android.pico.PopUpActivity;
import com.oblezo.android.pico.PopUpActivity.PopupType;
import com.oblezo.android.pico.remote.RemoteSipMessageObject.RemoteSipRequestType;
import com.oblezo.android.pico.remote.RemoteSipMessageObject.RemoteSipResponseType;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;
import java.util.List;

public class RemoteClientManager
{
    /**
     * Header whose body names the RemoteSipMessageType. The sender and the parser must use this
     * exact string.
     */
    public static final String REMOTE_SIP_MESSAGE_TYPE = "REMOTE_SIP_MESSAGE_TYPE";
    private static final String TAG = "RemoteClientManager";

    /**
     * Constant names are sent as header values and read back with valueOf, so renaming a constant
     * breaks the exchange unless the other end changes too.
     */
    public enum RemoteSipMessageType
    {
        REMOTE_SIP_MESSAGE_CALLING_ACTION,
        REMOTE_SIP_MESSAGE_INCOMING_REQUEST_ACTION,
        REMOTE_SIP_MESSAGE_INCOMING_RESPONSE_ACTION,
    }

    /**
     * Each constant's name is used as the header name for one data field.
     */
    public enum RemoteSipMessageData
    {
        REMOTE_SIP_MESSAGE_PHONE_NUMBER,
        REMOTE_SIP_MESSAGE_RESPONSE_TYPE,
        REMOTE_SIP_MESSAGE_REQUEST_TYPE,
    }

    /**
     * A message with no type header, or with a field that fails to parse, is logged and dropped
     * without any action.
     */
    public static void handleSipMessage(SipMessage sipMessage)
    {
        RemoteSipMessageObject remoteSipMessageObject = getRemoteSipMessageObjectFromSipMessage(sipMessage);

        if(remoteSipMessageObject == null)
        {
            Log.d(TAG, "RemoteSipMessageObject wasn't found");
            return;
        }

        executeRemoteSipMessageAction(remoteSipMessageObject);
    }

    public static void executeRemoteSipMessageAction(RemoteSipMessageObject remoteSipMessageObject)
    {
        switch (remoteSipMessageObject.getMssageType())
        {
            case REMOTE_SIP_MESSAGE_CALLING_ACTION:
                Log.d(TAG,"start remote video call");

                // DialPadActivity reads the RemoteUID and StartVideoCall extras to dial the given
                // number with video.
                Intent i = new Intent(AndroidAdapter.getContext(), DialPadActivity.class);

                String remotePhoneNumberUid = remoteSipMessageObject.getPhoneNumber();

                i.putExtra("RemoteUID", remotePhoneNumberUid);
                i.putExtra("StartVideoCall", Boolean.TRUE);
                // Android requires this flag when the starting context is not an Activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AndroidAdapter.getContext().startActivity(i);
                break;
            case REMOTE_SIP_MESSAGE_INCOMING_REQUEST_ACTION:
                Log.d(TAG,"show remote incoming call ");

                // Stops the ringtone before the popup takes over the incoming call.
                RingManager.stopMusic();

                Log.d(TAG,"not in call unloack phone");
                // The keyguard is enabled again only in sendIncomingResultRemoteSipMessage after
                // the user answers, so the two calls must stay paired.
                GUIUtils.disableKeyguard(AndroidAdapter.getContext());

                Intent intentPopup = new Intent(AndroidAdapter.getContext(), PopUpActivity.class);
                intentPopup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Only WITH_VIDEO selects the video popup; WITHOUT_VIDEO or a null request type
                // gives the plain incoming-call popup.
                boolean withVideo = remoteSipMessageObject.getRequestTypeType() == RemoteSipMessageObject.RemoteSipRequestType.WITH_VIDEO;
                intentPopup.putExtra("popup_option",
                        withVideo ? PopupType.REMOTE_SIP_MESSAGE_INCOMING_CALL_WITH_VIDEO:
                                PopupType.REMOTE_SIP_MESSAGE_INCOMING_CALL);

                AndroidAdapter.getContext().startActivity(intentPopup);
                break;
            case REMOTE_SIP_MESSAGE_INCOMING_RESPONSE_ACTION:
                // Passes ACCEPT, REJECT or ACCEPT_WITH_VIDEO on to the UI callback handler.
                CallBackHandler.remoteSipMessageIncomingCallResultEvent(remoteSipMessageObject.getResponseType());
                break;
        }
    }

    /**
     * Returns null when the type header is absent, or when any step throws. For example, type
     * REMOTE_SIP_MESSAGE_INCOMING_REQUEST_ACTION with request type WITH_VIDEO yields an object
     * with type, phone number and requestType set, and responseType left null.
     */
    private static RemoteSipMessageObject getRemoteSipMessageObjectFromSipMessage(SipMessage sipMessage)
    {
        SipHeader typeHeader = sipMessage.getHeader(REMOTE_SIP_MESSAGE_TYPE, true);
        if(typeHeader == null)
        {
            return null;
        }

        RemoteSipMessageObject remoteSipMessageObject = new RemoteSipMessageObject();
        try
        {
           // valueOf needs an exact, case-sensitive constant name; any other body throws
           // IllegalArgumentException, which the catch below turns into null.
           RemoteSipMessageType remoteSipMessageType = RemoteSipMessageType.valueOf(typeHeader.getBody());
            switch (remoteSipMessageType)
            {
                case REMOTE_SIP_MESSAGE_CALLING_ACTION:
                    //Type
                    remoteSipMessageObject.setMssageType(remoteSipMessageType);

                    //Phone Number
                    SipHeader phoneNumberHeader = sipMessage.getHeader(RemoteSipMessageData.REMOTE_SIP_MESSAGE_PHONE_NUMBER.toString(), true);
                    remoteSipMessageObject.setPhoneNumber(phoneNumberHeader.getBody());
                    break;
                case REMOTE_SIP_MESSAGE_INCOMING_REQUEST_ACTION:
                    //Type
                    remoteSipMessageObject.setMssageType(remoteSipMessageType);

                    //Phone Number
                    SipHeader incomingPhoneNumberHeader = sipMessage.getHeader(RemoteSipMessageData.REMOTE_SIP_MESSAGE_PHONE_NUMBER.toString(), true);
                    remoteSipMessageObject.setPhoneNumber(incomingPhoneNumberHeader.getBody());

                    //Incoming call with video option
                    SipHeader incomingOptionTypeHeader = sipMessage.getHeader(RemoteSipMessageData.REMOTE_SIP_MESSAGE_REQUEST_TYPE.toString(), true);
                    remoteSipMessageObject.setRequestType(RemoteSipRequestType.valueOf(incomingOptionTypeHeader.getBody()));
                    break;
                case REMOTE_SIP_MESSAGE_INCOMING_RESPONSE_ACTION:
                    //Type
                    remoteSipMessageObject.setMssageType(remoteSipMessageType);

                    //Calling result Type
                    SipHeader incomingResponseTypeHeader = sipMessage.getHeader(RemoteSipMessageData.REMOTE_SIP_MESSAGE_RESPONSE_TYPE.toString(), true);
                    remoteSipMessageObject.setResultType(RemoteSipResponseType.valueOf(incomingResponseTypeHeader.getBody()));
                    break;
                default:
                    remoteSipMessageObject = null;
            }
        }
        catch (Exception e)
        {
            // Any failure discards the partly filled object, so callers never receive an object
            // with missing fields from this method.
            Log.e(TAG,"getRemoteSipMessageObjectFromSipMessage error: "+e);
            remoteSipMessageObject = null;
        }

        return remoteSipMessageObject;
    }

    /**
     * Sends the user's answer to an incoming call to the account from getRemoteSipAccountServer.
     * It then re-enables the keyguard that the incoming-request case disabled.
     */
    public static void sendIncomingResultRemoteSipMessage(RemoteSipResponseType remoteSipResponseType)
    {
        String toSend = CmsAttributeWrapper.getInstance().getRemoteSipAccountServer();

        List<SipHeader> sipHeadersList = new ArrayList<SipHeader>();

        SipHeader SipHeaderType = new SipHeader(REMOTE_SIP_MESSAGE_TYPE.toString(),RemoteSipMessageType.REMOTE_SIP_MESSAGE_INCOMING_RESPONSE_ACTION
                .toString());
        sipHeadersList.add(SipHeaderType);

        SipHeader SipHeaderResponseType = new SipHeader(RemoteSipMessageData.REMOTE_SIP_MESSAGE_RESPONSE_TYPE.toString(),remoteSipResponseType.toString());
        sipHeadersList.add(SipHeaderResponseType);

        // All data rides in the headers; the body carries nothing the parser reads.
        MVPhoneCommands.sendMessage(toSend, "".getBytes(), "text/plain", sipHeadersList);

        GUIUtils.enableKeyguard(AndroidAdapter.getContext());
    }

    /**
     * Sends an incoming-call notice with the caller's number and video option to the account from
     * getRemoteSipAccountClient. The receiver shows its popup through handleSipMessage.
     */
    public static void sendIncomingRequestRemoteSipMessage(String phoneNumber, RemoteSipRequestType remoteSipRequestType)
    {
        String toSend = CmsAttributeWrapper.getInstance().getRemoteSipAccountClient();

        List<SipHeader> sipHeadersList = new ArrayList<SipHeader>();

        SipHeader SipHeaderType = new SipHeader(REMOTE_SIP_MESSAGE_TYPE.toString(),RemoteSipMessageType.REMOTE_SIP_MESSAGE_INCOMING_REQUEST_ACTION
                .toString());
        sipHeadersList.add(SipHeaderType);

        SipHeader SipHeaderRequestType = new SipHeader(RemoteSipMessageData.REMOTE_SIP_MESSAGE_REQUEST_TYPE.toString(),remoteSipRequestType.toString());
        sipHeadersList.add(SipHeaderRequestType);

        SipHeader SipHeaderPhoneNumber = new SipHeader(RemoteSipMessageData.REMOTE_SIP_MESSAGE_PHONE_NUMBER.toString(),phoneNumber);
        sipHeadersList.add(SipHeaderPhoneNumber);

        MVPhoneCommands.sendMessage(toSend, "".getBytes(), "text/plain", sipHeadersList);
    }

    /**
     * Asks the account from getRemoteSipAccountServer to start a video call to phoneNumber. On
     * receipt this becomes a DialPadActivity launch with StartVideoCall set.
     */
    public static void sendCallingRemoteSipMessageAction(String phoneNumber)
    {
        String toSend = CmsAttributeWrapper.getInstance().getRemoteSipAccountServer();

        List<SipHeader> sipHeadersList = new ArrayList<SipHeader>();

        SipHeader SipHeaderType = new SipHeader(REMOTE_SIP_MESSAGE_TYPE.toString(),RemoteSipMessageType.REMOTE_SIP_MESSAGE_CALLING_ACTION
                .toString());
        sipHeadersList.add(SipHeaderType);

        SipHeader SipHeaderPhoneNumber = new SipHeader(RemoteSipMessageData.REMOTE_SIP_MESSAGE_PHONE_NUMBER.toString(),phoneNumber);
        sipHeadersList.add(SipHeaderPhoneNumber);

        MVPhoneCommands.sendMessage(toSend, "".getBytes(), "text/plain", sipHeadersList);
    }
}
