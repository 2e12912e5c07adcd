/*
 * Runs the outgoing-call screen from dialing until the call is established or ends. onCreate reads
 * the number from the intent and registers SIP and audio-route callbacks. It then runs the call
 * policy to fill a CallPolicyAnswer, and startCalling acts on it: hand the number to the system
 * dialer, ask the user, reject it, or place the call through MVPhoneCommands. The SIP callbacks do
 * their UI work by posting to handler. Establishing a call just finishes this screen, while
 * termination and STUN failure mostly go through closeCurrentScreen. onDestroy unregisters the six
 * callbacks registered in onCreate.
 */
package com.oblezo.android.pico;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.LockManager;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.media.AcAudioManager;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.policy.CallPolicyAnswer;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.ui.ErrorHandler;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.miniphone.Session;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.sip.stack.message.SipResponse;

import java.util.TimerTask;

/**
 * Calling activity closes itself once the call is established.
 */
public class CallingActivity extends BaseCallActivity {

	/**
	 * Dialog id passed to showDialog by startCalling and matched in onCreateDialog to build the
	 * ask dialog.
	 */
	private static final int DIALOG_CT_ASK_GSM = 0;
	private static final String TAG = "Calling";
	
	/**
	 * Intent extra keys read in onCreate. A missing or empty number finishes the screen at once.
	 * The video flag defaults to false. The prefix is optional and is prepended to the policy's
	 * user number.
	 */
	public static final String PHONE_NUMBER = "phone_number";
	public static final String VIDEO_ENALBED = "video_enabled";
	public static final String CALL_PREFIX = "call_prefix";
	
	/**
	 * Filled by the call policy in onCreate, then read by startCalling (type) and dialGsmNumber
	 * (dialNumber); it is nulled in onDestroy.
	 */
	CallPolicyAnswer callPolicyAnswer;
	private String phoneNumber;
	/**
	 * Cancelled in onPause only when the screen is on and homePressed is false, and always in
	 * onDestroy.
	 */
	private TimerTask timerTask;

	/**
	 * Any non-SUCCESS STUN result marks the network as SIP-ALG and then closes the screen. If
	 * still registered, the close happens through a connection error dialog; if not registered, it
	 * happens at once. A SUCCESS result changes nothing.
	 */
	CallBackHandler.StunCallBack stunCallBack = new CallBackHandler.StunCallBack(){

		public void stunResponse(final Session session, final CallBackHandler.StunResult result) 
		{
			Log.i(TAG,"stunResponse, result = " + result + " handler " + handler);
			// The flag is set on the calling thread before the handler check, so it takes effect
			// even when handler is null.
			if (result != CallBackHandler.StunResult.SUCCESS){
				MVPhoneCommands.isSipAlgNetwork = true;
			}
			if (handler != null)
			{
				handler.post(new Runnable(){
					public void run()
					{
						
						if(result != CallBackHandler.StunResult.SUCCESS) {
							if(MVPhoneCommands.isRegistered()) {
								ErrorHandler.ExecuteFunction exe = new ErrorHandler.ExecuteFunction() {
									@Override
									public void execute() {
										closeCurrentScreen();
										
									}
								};

								// The same ExecuteFunction is passed for both dialog actions, so
								// either choice closes the screen.
								Dialog dialog = ErrorHandler.handleCallConnectionErrorCallingScreen(CallingActivity.this,exe,exe);
								dialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
									// Only Back is consumed (returns true) and closes the screen;
									// other keys keep the dialog's default handling.
									public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
										boolean res = false;
										if(keyCode == KeyEvent.KEYCODE_BACK) {
											closeCurrentScreen();
											res = true;
										}			
										
										return res;
									}
									
								});
							}else {
								closeCurrentScreen();
							}
						}
					}
				});
                
            }
           
		}

    };
	CallBackHandler.EarlyMediaCallback earlyMediaCallback = new CallBackHandler.EarlyMediaCallback()
	{
		
		// Enables the DTMF button once early media starts, so tones can be sent before the call is
		// answered.
		public void earlyMediaEstablished()
		{
			if (handler != null)
			{
				handler.post(new Runnable()
				{

					public void run()
					{
						enableDialpad();
						
					}
					
				});
			}
			
		}

	};
    CallBackHandler.EstablishedCallCallback establishedCallCallback = new CallBackHandler.EstablishedCallCallback()
	{

		
		// Releases the proximity lock and finishes, without going through closeCurrentScreen, so
		// no outgoing-call log entry or notification change happens here.
		public void establishedCall(String dialogId)
		{
			Log.i(TAG,"establishedCall: " + dialogId);
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					public void run()
					{
						Log.d(TAG,"close CallingActivity");
						LockManager.releaseProximitySensorScreenLock();
						finish();
					}
				});
			}
			
		}

	};
	CallBackHandler.TerminatedCallCallBack terminatedCallCallBack = new CallBackHandler.TerminatedCallCallBack()
	{

		
		public void terminatedCall(final SipResponse sipResponse, final int reasonCode)
		{
			// Acts only when no call is still being placed. If other sessions remain, it hands
			// over to ConnectedActivity directly, without posting through handler.
			if (!MVPhoneCommands.isCalling())
			{
				if (!MVPhoneCommands.getSessions().isEmpty()){
					//in case user call many sessions
					Intent intent = new Intent(CallingActivity.this, ConnectedActivity.class);
					startActivity(intent);
					finish();
				}
				else {
					Log.i(TAG,"terminatedCall, reasonCode = " + reasonCode);
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							
							public void run()
							{
								LockManager.releaseProximitySensorScreenLock();								
								// A reasonCode of 1 shows the connection error dialog, which
								// closes the screen when run. Any other code shows a toast built
								// from the SIP response and closes at once.
								if (reasonCode == 1){
									ErrorHandler.handleCallConnectionError(CallingActivity.this,new ErrorHandler.ExecuteFunction(){
                                        public void execute() {
                                        	closeCurrentScreen();
                                        }
                                    });
								}else {
									PicoUtils.displayToastWithSipStatusCode(sipResponse);
									closeCurrentScreen();
								}
								
							}
							
						});
					}
				}
			}
			
		}

	};

    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		
		// The layout is set before super.onCreate, so the base class's onCreate already sees the
		// call layout.
		setContentView(R.layout.call_layout);
		super.onCreate(savedInstanceState);
		NotificationUtils.getInstance().removeRegisterState();
		NotificationUtils.getInstance().addNotificationCall(CallingActivity.class);
		phoneNumber = getIntent().getStringExtra(PHONE_NUMBER);
		Log.d(TAG,"phone number = " + phoneNumber);
		// Finishing here skips every registration and lock below.
		if (phoneNumber == null || phoneNumber.equals("")){
			finish();
		}else {
			CallBackHandler.registerTerminatedCallCallBack(terminatedCallCallBack);
			CallBackHandler.registerEstablishedCallCallback(establishedCallCallback);
			CallBackHandler.registerEarlyMediaCallBack(earlyMediaCallback);
			CallBackHandler.registerStunCallBack(stunCallBack);
			AcAudioManager.getInstance().registerAvailableAudioRoutesChangedCallback(availableAudioRoutesChanged);
			AcAudioManager.getInstance().registerCurrentAudioRouteChanged(currentAudioRouteChanged);
			
			dialNumbersLayout = findViewById(R.id.dial_numbers_layout);
			displayInformationBar();
			// homePressed stays true for the life of the call; closeCurrentScreen clears it and
			// onPause reads it.
			PhApp.addCurrentCallToDB = true;
			PicoUtils.homePressed = true;
			acquireActiveCallLock();
			// The proximity lock is taken only when the resource flag enables it; each close path
			// releases it.
			if (PicoUtils.getStringBoolean(R.string.enable_proximity_sensor)){
				LockManager.acquireProximitySensorScreenLock();
			}
			// Check the call policy for this number
			try 
			{
				callPolicyAnswer = new CallPolicyAnswer();
				if (LoginManager.callPolicy != null){
					LoginManager.callPolicy.checkCallPolicy(
							phoneNumber,
							callPolicyAnswer);
					Log.d(TAG,"phone number = " + phoneNumber);
					String callPrefix = getIntent().getStringExtra(CALL_PREFIX);
					if (callPrefix != null){
						callPolicyAnswer.userNumber = callPrefix + callPolicyAnswer.userNumber; 
					}
				}
			}
			//All of CallPolicy might throw an error
			catch (Throwable t)
			{
				Log.e(TAG,"call short number error");
			}
			initContactInfo(phoneNumber);
			setCallState(BaseCallActivity.ScreenType.OUTGOING);
			initCallButtons();
			boolean videoEnabled = getIntent().getBooleanExtra(VIDEO_ENALBED, false);
			startCalling(videoEnabled);
			
		}
	}

	@Override 
	public void onResume() 
	{
		super.onResume();
		updateAudioRoutes();
	}
	/**
	 * Only DIALOG_CT_ASK_GSM builds a dialog; any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		switch (id) 
		{
			case DIALOG_CT_ASK_GSM: dialog = displayCTAskGsmDialog(); break;
		}
		return dialog;
	}


	/**
	 * OK dials through the system dialer, which also finishes this screen; Cancel finishes without
	 * calling.
	 */
	private Dialog displayCTAskGsmDialog()
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setMessage(getString(R.string.CALL_NOT_ALLOWED));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.ok_button),
                new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	dialGsmNumber();
                        }
        });
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
				finish();
			}
		});
		return alertDialog;
	}

	/**
	 * CT_ASK and CT_ASK_GSM show the same dialog. CT_REJECT toasts, hangs up and closes after a
	 * 2-second delay. Any other type places the call through MVPhoneCommands.call. A false return
	 * gets the same toast, hangup and delayed close. A true return leaves the screen open for the
	 * callbacks.
	 */
	public void startCalling(boolean videoEnabled) 
	{
		switch (callPolicyAnswer.type) 
		{
			case CallPolicyAnswer.CT_GSM:
				dialGsmNumber();
				break;
			case CallPolicyAnswer.CT_ASK:
				// Display dialog
				showDialog(DIALOG_CT_ASK_GSM);
				break;
			case CallPolicyAnswer.CT_ASK_GSM:
			{
				Log.d(TAG,"phone number = " + phoneNumber + " local calls not allowed");
				//to handle the case of local not allowed
				showDialog(DIALOG_CT_ASK_GSM);
				break;
			}
			case CallPolicyAnswer.CT_REJECT:
			{
				Log.d(TAG,"phone number = " + phoneNumber + " rejected by the CMS");
				GUIUtils.createToast(CallingActivity.this, getResources().getString(com.oblezo.android.pico.R.string.call_rejected));
				hangup();
				new CloseScreenTimerTask().execute();
				break;
			}
			default:
				// Need to call
				if (!MVPhoneCommands.call(callPolicyAnswer.userNumber, phoneNumber, videoEnabled)) 
				{
					// Error making call. Tell the user and exit
					try
					{
						Log.d(TAG, "error making call to: " + phoneNumber);
						GUIUtils.createToast(CallingActivity.this, getResources()
								.getString(com.oblezo.android.pico.R.string.call_rejected));
						hangup();
					}
					catch (Throwable t)
					{
						Log.e(TAG,"hangup error",t);
					}	
					
					new CloseScreenTimerTask().execute();
				}
				break;
		}
	}	

	/**
	 * The policy's dialNumber, when present, replaces the dialed number before the tel: URI is
	 * built. The proximity lock is released before the dialer starts. The next call is marked as
	 * GSM in preferences. The call is logged and the screen finishes even if starting the dialer
	 * threw.
	 */
	private void dialGsmNumber()
	{
		if (callPolicyAnswer.dialNumber != null)
		{
			phoneNumber = callPolicyAnswer.dialNumber;
		}
		
		try
		{
			LockManager.releaseProximitySensorScreenLock();
			Intent it = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
			Prefs.setSPNextCallToGsm(true);
			startActivity(it);
		}
		catch (Throwable t)
		{
			Log.e(TAG,"call gsm error",t);
		}
		//Log the call in local log
		PicoUtils.addOutgoingCallToDB(phoneNumber);
		this.finish();
	}
	
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.d(TAG,"onActivityResult: check resultCode = " + resultCode);

		// A non-OK result is only logged; nothing else reacts to it.
		if (resultCode != Activity.RESULT_OK)
		{
			Log.d(TAG,"onActivityResult bad response: " + resultCode);
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		Log.d(TAG,"onPause");
		
		PowerManager pm = (PowerManager)AndroidAdapter.getContext().getSystemService(Context.POWER_SERVICE);
		 
		// While the screen is off, pausing leaves the timer task running.
		boolean isScreenOn = pm.isScreenOn();
		if (isScreenOn){
			if (!PicoUtils.homePressed && timerTask != null){
				timerTask.cancel();
			}
		}

		
	}
	
	void enableDialpad()
	{
		dtmfButton.setEnabled(true);
	}
	

	/**
	 * Common close path for STUN failure, termination, rejection and a failed call start. It
	 * clears homePressed, swaps the call notification back to the register state, releases the
	 * proximity lock, restores music, logs the outgoing call and finishes.
	 */
	public void closeCurrentScreen(){
		PicoUtils.homePressed = false;
		NotificationUtils.getInstance().removeNotificationCall();
		NotificationUtils.getInstance().setRegisterState(MVPhoneCommands.isRegistered());
		LockManager.releaseProximitySensorScreenLock();
		RingManager.restoreMusic();
		PicoUtils.addOutgoingCallToDB(phoneNumber);
		finish();
        Log.d(TAG,"close closeCurrentScreen CallingActivity");

	}
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean res = false;
		// the back button hangs up the call and closes the screen
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			try
			{
				setCallState(BaseCallActivity.ScreenType.ENDED);
				dialNumbersLayoutEnable = false;
				buttonClickEnalbed = false;
				hangup();
				RingManager.restoreMusic();
			}
			catch (Throwable t)
			{
				Log.e(TAG,"hangup error",t);
			}
			finish();
			res = true;
		}
		else
		{
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	@Override
	protected void onDestroy()
	{
		// If sessions remain, ConnectedActivity opens before this screen's teardown runs.
		if (!MVPhoneCommands.getSessions().isEmpty()){
			Intent intent = new Intent(CallingActivity.this, ConnectedActivity.class);
			startActivity(intent);
			finish();
		}
		super.onDestroy();
		releaseActiveCallLock();
		CallBackHandler.unregisterTerminatedCallCallBack(terminatedCallCallBack);
		CallBackHandler.unregisterEstablishedCallCallback(establishedCallCallback);
		CallBackHandler.unregisterEarlyMediaCallBack(earlyMediaCallback);
		CallBackHandler.unregisterStunCallBack(stunCallBack);
		AcAudioManager.getInstance().unregisterAvailableAudioRoutesChangedCallback(availableAudioRoutesChanged);
		AcAudioManager.getInstance().unregisterCurrentAudioRouteChanged(currentAudioRouteChanged);
		
		// After unregistering, the task is cancelled and the callback and policy fields are
		// dropped.
		if (timerTask != null){
			timerTask.cancel();
		}
		timerTask = null;
		stunCallBack = null;
		earlyMediaCallback = null;
		earlyMediaCallback = null;
		establishedCallCallback = null;
		terminatedCallCallBack = null;

		callPolicyAnswer = null;


	}
	/**
	 * Waits two seconds, then closes the screen. */
	class CloseScreenTimerTask extends AsyncTask<Void, Void, Void>{

		
		/**
		 * Runs on background thread */
        
		@Override
		protected Void doInBackground(Void... params) {

			// The task waits on its own monitor for 2000 ms (2*1000). No notify on this object
			// appears in this class, so the full wait runs unless interrupted. An interrupt is
			// only logged, and onPostExecute still closes the screen.
			synchronized(this){
				try{
					wait(2*1000);
				}catch(InterruptedException e){
					Log.d(TAG,"CloseScreenTimerTask interrupted");
					
				}
			}
			return null;
			
		}
		
		/**
		 * Runs on UI thread */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Closes the screen on the UI thread once the delay ends.
			closeCurrentScreen();
			
		}
		
		
	}

	
	
}
