/*
 * A bound Android service hosts the native audio engine. onCreate picks the engine type from
 * resources, applies stored settings, initializes the engine and, for the AC type, creates
 * channels, sets up codecs and registers a QoS hook. Binder calls forward to static AudioEngine
 * methods, and engine callbacks are relayed to remote callbacks kept in static fields. A watchdog
 * thread checks every 5 seconds whether the app's process is still listed and stops the service if
 * not. onDestroy stops the watchdog, tears down AC channels and deinitializes the engine.
 */
package com.oblezo.android.media.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.ixlator.android.media.auxiliary.AudioRouteChangeWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.AudioRoutesWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.OPUSParamsAC;
import com.ixlator.android.media.auxiliary.QoSReportWrapperCallbackAC;
import com.oblezo.android.infra.codec.CodecUtils;
import com.oblezo.android.media.AudioEngine;
import com.oblezo.android.media.RTPChannelNotActive;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;
import com.oblezo.sdp.util.SupportedCodec;

import java.util.ArrayList;
import java.util.List;

public class AudioEngineService extends Service  {
	private static final String TAG = "AudioEngineService";
	private static final int DEFAULT_VOLUME = 200;

	/**
	 * Volatile so the watchdog sees the null written by stopCheckAppRunningThread; the thread
	 * keeps looping only while this field still refers to itself.
	 */
	private volatile Thread checkAppRunningthread;
	/**
	 * Plain ArrayList mutated from binder threads and read from the engine's QoS callback; access is
	 * guarded by locking on the list itself.
	 */
	private static ArrayList<QosCallback> qosCallbacks = new ArrayList<QosCallback>(); 
	/**
	 * Each register call overwrites the previous remote callback; being static, these are shared
	 * by every instance of the service.
	 */
	private static IRemoteServiceCallback rtpChannelServiceCallback = null;
	private static IAudioRoutesCallback iAudioRoutesCallback = null;
	private static IAudioRouteChangedCallback iAudioRouteChangedCallback = null;


	/**
	 * Handed to the engine by setChannelNotActive; it forwards to the stored remote callback and
	 * drops a RemoteException, such as one from a dead client.
	 */
	private RTPChannelNotActive rtpChannelJniCallback = new RTPChannelNotActive() {

		@Override
		public void channelNotActive(int channel, boolean channelNotActive) {
			Log.d(TAG, "Channel not active callback");  

			if (rtpChannelServiceCallback != null) {
				try { 
					rtpChannelServiceCallback.channelNotActive(channel, channelNotActive);
				} catch (RemoteException e) {

				}
			}
		}
	};

	/**
	 * Handed to the engine by registerAudioRoutesCallback; it relays the headset, speaker and
	 * bluetooth route values and the bluetooth name to the remote callback.
	 */
	private AudioRoutesWrapperCallbackAC audioRoutesWrapperCallbackAC = new AudioRoutesWrapperCallbackAC() {


		@Override
		public void AudioRoutesWrapperCallback(short headsetAudioRoute,
				short speakerAudioRoute, short bluetoothAudioRoute,
				String bluetoothName) {
			Log.d(TAG, "AudioRoutesWrapperCallback: " + headsetAudioRoute+ ", " + speakerAudioRoute + ", " + bluetoothAudioRoute + ":" + bluetoothName );

			if (iAudioRoutesCallback != null) {
				try {
					iAudioRoutesCallback.AudioRoutesWrapperCallback(headsetAudioRoute, speakerAudioRoute, bluetoothAudioRoute, bluetoothName); ;
				} catch (RemoteException e) {

				}
			}

		}
	};

	/**
	 * Relays route changes to the remote callback, widening the engine's short route value to the
	 * int the remote interface takes.
	 */
	private AudioRouteChangeWrapperCallbackAC audioRouteChangeWrapperCallbackAC = new AudioRouteChangeWrapperCallbackAC() {

		@Override
		public void AudioRouteChangeWrapperCallback(short currentAURoute) {
			Log.d(TAG, "AudioRouteChangeWrapperCallback");

			if (iAudioRouteChangedCallback != null) {
				try {
					iAudioRouteChangedCallback.AudioRouteChangeWrapperCallback((int) currentAURoute);
				} catch (RemoteException e) {

				}
			}
		}
	};

	/**
	 * onBind returns this single stub. Its methods run on binder threads and mostly forward to
	 * static AudioEngine calls.
	 */
	private final IBinder mBinder = new IAudioEngineService.Stub() {

		public int getMaxVolume() {
			return AudioEngine.getMaxVolume();
		}

		public int getMinVolume() {
			return AudioEngine.getMinVolume();
		}

		public int getVolume(int channel) {
			return AudioEngine.getVolume(channel);
		}

		public void setTOS(boolean enable, int DSCPValue) {
			Log.d(TAG, "Setting TOS: Enable = " + enable + ", DSCP = " + DSCPValue);
			AudioEngine.setTOS(enable, DSCPValue);
		}

		public void setVADStatus(int channel, boolean enable, int mode, boolean disableDTX) {
			Log.d(TAG, "Setting VAD status: Enable = " + enable + ", Mode = " + mode + ", Disable DTX = " + disableDTX);
			AudioEngine.setVADStatus(channel, enable, mode, disableDTX);
		}

		public void setNSStatus(boolean enable, int mode) {
			Log.d(TAG, "Setting Noise Suppression status: Enable = " + enable + ", Mode = " + mode);
			AudioEngine.setNSStatus(enable, mode);
		}

		public void setAGCStatus(boolean enable, int mode) {
			Log.d(TAG, "Setting AGC status: Enable = " + enable + ", Mode = " + mode);
			AudioEngine.setAGCStatus(enable, mode);
		}

		public void setECStatus(boolean enable, int mode, int AESmode, int AESattn) {
			Log.d(TAG, "Setting Echo Cancellation status: Enable = " + enable + ", Mode = " + mode + ", AES Mode = " + AESmode + ", Attenuation = " + AESattn);
			AudioEngine.setECStatus(enable, mode, AESmode, AESattn);
		}

		public boolean isFilePlaying() {
			return AudioEngine.isFilePlaying();
		}

		public boolean isLoudspeaker() {
			return AudioEngine.isLoudspeaker();

		}

		public int playDtmf(int event, int lengthMS) {
			return AudioEngine.playDtmf(event, lengthMS);
		}

		public int sendDtmf(int channel, int event, boolean ext_dtmf_txmode) {
			return AudioEngine.sendDtmf(channel, event, ext_dtmf_txmode);
		}

		public int setEncryption(boolean enabled) {
			return AudioEngine.setEncryption(enabled);
		}

		public int useCodecISAC(boolean enable) throws RemoteException {
			return AudioEngine.useCodecISAC(enable);
		}

		public int setHold(int channel, boolean onHold) {
			return AudioEngine.setHold(channel, onHold);
		}

		public int setLoudspeaker(boolean onHold) {
			return AudioEngine.setLoudspeaker(onHold);
		}

		public int setMute(int channel, boolean enable) {
			return AudioEngine.setMute(channel, enable);
		}

		public int setVolume(int channel, int volumepercent) {
			return AudioEngine.setVolume(volumepercent);
		}

		// The remote interface carries ints, but the engine takes shorts for the payload type and
		// packet time, so both are narrowed here.
		public int startChannel(String destinationIpAddress, int localRtpPort, int remoteRtpPort, int codecType, int txPt, boolean sendDtmf, int dtmfPt, int pTime, boolean enableCng) {
			return AudioEngine.startChannel(destinationIpAddress, localRtpPort, remoteRtpPort, codecType, (short)txPt, sendDtmf, dtmfPt, (short)pTime, enableCng);
		}
		public int startPlayFile(String file, String format, String callingApp, int repeat) {
			return AudioEngine.startPlayFile(file, format, callingApp, repeat);
		}

		public int stopChannel(int channel) {
			return AudioEngine.stopChannel(channel);
		}

		public int stopPlayFile() {
			return AudioEngine.stopPlayFile();
		}

		public int getNetworkStatistics(int channel, MVRTCPStatistics stat) {
			return AudioEngine.getNetworkStatistics(channel, stat);
		}

		// The remote callback is stored before the adapter is registered, so the first
		// notification already finds it.
		public void setChannelNotActive(int time, IRemoteServiceCallback callback) throws RemoteException {
			rtpChannelServiceCallback = callback;
			AudioEngine.setChannelNotActive(time, rtpChannelJniCallback);
		}

		public void addToConference(int channel) throws RemoteException {
			AudioEngine.addToConference(channel);
		}

		public void removeFromConference(int channel) throws RemoteException {
			AudioEngine.removeFromConference(channel);
		}

		public int setVolume(int percentage) throws RemoteException {
			return AudioEngine.setVolume(percentage);
		}

		public int changeVolume(int percentage) throws RemoteException {
			return AudioEngine.changeVolume(percentage);
		}

		public int setLocalSRTP(int channel, MVSRTPParams sRTPparams) throws RemoteException {
			Log.d("BBB", "local SRTP in AC for channel " + channel);
			return AudioEngine.setLocalSRTP(channel, sRTPparams);
		}

		public int setRemoteSRTP(int channel, MVSRTPParams sRTPparams) throws RemoteException {
			Log.d("BBB", "remote SRTP in AC for channel " + channel);
			return AudioEngine.setRemoteSRTP(channel, sRTPparams);
		}

		public int stopLocalSRTP(int channel) throws RemoteException {
			return AudioEngine.stopLocalSRTP(channel);
		}

		public int stopRemoteSRTP(int channel) throws RemoteException {
			return AudioEngine.stopRemoteSRTP(channel);
		}

		public void setSilkNBPayloadType(int payloadType) throws RemoteException {
			AudioEngine.setSilkNBPayloadType(payloadType);
		}

		public void setSilkWBPayloadType(int payloadType) throws RemoteException {
			AudioEngine.setSilkWBPayloadType(payloadType);
		}

		@Override
		public int setLogLevel(int loglevel) throws RemoteException {
			return AudioEngine.setLogLevel(loglevel);
		}

		// Removing and adding under one lock keeps at most one callback per channel; the nested
		// synchronized in removeCallback re-enters the lock this thread already holds. Always
		// returns 0.
		public int registerQoSReportCallback(IQosCallback callback, int channel) throws RemoteException {
			QosCallback qosCallback = new QosCallback();
			qosCallback.channel = channel;
			qosCallback.callback = callback;
			synchronized (qosCallbacks) {
				removeCallback(channel);
				qosCallbacks.add(qosCallback);
			}

			return 0;
		}

		// Returns 0 whether or not a callback was registered for the channel.
		public int removeQoSReportCallback(int channel)
				throws RemoteException {
			removeCallback(channel);

			return 0;
		}
		public int setUseIncomingRTP(int channel, boolean bUseIncomingRTP) throws RemoteException {

			return AudioEngine.setUseIncomingRTP(channel, bUseIncomingRTP);
		}

		@Override
		public int registerAudioRoutesCallback(IAudioRoutesCallback callback) throws RemoteException {
			iAudioRoutesCallback = callback;
			return AudioEngine.registerAudioRoutesCallback(audioRoutesWrapperCallbackAC);
		}

		@Override
		public int unregisterAudioRoutesCallback() throws RemoteException {
			return AudioEngine.unregisterAudioRoutesCallback();
		}

		@Override
		public int registerAudioRouteChangeWrapperCallback(IAudioRouteChangedCallback callback) throws RemoteException {
			iAudioRouteChangedCallback = callback;
			return AudioEngine.registerAudioRouteChangeWrapperCallback(audioRouteChangeWrapperCallbackAC);
		}

		@Override
		public int unregisterAudioRouteChangeWrapperCallback() throws RemoteException {
			return AudioEngine.unregisterAudioRouteChangeWrapperCallback();
		}

		@Override
		public int getCurrentAudioRoute() throws RemoteException {
			return AudioEngine.getCurrentAudioRoute();
		}

		@Override
		public int setAudioRoute(int auRouteSelected) throws RemoteException {
			return AudioEngine.setAudioRoute(auRouteSelected);
		}

		@Override
		public void setSilkCodecConfiguration(SilkCodecConfiguration silkParams) throws RemoteException {
			AudioEngine.setSilkConfiguration(silkParams);
		}

		@Override
		public OpusCodecConfiguration getOpusCodecConfiguration(int channel) throws RemoteException {
			// Wraps the engine's OPUS parameters in the parcelable type returned to the client.
			OPUSParamsAC opusParam = AudioEngine.getOpusConfiguration(channel);
			return new OpusCodecConfiguration(opusParam);
		}

		@Override
		public void setOpusCodecConfiguration(OpusCodecConfiguration conf) throws RemoteException {
			AudioEngine.setOpusConfiguration(conf);
		}

		@Override
		public int setCodecControl(int channel, boolean lowbitrate)	throws RemoteException {
			return AudioEngine.setCodecControl(channel, lowbitrate);
		}
	};

	/**
	 * Registered with the engine only for the AC type, in initAudioEngine; it fans each report out
	 * to the clients registered for that channel.
	 */
	private QoSReportWrapperCallbackAC iQosCallback = new QoSReportWrapperCallbackAC() {

		@Override
		public void QoSReportWrapperCallback(int channel, int qoSScore) {
			Log.d(TAG, "QoSReportWrapperCallback: channel " + channel + ", score: " + qoSScore);
			// Map the 0-100 score to a status level 0..3
			int qosStatus = 0;
			// Bounds are exclusive: a score of 80 gives 3, 75 gives 2, 60 gives 2, 30 gives 1 and
			// 25 gives 0.
			if (qoSScore > 75) {
				qosStatus = 3;
			} else if (qoSScore > 50) {
				qosStatus = 2;
			} else if (qoSScore > 25) {
				qosStatus = 1;
			}

			// The list is copied under the lock and iterated outside it, so slow remote calls
			// never block registration, and changes made during the loop cannot cause a
			// ConcurrentModificationException.
			List<QosCallback> snapshot;
			synchronized (qosCallbacks) {
				snapshot = new ArrayList<QosCallback>(qosCallbacks);
			}
			for (QosCallback cb : snapshot) {
				if (cb.channel == channel) {
					try {
						cb.callback.QoSReportWrapperCallback(channel, qosStatus);
					} catch (RemoteException e) {
						Log.d(TAG, "oops: " + e.getMessage());
					}
				}
			}
		}
	};

	/**
	 * Pairs a channel number with the client's QoS callback; registerQoSReportCallback creates
	 * these.
	 */
	private class QosCallback {
		int channel;
		IQosCallback callback;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * The engine is set up before the watchdog starts, so a prompt stopSelf still finds an
	 * initialized engine to tear down.
	 */
	@Override
	public void onCreate() {
		Log.i(TAG, "AudioEngineService created");

		Log.d(TAG, "Calling AudioEngine.init()...");
		initAudioEngine();
		startCheckAppRunningThread();		
		super.onCreate();
	}

	/**
	 * Reads numeric settings as AudioEngineSettingsActivity saved them, else from string resources;
	 * a non-numeric value throws NumberFormatException, which initAudioEngine catches and logs.
	 */
	private void setEngineModes() {
        // Set TOS
		boolean enabled = getSetting(this, R.string.setTos_enable).equals("1");
		// The DSCP is kept as AudioEngineSettingsActivity saves it, 0 until saved.
		int value = PreferenceManager.getDefaultSharedPreferences(this).getInt("setTos_dscp", 0);
		AudioEngine.setTOS(enabled, value);
		
        // Set Noise Suppression (NS)
		enabled = getSetting(this, R.string.setNSStatus_enable).equals("1");
		value = Integer.parseInt(getSetting(this, R.string.setNSStatus_nsmode));
		AudioEngine.setNSStatus(enabled, value);

        // Set AGC
		enabled = getSetting(this, R.string.setAGCStatus_enable).equals("1");
		value= Integer.parseInt(getSetting(this, R.string.setAGCStatus_agcmode));
		AudioEngine.setAGCStatus(enabled, value);

        // Set Echo Cancellation (EC) & Acoustic Echo Supression (AES)
		enabled = getSetting(this, R.string.setECStatus_enable).equals("1");
		// A non-numeric value throws here before setECStatus, while the TOS, NS and AGC settings
		// above are already applied.
		int ecmode = Integer.parseInt(getSetting(this, R.string.setECStatus_ecmode));
		int aesmode = Integer.parseInt(getSetting(this, R.string.setECStatus_aesmode));
		int aesattn = Integer.parseInt(getSetting(this, R.string.setECStatus_aesattn));
		AudioEngine.setECStatus(enabled, ecmode, aesmode, aesattn);
	}

	/**
	 * VAD is set per channel, so initAudioEngine calls this for each channel it creates.
	 */
	private void setVadStatus(int channel) {
		 // Set VAD status
		boolean enabled = getSetting(this, R.string.setVADStatus_enable).equals("1");
		int value = Integer.parseInt(getSetting(this, R.string.setVADStatus_vadmode));
		boolean disableDTX = getSetting(this, R.string.setVADStatus_disableDTX).equals("1");
		AudioEngine.setVADStatus(channel, enabled, value, disableDTX);
	}

	/**
	 * An engine setting: the value AudioEngineSettingsActivity saved under the name of its string
	 * resource, else the resource.
	 */
	public static String getSetting(Context context, int id) {
		// The preference key is the resource's entry name; for example,
		// R.string.setNSStatus_nsmode is looked up under "setNSStatus_nsmode", with the resource
		// string as the default.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(context.getResources().getResourceEntryName(id), context.getString(id));
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "AudioEngineService destroyed");
		// The watchdog is stopped first so it cannot call stopSelf again while teardown runs.
		stopCheckAppRunningThread();
		int nrOfChannels = PicoUtils.getMaxNrOfSipSessions();

		// Only the AC path created channels and registered the QoS hook, so only then are they
		// removed; channel numbers 0 through nrOfChannels-1 are terminated.
		if (AudioEngine.getVeType() == AudioEngine.VeType.AC) {
			AudioEngine.removeQoSReportCallback();
			for (int i = 0; i < nrOfChannels; i++) {
				AudioEngine.terminateChannel(i);
			}
		}
		AudioEngine.deinit();

		super.onDestroy();
	}

	/**
	 * Removes at most one entry, the last one matching the channel, and does nothing if none
	 * matches.
	 */
	protected void removeCallback(int channel) {
		synchronized (qosCallbacks) {
			QosCallback removeCb = null;
			for (QosCallback cb : qosCallbacks) {
				if (cb.channel == channel) removeCb = cb;
			}

			if (removeCb != null) qosCallbacks.remove(removeCb);
		}
	}

	private void startCheckAppRunningThread() {

		final String packageName = getPackageName();
		checkAppRunningthread = new Thread(new Runnable() {

			@Override
			public void run() {	
				final Thread thisThread = Thread.currentThread();
				// Clearing the field ends the loop at the next check; an interrupt during the
				// sleep is logged and the loop then re-checks the field.
				while(checkAppRunningthread == thisThread) {
					//check if app is alive
					ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
					List<ActivityManager.RunningAppProcessInfo> list = manager.getRunningAppProcesses();
					boolean found = false;
					if(list!=null) {
						for (ActivityManager.RunningAppProcessInfo app : list) {
							// A process counts as the app only when its process name equals the
							// package name exactly.
							if (packageName.equals(app.processName)) {
								found = true;
							}
						}									
					}
					if(!found) {
						// A process listed in an error state still counts as present, so the
						// service is not stopped while the process is reported that way.
						List<ActivityManager.ProcessErrorStateInfo> list2 = manager.getProcessesInErrorState();
						if (list2 != null) {
							for (ActivityManager.ProcessErrorStateInfo app : list2) {
								if (packageName.equals(app.processName)) {
									found = true;
								}
							}									
						}
						
						if (!found) {
							Log.i(TAG, "Did not find process: " + packageName + " !!! Stopping AudioEngineService");
							// stopSelf leads to onDestroy, and break ends the loop at once instead
							// of waiting for the field to be cleared.
							stopOpenChannels();
							break;
						}
					}
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						Log.i(TAG, "startCheckAppRunningThread was interrupted");
					}
				}
				
			}
		});
		checkAppRunningthread.start();
	}

	/**
	 * Only stops the service; the channels are torn down in onDestroy.
	 */
	private void stopOpenChannels() {
		stopSelf();
	}

	private void stopCheckAppRunningThread() {
		// The thread is read into a local before the field is cleared, so the loop's identity
		// check fails, and the interrupt wakes it from its 5 s sleep.
		Thread runningThread = checkAppRunningthread;
		checkAppRunningthread = null;
		if(runningThread!=null) runningThread.interrupt();
	}

	/**
	 * The engine type must be set first because every later branch reads getVeType. Non-AC modes
	 * are applied before init and AC modes after it. Any exception is logged and the service stays
	 * up, perhaps partly initialized.
	 */
	private void initAudioEngine() {
		try {
            // Get the VE type
			final String veTypeStr = getString(R.string.ve_type);   
			try
			{
				// valueOf needs the exact enum constant name; for an unknown name the type stays
				// at its current default.
				AudioEngine.VeType veType = AudioEngine.VeType.valueOf(veTypeStr); 
				AudioEngine.setVeType(veType);
			}
			catch (IllegalArgumentException iae) {
				Log.w(TAG, "Invalid Voice Engine type specified: " + veTypeStr + ". Using default type " + AudioEngine.getVeType());
			}

            // Set default modes (NS, AGC, EC, AES etc) unless we are running in AC
			if (AudioEngine.getVeType() != AudioEngine.VeType.AC) {
				setEngineModes();
			}

			// Init VE
			int retCode = AudioEngine.init(this);

			AudioEngine.setLogLevel(Log.getLogLevel());

			int nrOfChannels = PicoUtils.getMaxNrOfSipSessions();

			// A nonzero init result is only logged, and channel setup continues regardless.
			if (retCode != 0) {
				Log.e(TAG, "Audio engine initialization error: " + retCode);
			} 

			if (AudioEngine.getVeType() == AudioEngine.VeType.AC) {

	            // With AC the modes are set after init
				setEngineModes(); 

				// One channel is created for each possible SIP session.
				for (int i = 0; i < nrOfChannels; i++) {
					int channel = AudioEngine.createChannel();
					setVadStatus(channel);

					// Each supported codec from the array resource is initialized on the channel
					// with its preferred payload type.
					List<SupportedCodec> supportedCodecs = CodecUtils.parseSupportedCodecList(R.array.supported_codec_list);
					for (SupportedCodec supportedCodec : supportedCodecs) {
						if(supportedCodec.getMime().equals("SILK")) {
							// SILK at 16000 Hz sets the wideband payload type; SILK at any other
							// clock rate, e.g. 8000, sets the narrowband one.
							if(supportedCodec.getClockRate() == 16000)
								AudioEngine.setSilkWBPayloadType(supportedCodec.getPreferredPt());
							else
								AudioEngine.setSilkNBPayloadType(supportedCodec.getPreferredPt());
						}
						AudioEngine.initCodec(channel, supportedCodec.getMime(), supportedCodec.getPreferredPt());
					}		
				}
				Log.d(TAG, "Setting up Qos for AC engine ");
				AudioEngine.registerQoSReportCallback(iQosCallback);
			}			
		} catch (Exception e) {
			Log.i(TAG, "ERROR in Audio Engine initialization !!!", e);
		}

	}

}
