/*
 * Runs the in-call screen for a connected call. onCreate registers callbacks for quality reports,
 * terminated calls, inactive audio channels and audio-route changes, and onDestroy unregisters the
 * same set, so the two lists must stay paired. Each callback posts its UI work through handler and
 * does nothing when handler is null. closeCurrentScreen finishes the activity only once no
 * sessions remain; when the screen is off it sets executeFinish instead, and onResume finishes
 * later. Volumes are given as percentages, mapped onto stream and audio-engine ranges, and the
 * percentage actually reached is saved back to Prefs so it can be restored on the next onCreate.
 */
package com.oblezo.android.pico;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.view.KeyEvent;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.LockManager;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.media.AcAudioManager;
import com.oblezo.android.media.AudioEngine;
import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.media.AudioRTPSession;
import com.oblezo.android.media.service.IAudioEngineService;
import com.oblezo.android.media.service.IQosCallback;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.bluetooth.Bluetooth;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.sensors.ProximitySensor;
import com.oblezo.android.pico.ui.ErrorHandler;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.ws.manager.AttributeObjects.CallQualitySettings;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.Date;

public class ConnectedActivity extends VideoBaseActivity {
	private Bundle savedInstanceState;
	private static final String TAG = "Connected";
	private final int VOLUME_STEPS = 6;
	private final int VOLUME_MAX_PERCENTAGE = 100;
	public String strConnected = "";

	/**
	 * Receives quality reports and posts them to handler. Each report updates the quality icon,
	 * and it raises a sound, vibration and popup at most once per configured message interval. All
	 * of this happens only when call quality settings exist and are enabled.
	 */
	private IQosCallback channelQualityOfServiceCallback = new IQosCallback.Stub() {

		@Override
		public void QoSReportWrapperCallback(int channel, final int qosStatus) throws RemoteException {
			
			Log.d(TAG, "ConnectedActivity: QoSReportWrapperCallback: "+qosStatus);
			
			if (handler != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						boolean onShowErrorPopup = false;
						
						Log.d(TAG, "QOS "+qosStatus );
						
						CallQualitySettings callQualitySettings = CmsAttributeWrapper.getInstance()
								.getCallQualitySettings();
						
						if (callQualitySettings != null && callQualitySettings.isEnableCallQualitySettings()) {
								
							// A report counts as poor when it is at or below threshold minus one.
							// For example, with getTreshold() 3 the local threshold is 2, so
							// status 2 triggers the check and status 3 does not.
							int currentLocalTreshold = callQualitySettings.getTreshold() - 1;
							
							// -1 means no QoS status available
							if(qosStatus != -1 && qosStatus <= currentLocalTreshold) {
								// check if the threshold passed
								long currentTime = (new Date()).getTime();
								long messageIntervalTime = callQualitySettings.getMessageIntervalSec() * 1000; // in sec.
								
								// The last popup time lives in Prefs, so the interval also holds
								// across new instances of this screen. For example, with the last
								// popup at 10000 ms and a 30 s interval, a new popup is allowed
								// only once the current time is past 40000 ms.
								if ((Prefs.getLastQosErrorMessageTime() + messageIntervalTime) < currentTime) {
									// message interval has passed: show a message to the user 
									Prefs.setLastQosErrorMessageTime(currentTime);
									onShowErrorPopup = true;
								}
							}
							
							int drawableRef = R.drawable.call_quality_0;
							
							// Status 3 maps to quality_4, 2 to quality_3 and 1 to quality_2.
							// Status 0, -1 and any other value fall to quality_0.
							switch(qosStatus) {
								case 3:
									drawableRef = R.drawable.call_quality_4;
									break;
								case 2:
									drawableRef = R.drawable.call_quality_3;
									break;
								case 1:
									drawableRef = R.drawable.call_quality_2;
									break;
								case 0:
									default:
										drawableRef = R.drawable.call_quality_0;
							}

							// The icon is stored and redrawn only when cla exists.
							if (cla != null) {
								cla.callQuality = drawableRef;

								setDetails();
							}
							
							// showQosErrorPopup does nothing while a popup is already open, but
							// the sound and vibration still run.
							if(onShowErrorPopup) {
								
								executeQosIndicationError();
								showQosErrorPopup();
							
							}
						}
					}
				});
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The layout is set before super.onCreate, so the base class's onCreate runs with the
		// views already inflated.
		setContentView(R.layout.call_layout);
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		this.savedInstanceState = savedInstanceState;
		PhApp.setCurrentActivity(this);
		// Each registration here has a matching unregister in onDestroy. Adding one without the
		// other leaves this activity referenced after it is destroyed.
		CallBackHandler.registerTerminatedCallCallBack(terminatedCallCallBack);
		AudioEngineConnection.registerChannelNotActiveCallback(channelNotActiveCallback);
		AudioRTPSession.registerChannelQualityOfServiceCallback(channelQualityOfServiceCallback);

		AcAudioManager.getInstance().registerAvailableAudioRoutesChangedCallback(availableAudioRoutesChanged);
		AcAudioManager.getInstance().registerCurrentAudioRouteChanged(currentAudioRouteChanged);

		// set the quality indicator to "best" quality
		cla.callQuality = R.drawable.call_quality_4;
		displayInformationBar();
		setCallState(ScreenType.CONNECTED);

		dialNumbersLayout = findViewById(R.id.dial_numbers_layout);
		releaseActiveCallLock();
		
		if(PicoUtils.getStringBoolean(R.string.use_power_lock_in_call)) {
			LockManager.acquireActiveCallLock();
		}
		
		
		// Contact details are loaded only when exactly one session exists.
		if (MVPhoneCommands.getSessions().size() == 1) {
			String phoneNumber = getCurrentPhoneNumber();
			initContactInfo(phoneNumber);
		}
		initCallButtons();
		updateButtonsState();
		NotificationUtils.getInstance().removeRegisterState();

		// Saved volumes are restored only for the GIPS engine. showGUI is false, so no system
		// volume panel appears.
		if (PhApp.veType == AudioEngine.VeType.GIPS) {
			changeVolume(Prefs.getInCallStreamVolume(), Prefs
					.getInCallAudioEngineVolume(), false);
		}

		if (PicoUtils.getStringBoolean(R.string.enable_proximity_sensor)) {
			if (!useVideoView) {
				LockManager.releaseProximitySensorScreenLock();
				LockManager.acquireProximitySensorScreenLock();
			}
		}

		// the call was already terminated: close the connected screen
		if(MVPhoneCommands.terminatedCallFlag) {
			// This still finishes only if no sessions remain, per closeCurrentScreen.
			closeCurrentScreen(this);
		}
		Log.d(TAG, "end of onCreate()");
	}

	/**
	 * Does nothing while any session exists. Otherwise it clears the call notification, restores
	 * music and releases the call lock. If the screen is off, it defers finishing by setting
	 * executeFinish, which onResume acts on.
	 */
	public static void closeCurrentScreen(BasePicoActivity activity) {
		if(MVPhoneCommands.getSessions().isEmpty()) {
			NotificationUtils.getInstance().removeNotificationCall();
			RingManager.restoreMusic();
			LockManager.releaseActiveCallLock();

			Log.d(TAG, "closeCurrentScreen() - no active call - finish()");
			PowerManager pm = (PowerManager) AndroidAdapter.getContext().getSystemService(
					Context.POWER_SERVICE);
			if (pm.isScreenOn()) {
				LockManager.releaseProximitySensorScreenLock();

				activity.finish();
			} else {
				activity.executeFinish = true;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The branches are checked in order. A pending incoming call is shown first, then a
		// deferred finish is done. With no active call and no push-mode call the screen closes,
		// and otherwise the proximity lock is reacquired and audio routes are refreshed.
		if (MVPhoneCommands.isIncomingCall() && IncomingCallActivity.active) {
			Log.d(TAG, "restart incoming call ");
			Intent intent = new Intent(AndroidAdapter.getContext(), IncomingCallActivity.class);
			startActivity(intent);

		} else if (executeFinish) {
			LockManager.releaseProximitySensorScreenLock();
			finish();
		} else if (!MVPhoneCommands.isActiveCall() && !Prefs.getPushModeCallState()) {
			Log.i(TAG, "no active call in onresume");
			closeCurrentScreen(this);
		} else {
			if (PicoUtils.getStringBoolean(R.string.enable_proximity_sensor)) {
				if (!useVideoView) {
					LockManager.acquireProximitySensorScreenLock();
				}
			}
			updateAudioRoutes();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only BACK is consumed, and other keys return false. BACK closes the DTMF pad if it is
		// shown; otherwise it moves the task to the background instead of finishing, so the call
		// screen stays alive.
		boolean processed = true;
		Log.d(TAG, "connected screen key down code: " + keyCode + " event: " + event);
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				if (dtmfVisible) {
					if (dtmfButton != null) {
						dtmfButton.setSelected(false);
					}
					closeDtmfView();
					setCurrectLayout();
				} else {
					moveTaskToBack(true);
				}
			}
			break;
			default: {
				processed = false;
				break;
			}
		}
		return processed;
	}

	/**
	 * Maps a percentage onto the stream's max+1 levels, then clamps the result and saves the
	 * percentage actually reached. For example, with max 5 the range is 6: 50% gives round(3.0)=3,
	 * which is stored as 50%. 100% gives 6, which is clamped to 5 and stored as 83%.
	 */
	private int getStreamVolumeIntFromPercentage(int stream, int percentage) {
		AudioManager audioManager = (AudioManager) AndroidAdapter.getContext().getSystemService(
				Context.AUDIO_SERVICE);

		int maxVolumeStream = audioManager.getStreamMaxVolume(stream);
		int minVolumeStream = 0;

		double range = maxVolumeStream + 1;
		int newVolume = (int) Math.round((percentage / 100.0 * range))
		- Math.abs(minVolumeStream);

		if (newVolume < minVolumeStream) {
			newVolume = minVolumeStream;
		} else if (newVolume > maxVolumeStream) {
			newVolume = maxVolumeStream;
		}

		int actualPercentage = (int) ((Math.abs(minVolumeStream) + newVolume) / range * 100);

		Log.d(TAG, "change Stream Volume to: " + newVolume + " range (" + minVolumeStream + "..."
				+ maxVolumeStream + ") = " + actualPercentage + "%");

		Prefs.setInCallStreamVolume(actualPercentage);

		return newVolume;
	}

	private int getAudioEngineVolumeIntFromPercentage(int percentage) throws Exception {
		IAudioEngineService audioEngineService = AudioEngineConnection.getService();
		// The exception is caught and logged by changeVolume, so a missing service only skips the
		// engine volume.
		if (audioEngineService == null) {
			Log.e(TAG, "cannot change volume, service is crashed");
			throw new Exception("cannot change volume");
		}

		try {
			int maxVolume = audioEngineService.getMaxVolume();
			int minVolume = audioEngineService.getMinVolume();

			// The range counts every level from min to max. For example, with min -10 and max 10
			// the range is 21. Then 50% gives round(10.5)=11, minus 10 = 1, and the stored
			// percentage is (10+1)/21*100 = 52.
			double range = (Math.abs(maxVolume) + Math.abs(minVolume) + 1.0);
			int newVolume = (int) Math.round((percentage / 100.0 * range))
			- Math.abs(minVolume);

			if (newVolume < minVolume) {
				newVolume = minVolume;
			} else if (newVolume > maxVolume) {
				newVolume = maxVolume;
			}

			int actualPercentage = (int) ((Math.abs(minVolume) + newVolume) / range * 100);

			Log.d(TAG, "change Audio Engine Volumee to: " + newVolume + " range (" + minVolume + "..."
					+ maxVolume + ") = " + actualPercentage + "%");
			Prefs.setInCallAudioEngineVolume(actualPercentage);
			return newVolume;
		} catch (RemoteException e) {
			throw new Exception(e);
		}
	}

	/**
	 * Each half has its own try, so a failure on the engine side does not stop the stream volume
	 * from being set, and the reverse also holds. showGUI chooses between showing the system
	 * volume UI and a silent change.
	 */
	private void changeVolume(int streamVolumePercentage, int audioEngineVolumePercentage, boolean showGUI) {

		AudioManager audioManager = (AudioManager) AndroidAdapter.getContext().getSystemService(
				Context.AUDIO_SERVICE);

		int flgs = showGUI ? AudioManager.FLAG_SHOW_UI : AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE;
		int stream = AudioManager.STREAM_VOICE_CALL;

		try {
			int streamVolume = getStreamVolumeIntFromPercentage(AudioManager.STREAM_VOICE_CALL,
					streamVolumePercentage);
			audioManager.setStreamVolume(stream, streamVolume, flgs);
		} catch (Exception e) {
			Log.e(TAG, "probelm setting stream volume " + e);
		}
		try {
			int audioEngineVolume = getAudioEngineVolumeIntFromPercentage(audioEngineVolumePercentage);
			MVPhoneCommands.setVolume(MVPhoneCommands.getActiveSessionID(), audioEngineVolume);
		} catch (Exception e) {
			Log.e(TAG, "probelm setting audio engine volume " + e);
		}
	}

	/**
	 * Returns true when an active call existed, even if hangup threw, because the error is only
	 * logged. Returns false when there is no active call, so the caller can apply the default
	 * action.
	 */
	boolean actionEndCall() {
		boolean processed = true;

		if (MVPhoneCommands.isActiveCall()) {
			Log.d(TAG, "KEYCODE_ENDCALL during active call - Hangup");

			try {
				hangup();
				NotificationUtils.getInstance().removeNotificationCall();
			} catch (Throwable t) {
				Log.e(TAG, "hangup error", t);
			}
		} else {
			processed = false;
			Log.d(TAG, "KEYCODE_ENDCAll and no incoming/active call - default action");
		}
		return processed;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "ondesttroy");
		// The popup is closed before teardown so the dialog does not outlive the activity.
		closeQosErrorPopup();
		CallBackHandler.unregisterTerminatedCallCallBack(terminatedCallCallBack);
		AudioEngineConnection.unregisterChannelNotActiveCallback(channelNotActiveCallback);
		AudioRTPSession.unregisterChannelQualityOfServiceCallback(channelQualityOfServiceCallback);

		AcAudioManager.getInstance().unregisterAvailableAudioRoutesChangedCallback(availableAudioRoutesChanged);
		AcAudioManager.getInstance().unregisterCurrentAudioRouteChanged(currentAudioRouteChanged);
		NotificationUtils.getInstance().removeNotificationCall();
		// For a call that came in through push mode, the push call state is cleared. If the call
		// was not in the foreground, the app is marked closed and restarted. Otherwise push mode
		// and the foreground flag are turned off and settings are initialized again.
		if (Prefs.getPushModeCallState()) {
			Prefs.setPushModeCallState(false);
			NotificationUtils.getInstance().setRegisterState(MVPhoneCommands.isRegistered());
			if (!Prefs2.getBoolean(Prefs2.PF.PUSH_CALL_IN_FOREGROUND)) {
				Prefs.setAppOpen(false);
				PicoUtils.restartApplication(true);
			} else {
				Prefs.setPushMode(false);
				Prefs2.setBoolean(Prefs2.PF.PUSH_CALL_IN_FOREGROUND, false);
				LoginManager.initClrwSettings();

			}
		} else {
			NotificationUtils.getInstance().setRegisterState(MVPhoneCommands.isRegistered());
		}
	}

	private void executeQosIndicationError() {

		// The sound and the vibration each depend on their own device preference, so either, both
		// or neither may happen.
		if (Prefs.getDeviceRingState() == RingManager.DeviceRingState.RING_ENABLED) {
			RingManager.startRingingMP("poor_call_quality.wav", false, AcAudioManager
					.getInstance().getOutOfCallSpeakerState());
		}

		if (Prefs.getDeviceVibrateState() == RingManager.DeviceVibrateState.VIBRATE_ENABLED) {
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(40);
		}
	}

	private void showQosErrorPopup() {
		// The null check stops dialogs from stacking. Pressing OK also resets the last message
		// time, so the interval starts again from the dismissal.
		if (popupDialog == null) {

			DialogInterface.OnClickListener noAction = null;

			DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					closeQosErrorPopup();

					long currentTime = (new Date()).getTime();
					Prefs.setLastQosErrorMessageTime(currentTime);
				}
			};

			String title = getString(R.string.low_quality_popup_title);
			String text = getString(R.string.low_quality_popup_msg);
			String okButtonText = getString(R.string.low_quality_popup_ok);

			popupDialog = GUIUtils.createAlertDialog(this, title, text, okButton, okButtonText, noAction,
					null, getPopUpErrorIcon());
		}

	}

	/**
	 * Setting popupDialog to null lets a later poor report open a new popup.
	 */
	private void closeQosErrorPopup() {
		if (popupDialog != null) {
			popupDialog.cancel();
			popupDialog = null;
		}
	}


	/**
	 * An inactive channel early in a call marks the network as a SIP ALG one. The check applies
	 * while the seconds since sipAlgCallStartTime are less than the ALG RTP timeout plus the
	 * alg_interval resource. For example, with a timeout of 20 and an interval of 10, a channel
	 * lost at 15 s is flagged and one lost at 40 s is ignored. Long.valueOf throws if the resource
	 * is not numeric.
	 */
	AudioEngineConnection.ChannelNotActiveCallback channelNotActiveCallback = new AudioEngineConnection.ChannelNotActiveCallback() {

		public void channelNotActive(int channel) {

			String sipAlgInterval = getString(R.string.alg_interval);
			long algIntetval = Long.valueOf(sipAlgInterval);
			long algTime =  CmsAttributeWrapper.getInstance().getSipAlgRtpTimeout();

			long callTime = (System.currentTimeMillis()- MVPhoneCommands.sipAlgCallStartTime)/1000;
			Log.d(TAG, "algTime: " + algTime + ", callTime" + callTime + ", algIntetval: " + algIntetval);
			if ((algTime + algIntetval) > callTime) {
				MVPhoneCommands.channelNotActiveFlag = true;
				MVPhoneCommands.isSipAlgNetwork = true;
				if (handler != null) { //for sip isAlg and close connection
					handler.post(new Runnable() {

						public void run() {
							// The error dialog, whose action ends the call, is shown only while
							// registered.
							if (MVPhoneCommands.isRegistered()) {
								ErrorHandler.handleCallConnectionError(ConnectedActivity.this, new ErrorHandler.ExecuteFunction() {
									public void execute() {
										actionEndCall();
									}
								});

							}
						}
					});
				}
			}
		}
	};

	CallBackHandler.TerminatedCallCallBack terminatedCallCallBack = new CallBackHandler.TerminatedCallCallBack() {

		public void terminatedCall(SipResponse sipResponse, int reason) {
			Log.i(TAG, "terminatedCallCallBack");
			if (handler != null) {
				handler.post(new Runnable() {
					public void run() {
						// With no sessions left, the screen is marked ended and the dial pad and
						// buttons are disabled before closing. Otherwise the details and contact
						// info are refreshed for the session that is still active.
						if (MVPhoneCommands.getSessions().isEmpty()) {
							ConnectedActivity.this.setCallState(BaseCallActivity.ScreenType.ENDED);
							ConnectedActivity.this.dialNumbersLayoutEnable = false;
							ConnectedActivity.this.buttonClickEnalbed = false;
							ConnectedActivity.closeCurrentScreen(ConnectedActivity.this);
						}
						else {
							ConnectedActivity.this.setDetails();
							getOptionIcon();
							String sessionId = MVPhoneCommands.getActiveSessionID();
							if (sessionId != null) {
								updateContactInfo(sessionId);
							}
							PhApp.addCurrentCallToDB = true;
						}
					}
				});
			}
		}
	};

	class ProximityChange implements ProximitySensor.ProximityChangeListener {

		public void onProximityChanged(ProximitySensor.SensorValue proximity, float value) {
			Log.d(TAG, "proximity=" + value + " buttons disabled = "
					+ (proximity == ProximitySensor.SensorValue.CLOSE));
		}

		/**
		 * Sets the dial-pad flag and the button-click flag together.
		 */
		private void setEnableCallButtons(boolean set) {
			dialNumbersLayoutEnable = set;
			buttonClickEnalbed = set;
		}
	}

	/**
	 * logs whether bluetooth is available when a bluetooth device is found
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only ACTION_FOUND is handled; other broadcasts are ignored.
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				if (Bluetooth.isAvailable()) {
					Log.d(TAG, "Bluetooth available");
				} else {
					Log.d(TAG, "Bluetooth unavailable");
				}
			}
		}
	};
}
