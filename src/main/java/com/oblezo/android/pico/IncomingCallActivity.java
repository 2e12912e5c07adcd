/*
 * Runs the incoming-call screen. It starts the ring, vibration or beep, arms a no-answer timeout,
 * and routes accept, decline, the back key and replies from a remote SIP client to the phone
 * engine. The termination, establishment and remote-result callbacks and the missed-call push
 * listener are registered during creation and unregistered in onDestroy. Each one posts its work
 * through the inherited handler, and does nothing when that handler is null. Caller details live
 * in static fields that are read from the intent only once. In push mode, accepting places a
 * replacing call built from stored push parameters instead of opening the connected screen.
 */
package com.oblezo.android.pico;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.LockManager;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.media.AcAudioManager;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.c2dm.C2dmCallParams;
import com.oblezo.android.pico.c2dm.C2dmUtils;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.data.SipContact;
import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.intentservice.ConnectivityService;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.PrefsArrayWrapper;
import com.oblezo.android.pico.remote.RemoteClientManager;
import com.oblezo.android.pico.remote.RemoteSipMessageObject;
import com.oblezo.android.pico.ui.ErrorHandler;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.Timer;
import java.util.TimerTask;

public class IncomingCallActivity extends BaseCallActivity {

	/**
	 * initActivity reads this same extra key twice, so phoneNumberFromIntent and callerToTag
	 * always get the same value.
	 */
	public final static String INTENT_CALLER_ID = "callee";
	public final static String INTENT_SECOND_CALL = "secondcall";
	public final static String INTENT_CALLER_TO_TAG = "callee_number";
	public final static String INTENT_VIDEO_IN_SDP_TAG = "video_in_sdp";
	final static String TAG = "IncCall";
	/**
	 * One Timer per activity, holding the no-answer task. onDestroy cancels it and sets it to
	 * null, so scheduling is only valid before destruction.
	 */
	private Timer timer = new Timer();
	private UserNoAnswerTimerTask userNoAnswerTimerTask; 
	
	/**
	 * True from onCreate until onDestroy. It is public and static so other code can ask whether
	 * this screen exists.
	 */
	public static boolean active = false;

	private Button acceptButton;
	private Button declineButton;
	private String currentPhoneNumber;

	/**
	 * Static guard that makes ring() start sound only once, even if the activity is recreated.
	 * onDestroy clears it only when the engine no longer reports an incoming call.
	 */
	private static boolean isRinging = false;
	/**
	 * These static caller fields outlive a single activity instance. They are filled from the
	 * intent only while usernameFromIntent is null, and resetParams clears them.
	 */
	private static String usernameFromIntent = null;
	private static String phoneNumberFromIntent = null;
	private static String callerToTag = null;
	static private boolean isVideoInSDP = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		active = true;
		// The register-state notification is removed here. onDestroy puts it back once no sessions
		// remain.
		NotificationUtils.getInstance().removeRegisterState();
		setContentView(R.layout.incoming_call_layout);
		LockManager.releaseProximitySensorScreenLock();
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate incoming call");

		initActivity();

		// A static hook on GCMWrapper that onDestroy clears, so missed-call pushes stop reaching
		// this instance after destruction.
		GCMWrapper.missedCallPushListener = missedCallPushListener;		
	}

	private void initActivity(){
		// All three callbacks are registered before ringing starts and are unregistered as a set
		// in onDestroy.
		CallBackHandler.registerTerminatedCallCallBack( terminatedCallCallBack );
		CallBackHandler.registerEstablishedCallCallback( establishedCallCallback );
		CallBackHandler.registerRemoteSipMessageIncomingCallResultCallBack(remoteSipMessageIncomingCallResultCallBack);
		Log.i(TAG, "Create incoming call");
		ring();
		userNoAnswerTimerTask = new UserNoAnswerTimerTask(this); 
		
		// The engine's response timeout is the default. In push mode a string resource replaces
		// it, and parseInt throws if that text is not a whole number. For example, a value of 30
		// schedules the task at 30 * 1000 = 30000 ms.
		int responseTimeoutSec = PhApp.getResponseTimeoutSec();
		if (Prefs.getPushModeCallState()) {
			String incomingCallTimeoutPeriod = AndroidAdapter.getContext().getString(R.string.incoming_push_call_timeout_period);
			responseTimeoutSec = Integer.parseInt(incomingCallTimeoutPeriod);
		}
		
		timer.schedule( userNoAnswerTimerTask, responseTimeoutSec * 1000 );
		NotificationUtils.getInstance().addNotificationCall(IncomingCallActivity.class);
		
		displayInformationBar();
		setCallState(BaseCallActivity.ScreenType.INCOMING);		

		acceptButton = (Button) findViewById(R.id.call_buttons_accept);
		declineButton = (Button) findViewById(R.id.call_buttons_decline);

		SipContact remoteUser = new SipContact();

		// Only the first instance since the last resetParams reads the intent. Later intents for a
		// recreated screen are ignored, and the stored caller is shown instead.
		if(usernameFromIntent == null)
		{
			usernameFromIntent = getIntent().getStringExtra(INTENT_CALLER_ID);
			phoneNumberFromIntent = getIntent().getStringExtra(INTENT_CALLER_TO_TAG);
			isVideoInSDP = getIntent().getBooleanExtra(INTENT_VIDEO_IN_SDP_TAG, false);
			callerToTag = getIntent().getStringExtra(INTENT_CALLER_TO_TAG);
		}

		remoteUser.setUserName(usernameFromIntent);
		remoteUser.setPhoneNumber(phoneNumberFromIntent);
		
		View acceptWithVideoView = findViewById(R.id.linearLayout_call_answer_video_buttons);
		String remoteSipAccountClient = CmsAttributeWrapper.getInstance().getRemoteSipAccountClient();
		
		// The incoming request is forwarded only when a remote SIP client account is configured
		// and differs from this login's SIP user. The video flag picks WITH_VIDEO or
		// WITHOUT_VIDEO, and the client's answer comes back through
		// remoteSipMessageIncomingCallResultCallBack.
		if (remoteSipAccountClient != null && !remoteSipAccountClient.equals("")) {
			SipParams sipParams = LoginManager.getSipParams();
			if (sipParams != null) {
				if (!sipParams.getSipUserName().equals(remoteSipAccountClient)) {			
					RemoteSipMessageObject.RemoteSipRequestType videoState;
					if (isVideoInSDP) {
						videoState = RemoteSipMessageObject.RemoteSipRequestType.WITH_VIDEO;
					} else {
						videoState = RemoteSipMessageObject.RemoteSipRequestType.WITHOUT_VIDEO;
					}
					RemoteClientManager.sendIncomingRequestRemoteSipMessage(callerToTag, videoState);
				}
			}
		}	
		
		// The video choice is reset first, so whichever accept path runs afterwards sets it from a
		// known state.
		VideoBaseActivity.initVideoStateByUser();		
		// The accept-with-video button is shown only when the offer carried video. It marks video
		// as enabled by the user before accepting.
		if (isVideoInSDP) {
			acceptWithVideoView.setVisibility(View.VISIBLE);
			Button acceptWithVideoButton = (Button) findViewById(R.id.call_buttons_accept_with_video);
			acceptWithVideoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					VideoBaseActivity.videoStateByUser = VideoBaseActivity.VideoStateByUser.OPTION_ENABLED_USER_ENABLED;
					acceptCallAction();
				}
			});
		} else {
			acceptWithVideoView.setVisibility(View.GONE);
		}


		currentPhoneNumber = remoteUser.getPhoneNumber();				
		initContactInfo(currentPhoneNumber);
		
		// Cleared for each new incoming call; decline and a remote REJECT set it to true.
		PhApp.rejectIncomingCall = false;

		// Plain accept chooses OPTION_DISABLED when the offer had no video, and
		// OPTION_ENABLED_USER_DISABLED when video was offered but is not wanted. The ringing is
		// stopped here and again inside acceptCallAction.
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RingManager.stopRingingMP();
				RingManager.stopIncomingCallRinging(false);
				
				if (!isVideoInSDP) {
					VideoBaseActivity.videoStateByUser = VideoBaseActivity.VideoStateByUser.OPTION_DISABLED;
				} else {
					VideoBaseActivity.videoStateByUser = VideoBaseActivity.VideoStateByUser.OPTION_ENABLED_USER_DISABLED;
				}
				
				acceptCallAction();
			}
		});

		// closeCall performs push-mode cleanup only, then rejectCall rejects the engine session.
		// Neither step finishes the activity outside push mode.
		declineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PhApp.rejectIncomingCall = true;
				closeCall();
				rejectCall();
			}
		});
	}

	/**
	 * When a call is already active, only a beep plays. Otherwise the phone may vibrate, and then
	 * one of three sounds plays: the app's ring file (the push variant in push mode), a user-added
	 * ringtone, or the chosen system ringtone URI. That URI is null when the preference is unset.
	 */
	private void ring() {
		if (!isRinging) {
			boolean isSecondCall = MVPhoneCommands.isInMultipleCallMode();
			if(isSecondCall){
				AcAudioManager.getInstance().startIncomingCallBeeping();
			}
			else{
				if (PhApp.isVibrateForIncomingCall()) {
					GUIUtils.startVibrator(this);
				}
				
				if (Prefs2.getEnum(Prefs2.PEF.USE_SPECIFIC_RINGTONE) == Enums.BooleanExtended.TRUE) {
					String ringFile = getString(R.string.standard_call_ring_file);
					if(Prefs.getPushModeCallState()){
						ringFile = getString(R.string.push_call_ring_file);
					}
					RingManager.startRingingMP(ringFile, true, true);
				} else {					
					String uriSoundStr = Prefs2.getString(Prefs2.PF.SIP_CALL_SOUND);
					String addedRingtone = getAddedRingtone();
					
					// The saved call sound counts as a user-added ringtone only when it equals the
					// value extracted from ADDED_RINGTONES_CALL.
					if (uriSoundStr != null && uriSoundStr.equals(addedRingtone)) {
						RingManager.startRingingMP(addedRingtone, true, true);
					} else {
						Uri uriSound = null;
						if (uriSoundStr != null) {
							uriSound = Uri.parse(uriSoundStr);
						}
						
						RingManager.startIncomingCallRinging(true, uriSound);
					}					
				}
			}
			isRinging = true;
		}
	}

	/**
	 * Returns the second '&'-separated field of the stored ringtone entry, or an empty string when
	 * nothing is stored. For example, "a&b&c" splits into [a, b, c] and yields "b".
	 */
	private String getAddedRingtone() {
		String addedRingtones = Prefs2.getString(Prefs2.PF.ADDED_RINGTONES_CALL);
		if (!addedRingtones.equals("")) {
			addedRingtones = addedRingtones.split("&")[1];
		} else {
			addedRingtones = "";
		}
		return addedRingtones;
	}

	/**
	 * Runs on the Timer's own thread when the user does not answer in time. It holds the activity
	 * so it can finish it.
	 */
	static class UserNoAnswerTimerTask extends TimerTask
	{
		IncomingCallActivity ica;
		public UserNoAnswerTimerTask(IncomingCallActivity ica) {
			this.ica = ica;
		}

		@Override
		public void run() {
			GUIUtils.stopVibrator();
			try {
				// The session is rejected with code 408. A failure is only logged, and the
				// notification is still removed and the screen finished.
				MVPhoneCommands.reject(MVPhoneCommands.getIncomingSessionId(), 408);
				PhApp.setCurrentActivity(ica);
			}
			catch(Throwable e) {
				Log.e( TAG, "reject error", e);
			}
			NotificationUtils.getInstance().removeNotificationCall();
			ica.finish();
			return;
		}
	}

	/**
	 * Cancels the timeout, silences all alerts and accepts the engine session. Outside push mode
	 * it opens ConnectedActivity and finishes. In push mode the local connection policy is checked
	 * first, then the general connectivity policy, and a failure of either shows the no-internet
	 * popup. Any Throwable is only logged.
	 */
	private void acceptCallAction() {			
		Log.d( TAG, "call \"accept\"" );
		try {
			if(userNoAnswerTimerTask != null) {
				userNoAnswerTimerTask.cancel();
			}
			GUIUtils.stopVibrator();
			RingManager.stopRingingMP();
			RingManager.stopIncomingCallRinging(false);
			MVPhoneCommands.accept(MVPhoneCommands.getIncomingSessionId());
			
			if(Prefs.getPushModeCallState()){
				if (ConnectionManager.isLocalConnectionPolicyEnabled() && !ConnectionManager.checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy())) {
					showIncorrectConnectionPopup();									
				} else {
					ConnectivityManager cm = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
					if (!ConnectivityService.checkConnectionPolicy(cm)) {
						showIncorrectConnectionPopup();						
					} else {				
						C2dmCallParams c2dmCallParams = Prefs.getPushModeCallParams();
						String phoneNumber = C2dmUtils.getPushCallPhoneNumber(c2dmCallParams.getCallerId());
						// The replacing call takes its from tag, to tag, call id and caller from
						// the stored push parameters. The phone number is derived from the caller
						// id.
						MVPhoneCommands.callWithReplace(c2dmCallParams.getFromTag(), c2dmCallParams.getToTag(), c2dmCallParams.getCallId(), phoneNumber, c2dmCallParams.getCallerId());
						
						String callID = c2dmCallParams.getCallId();
						// This call id goes into the same missed-call replace list that closeCall
						// also appends to.
						PrefsArrayWrapper.getMissedCallReplaceID().addStringToList(callID);
						
						setCallState(BaseCallActivity.ScreenType.PUSH_CONNECTING);						
						// Both buttons are disabled while the push call connects, so it cannot be
						// accepted or declined a second time.
						acceptButton.setEnabled(false);
						declineButton.setEnabled(false);
					}
				}
			}else{
				Intent intent = new Intent(this, ConnectedActivity.class);
				startActivity(intent);
				NotificationUtils.getInstance().removeNotificationCall();
				finish();
			}
		}
		catch(Throwable e) {
			Log.e( TAG, "accept error", e);
		}
	}

	/**
	 * Dismissing the popup finishes the screen and then runs the push-mode cleanup in closeCall.
	 */
	private void showIncorrectConnectionPopup() {
		ErrorHandler.handleNoInternetError(this, new ErrorHandler.ExecuteFunction() {			
			@Override
			public void execute() {					
				finish();
				closeCall();
			}
		});
	}
	
	@Override
	public void onResume() {		
		super.onResume();
		acquireActiveCallLock();
		
		// Outside push mode, an empty session list means the call already ended while the screen
		// was away. A termination is reported through CallBackHandler with a null response and
		// code -1.
		if (!Prefs.getPushModeCallState() && MVPhoneCommands.getSessions().isEmpty()) {
			CallBackHandler.terminateCall(null, -1);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "onPause incoming call");
		releaseActiveCallLock();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{ 	
		boolean result = true;

		// Back rejects the call and finishes the screen. Home is consumed with true and nothing
		// else happens. Every other key gets the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK )
		{
			// Reject incoming call
			rejectCall();
			finish();
		}
		else if (keyCode == KeyEvent.KEYCODE_HOME)
		{			
			// do nothing
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}
	
	/**
	 * Closes this screen once the engine reports the call as established.
	 */
	CallBackHandler.EstablishedCallCallback establishedCallCallback = 
		new CallBackHandler.EstablishedCallCallback() 
	{		
		@Override
		public void establishedCall(String a_SessionId) 
		{
			Log.i( TAG, "establishedCall: " + a_SessionId );
			
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Log.d( TAG, "close CallingActivity" );
						finish();
					}
				});
			}
		}
	};
	
	GCMWrapper.MissedCallPushListener missedCallPushListener = new GCMWrapper.MissedCallPushListener() {
		@Override
		public void onMissedCall(final String number) {
			Log.i( TAG, "onMissedCall push number: " + number );
			Log.i( TAG, "onMissedCall current PhoneNumber: " + currentPhoneNumber );
			
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The screen closes only when the pushed missed-call number equals the
						// caller number shown here.
						if (number.equals(currentPhoneNumber)) {
							closeCall();
							finish();
						}
					}
				});
			}
		}
	};

	/**
	 * Does nothing outside push mode. In push mode it logs a missed call, records the call id,
	 * leaves push-call state and rejects. It then either restarts the app (push call not in the
	 * foreground) or restores normal settings and finishes.
	 */
	private void closeCall(){
		if(Prefs.getPushModeCallState()){
			C2dmCallParams c2dmCallParams = Prefs.getPushModeCallParams();
			String callID = c2dmCallParams.getCallId();
			
			long time = System.currentTimeMillis();
			// A missed call has no duration, so the start and end times are both the current time.
			CallsTable.getInstance().addCall(new CallEntry(c2dmCallParams.getCallerId(), time, time, PhApp.CALLTYPEMISSED));
			PrefsArrayWrapper.getMissedCallReplaceID().addStringToList(callID);
			Prefs.setPushModeCallState(false);
			rejectCall();
			
			if(!Prefs2.getBoolean(Prefs2.PF.PUSH_CALL_IN_FOREGROUND)){
				Prefs.setAppOpen(false);
				PicoUtils.restartApplication(true);
			}else{
				Prefs.setPushMode(false);
				Prefs2.setBoolean(Prefs2.PF.PUSH_CALL_IN_FOREGROUND, false);
				LoginManager.initClrwSettings();
				finish();
			}
		}
	}
	
	/**
	 * When the call terminates, the timeout is cancelled, the reject flag cleared, the
	 * notification removed, push cleanup run and the screen finished.
	 */
	CallBackHandler.TerminatedCallCallBack terminatedCallCallBack = new CallBackHandler.TerminatedCallCallBack()
	{
		@Override
		public void terminatedCall(SipResponse a_SessionId, int sipResponseCode)
		{			
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(userNoAnswerTimerTask != null) {
							userNoAnswerTimerTask.cancel();
						}

						PhApp.setCurrentActivity( IncomingCallActivity.this );
						Log.e(TAG, "close incoming screen");
						PhApp.rejectIncomingCall = false;
						NotificationUtils.getInstance().removeNotificationCall();
						PhApp.setCurrentActivity( null );
						closeCall();
						finish();
					}
				});
			}
		}
	};
	
	/**
	 * Replies from the remote SIP client act like the local buttons. ACCEPT and ACCEPT_WITH_VIDEO
	 * set the video choice the same way the two accept buttons do, and REJECT matches decline. Any
	 * other response type is ignored.
	 */
	CallBackHandler.RemoteSipMessageIncomingCallResultCallBack remoteSipMessageIncomingCallResultCallBack = new CallBackHandler.RemoteSipMessageIncomingCallResultCallBack()
	{
		@Override
		public void remoteSipMessageIncomingCallResultEvent(final RemoteSipMessageObject.RemoteSipResponseType responseType) {						
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						switch (responseType) {
						case ACCEPT:
							if (!isVideoInSDP) {
								VideoBaseActivity.videoStateByUser = VideoBaseActivity.VideoStateByUser.OPTION_DISABLED;
							} else {
								VideoBaseActivity.videoStateByUser = VideoBaseActivity.VideoStateByUser.OPTION_ENABLED_USER_DISABLED;
							}
							acceptCallAction();
							break;
						case REJECT:
							PhApp.rejectIncomingCall = true;
							closeCall();
							rejectCall();
							break;
						case ACCEPT_WITH_VIDEO:
							VideoBaseActivity.videoStateByUser = VideoBaseActivity.VideoStateByUser.OPTION_ENABLED_USER_ENABLED;
							acceptCallAction();
							break;
						}
					}
				});
			}			
		}
	};

	/**
	 * Cancels the timeout, stops vibration and rejects the incoming session with no explicit code,
	 * logging any failure. It then restores music and removes the notification. It does not finish
	 * the activity, so callers do that when needed.
	 */
	protected void rejectCall(){		
		if( userNoAnswerTimerTask != null ) {
			userNoAnswerTimerTask.cancel();
		}
		GUIUtils.stopVibrator();

		try {
			Log.d( TAG, "call \"reject\"" );
			MVPhoneCommands.reject(MVPhoneCommands.getIncomingSessionId());
		}
		catch(Throwable e) {
			Log.e( TAG, "reject error", e);
		}
		PhApp.setCurrentActivity( this );
		
		RingManager.restoreMusic();
		NotificationUtils.getInstance().removeNotificationCall();
	}

	@Override
	protected void onDestroy() {
		active = false;
		super.onDestroy();				
		
		// The register-state notification comes back only when no call sessions remain.
		if (MVPhoneCommands.getSessions().isEmpty()) {
			NotificationUtils.getInstance().setRegisterState(MVPhoneCommands.isRegistered());
		}

		Log.d( TAG, "ondestroy" );

		// Static caller data and the ringing guard are reset only when the engine reports no
		// incoming call. A screen recreated during the same call therefore keeps its caller and
		// does not ring again.
		if(!MVPhoneCommands.isIncomingCall()){ 
			Log.d( TAG, "ondestroy final" );
			resetParams();
			isRinging = false;

			RingManager.stopRingingMP();
			// The flag passed in is whether a call is currently active.
			RingManager.stopIncomingCallRinging(MVPhoneCommands.isActiveCall());
			releaseActiveCallLock();
			GUIUtils.stopVibrator();
		}
		
		GCMWrapper.missedCallPushListener = null;

		CallBackHandler.unregisterTerminatedCallCallBack( terminatedCallCallBack );
		CallBackHandler.unregisterEstablishedCallCallback( establishedCallCallback );
		CallBackHandler.unregisterRemoteSipMessageIncomingCallResultCallBack(remoteSipMessageIncomingCallResultCallBack);
		
		acceptButton = null;
		declineButton = null;
		
		if(userNoAnswerTimerTask != null) {
			userNoAnswerTimerTask.cancel();
		}
		userNoAnswerTimerTask = null;
		if(timer != null) {
			// A cancelled Timer cannot schedule again, so a new activity instance builds its own.
			timer.cancel();
		}
		timer = null;
		establishedCallCallback = null;
		missedCallPushListener = null;
		terminatedCallCallBack = null;
		remoteSipMessageIncomingCallResultCallBack = null;
	}
	
	/**
	 * Clears the static caller data, so the next creation reads its caller details from a fresh
	 * intent.
	 */
	public static void resetParams() {
		usernameFromIntent = null;
		phoneNumberFromIntent = null;
		callerToTag = null;
		
		isVideoInSDP = false;
	}
	
}
