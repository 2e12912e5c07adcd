/*
 * Sets up the process at start-up and holds static state that the rest of the app reads. onCreate
 * configures logging, opens the database, sets up outgoing-call interception in the main process
 * only, and seeds the ringtone preference. The static init, which runs only once, collects system
 * services, starts listeners, contact observers and the audio engine, and copies bundled sounds on
 * a background thread. It can also start video, and finally calls reinitPhoneThread.
 * reinitPhoneThread initialises the phone engine and makes sure an account token exists. It then
 * calls reinitNetwork to push the current network's address and DNS to the engine before logging
 * in. A telephony listener puts the active session on hold while a cellular call rings or is in
 * progress.
 */
package com.oblezo.android.pico;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.SipPhoneService;
import com.oblezo.android.engine.xmpp.contentProvider.DBAdapter;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.LockManager;
import com.oblezo.android.infra.NetConfig;
import com.oblezo.android.infra.codec.CodecUtils;
import com.oblezo.android.media.AudioEngine;
import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.media.VideoEngine;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.addressbook.ContactContentObserver;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.keypad.SyncContactManager;
import com.oblezo.android.pico.language.LanguageManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.receivers.MVPhoneDataStateListener;
import com.oblezo.android.pico.receivers.OutCallReceiver;
import com.oblezo.android.pico.resource.CustomResource;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.base64.AESUtil;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.io.File;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;

public class PhApp extends Application {

	public final static String RECORDID = "RecordID";
	public final static String REMOTEUID = "RemoteUID";
	public final static String STARTSIP = "StartSip";
	public final static String STARTCALL = "StartCall";
	public static final String OS_NAME = "Android"; 
	/**
	 * Call-type codes 0 to 3, where 0 selects every type.
	 */
	public static final int CALLTYPEALL = 0; 
	public static final int CALLTYPEINCOMING = 1; 
	public static final int CALLTYPEOUTGOING = 2; 
	public static final int CALLTYPEMISSED = 3;
	public static final int PHONE_NR_SELECTION = 133;
	
	
	/**
	 * Fixed at 90 seconds, because nothing in this class assigns it again; getResponseTimeoutSec
	 * exposes it.
	 */
	private static int responseTimeoutSec = 90;
	
	/**
	 * Written through setCurrentActivity, which may move the old value into previousActivity.
	 */
	public static Activity currentActivity;
	public static Activity previousActivity;

	public static boolean appInit = false;
	
	/**
	 * Null until setGuiHandler runs, which binds the Handler to the looper of the calling thread.
	 */
	private static Handler guiHandler;
	

	CustomResource customResource;

	private static final String TAG = "App";
	public static boolean initialized = false;

	private static PhoneStateListener phoneStateListener;
	private static TelephonyManager telephonyManager; 

	private static AudioManager audioManager;
	public static ProgressDialog progressDialog;
	/**
	 * Assigned in onCreate, so the static methods that use it (setListeners, setGuiHandler, init,
	 * getLogLevelFromConfiguration) must not run before the Application is created.
	 */
	private static Context context;
	public static boolean isIncomingCall = false;

	public static String distServerUserId;
	
	public static boolean enableDisableSMS = false;
	public static boolean addCurrentCallToDB = false;
	public static String natvieCallPhoneNumber = "";
	public static boolean isFromNativeCaller = false;
	public static AudioEngine.VeType veType = AudioEngine.VeType.AC;
	public static boolean show3Gmessage = false;
	public static boolean rejectIncomingCall = false;
	public static boolean isFirstTimeCallInterceptionInit = true; 
  
	/**
	 * Reacts to cellular call state: ringing and off-hook both mark a cellular call and hold the
	 * active session, and idle clears the mark and takes one session off hold.
	 */
	private static class MyPhoneStateListener extends PhoneStateListener {


		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			Log.i(TAG, "onCallStateChanged(), Incoming Number: " + incomingNumber);
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:			    
				Log.i(TAG, "CALL_STATE_IDLE");
				MVPhoneCommands.setInGSMCall(false);
				MVPhoneCommands.setOneSessionUnHold();
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				Log.i(TAG, "CALL_STATE_RINGING");
				MVPhoneCommands.setInGSMCall(true);
				MVPhoneCommands.hold(MVPhoneCommands.getActiveSessionID(), true);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.i(TAG, "CALL_STATE_OFFHOOK");
				MVPhoneCommands.setInGSMCall(true);
				MVPhoneCommands.hold(MVPhoneCommands.getActiveSessionID(), true);
				break;
			default:
				Log.w(TAG, "unknown call state: " + state);
			}				
		}		
	}

	/**
	 * Applies the log level stored in Prefs or, if none, the configured one.
	 */
	private static void setLogLevel(){
		// -1 means no explicit level: the stored preference is used, then the configured resource.
		setLogLevel(-1);
	}

	private static int getLogLevelFromConfiguration(){
		// The resource must hold an integer string, or parseInt throws NumberFormatException; the
		// number is then mapped through parseLogLevel.
		int logLevel = Integer.parseInt(context.getString(R.string.log_level));
		logLevel = parseLogLevel(logLevel);
		return logLevel;
	}

	/**
	 * call it from main thread, because it modifies shared preferences
	 * @param logLevel - use this value if provided (!=-1)
	 * 			else read from Prefs or configuration
	 */
	public static void setLogLevel(int logLevel){		

		// An explicit level is mapped and then stored, so the preference keeps the logger's value
		// rather than the 1-5 code. For example, setLogLevel(3) stores Log.WARN, and a later
		// setLogLevel(-1) applies that stored value without mapping it again. A stored -1 falls
		// back to the configured level.
		if (logLevel==-1){
			logLevel = Prefs2.getInt(Prefs2.PF.LOG_LEVEL);
			if (logLevel == -1){
				logLevel = getLogLevelFromConfiguration();
			}
		} else {
			logLevel = parseLogLevel(logLevel);
			Prefs2.setInt(Prefs2.PF.LOG_LEVEL, logLevel);
		}
		Log.i(TAG, "loglevel " + logLevel);
		Log.setLogLevel(logLevel);
		CmmsApi.setLogLevel(logLevel);
	}

	// maps a configured level (1-5) to the logger's level value
	private static int parseLogLevel(int logLevel){

		// 0 and any value outside 1-5 are returned unchanged, so for example 7 stays 7.
		switch(logLevel){
		case 0:
			break;
		case 1:
			logLevel = Log.VERBOSE; 
			break;
		case 2:
			logLevel = Log.INFO;
			break;
		case 3:
			logLevel = Log.WARN;
			break;
		case 4:
			logLevel = Log.ERROR;
			break;
		case 5:
			logLevel = Log.NONE;
			break;
		default:

		}
		return logLevel; 
	}

	@Override
	public void onCreate() {
		// Stored first because the static helpers called below read this field.
		context = this;
		// AndroidAdapter is set up before anything that calls AndroidAdapter.getContext(), such as
		// the log path below and getAppNameByPID.
		AndroidAdapter.init(this, false);
		AndroidAdapter.init(this, PicoUtils.getStringBoolean(R.string.use_intent_service));
		// Keeps the platform resources, because getResources in this class is overridden to return
		// a CustomResource.
		AndroidAdapter.originalResources = super.getResources();
		// Any exception from this check is swallowed so that start-up continues.
		try{
			Prefs.checkForUnencryptedPrefs();
		}catch(Exception e){

		}
		setLogLevel();
		initLog();

		Log.setEncrypt(false);
		String appPackageName = AndroidAdapter.getContext().getPackageName();
		// Logs go to external storage under /data/<package name>.
		String logPath = Environment.getExternalStorageDirectory()+ "/data/" + appPackageName;
		Log.e(TAG, "Build Identifier: "+getString(R.string.build_identifier)+" Build Number: "+getString(R.string.build_number));
		Log.initCustomLog(logPath, "log.txt", appPackageName);
		Log.setLogOutput(Log.LogOutput.ONLY_NATIVE);	

		Log.d(TAG, "onCreate pid=" + android.os.Process.myPid());
		DBAdapter.openWritableDB();

		// onCreate runs in every process of the app. The flag plus the name check arm interception
		// only once, and only in the process whose name equals the package name. A process named,
		// for example, "<package>:remote" fails this check.
		if (isFirstTimeCallInterceptionInit)
		{	
			if (getPackageName().equals(getAppNameByPID()))
			{
				isFirstTimeCallInterceptionInit = false;
				
				android.util.Log.d(TAG, "phapp setCallInterceptionIntentFilter: " + getPackageName() +" "+ LoginManager.getAppState());
				android.util.Log.d(TAG, "phapp setCallInterceptionIntentFilter: false");
				OutCallReceiver.setCallInterceptionIntentFilter(MVPhoneCommands.isRegistered());
			}
		}
		
		// The ringtone choice is decided only while the preference is still NOT_INITIALIZE. The
		// resource flag picks TRUE, which also sets SIP_CALL_SOUND to "SPECIFIC_RINGTONE", or
		// FALSE. The result is stored so later starts skip this block.
		Enums.BooleanExtended USE_SPECIFIC_RINGTONE = Enums.BooleanExtended.NOT_INITIALIZE;
		if(Prefs2.getEnum(Prefs2.PEF.USE_SPECIFIC_RINGTONE) == USE_SPECIFIC_RINGTONE){
			if(PicoUtils.getStringBoolean(R.string.enable_specific_ring_option)){
				USE_SPECIFIC_RINGTONE = Enums.BooleanExtended.TRUE;
				Prefs2.setString(Prefs2.PF.SIP_CALL_SOUND,"SPECIFIC_RINGTONE");
			}
			else{
				USE_SPECIFIC_RINGTONE = Enums.BooleanExtended.FALSE;
			}
			Prefs2.setEnum(Prefs2.PEF.USE_SPECIFIC_RINGTONE,USE_SPECIFIC_RINGTONE);
		}
		
	}
	
	/**
	 * Configures the file log and makes sure an AES key for the log file exists in preferences.
	 */
	private void initLog() {
		setLogLevel();

		Log.setEncrypt(false);
		String appPackageName = AndroidAdapter.getContext().getPackageName();
		String logPath = Environment.getExternalStorageDirectory()+ "/data/" + appPackageName;
		Log.e(TAG, "Build Identifier: "+getString(R.string.build_identifier)+" Build Number: "+getString(R.string.build_number));
		Log.initCustomLog(logPath, "log.txt", appPackageName);
		
		SecretKey key = null;		
		
		// A null or empty stored key triggers a newly generated AES key, which is saved
		// Base64-encoded.
		if (Prefs2.getString(Prefs2.PF.LOG_FILE_KEY) == null || Prefs2.getString(Prefs2.PF.LOG_FILE_KEY).equals("")){
			try {
				key = AESUtil.generateKey();
			} catch (NoSuchAlgorithmException e) {
				
			}
			String encodedKey = Base64.encodeToString(key.getEncoded(), Base64.DEFAULT);
			Prefs2.setString(Prefs2.PF.LOG_FILE_KEY, encodedKey);			
		} 
		
		// Reading the key back from preferences means the same key is used across restarts once
		// one has been saved.
		byte[] encodedKey = Base64.decode(Prefs2.getString(Prefs2.PF.LOG_FILE_KEY), Base64.DEFAULT);
		Log.setEncrypt(false, encodedKey, "AES");
		
		Log.setLogOutput(Log.LogOutput.ONLY_NATIVE);		
	}
	
	/**
	 * Returns the name of the current process, or "" if it is not found.
	 */
	public static String getAppNameByPID() {	    
	    // Finds this process's entry by matching its pid against the running processes the
	    // ActivityManager reports.
	    ActivityManager mActivityManager = (ActivityManager) AndroidAdapter.getContext().getSystemService(Context.ACTIVITY_SERVICE);	    
	    for (ActivityManager.RunningAppProcessInfo processInfo : mActivityManager.getRunningAppProcesses()) {
	        if (processInfo.pid == android.os.Process.myPid()) {
	            return processInfo.processName;
	        }
	    }	    
	    return "";
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG,"Configuration changed");
		super.onConfigurationChanged(newConfig);
		int pid = android.os.Process.myPid();
		// Only the process whose pid matches the saved main-process id updates the language, so
		// other processes of the app leave it alone.
		if (pid == Prefs.getMainProcessId()){
			LanguageManager.getInstance().updateLanguage();
		}
		Log.d(TAG, getString(R.string.app_name));
	}

	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	public static void setCurrentActivity(Activity currentActivity) {
		Log.d(TAG, "setCurrentActivity: "+currentActivity);
		// The previous activity changes only when the current one is non-null, differs from the
		// stored previous and differs from the new one. For example, setting A then B gives
		// previous A, and setting B again leaves previous at A.
		if (PhApp.currentActivity != null && PhApp.currentActivity != getPreviousActivity() && PhApp.currentActivity != currentActivity) {
			PhApp.setPriviousActivity(PhApp.currentActivity);
		}
		PhApp.currentActivity = currentActivity;
	}

	public static Activity getPreviousActivity() {
		return previousActivity;
	}

	public static void setPriviousActivity(Activity priviousActivity) {
		PhApp.previousActivity = priviousActivity;
	}

	public static  AudioManager getAudioManager() {
		return audioManager;
	}

	public static Handler getGuiHandler() {
		return guiHandler;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * Besides creating the Handler on the calling thread, this registers a new call-state listener
	 * just as setListeners does.
	 */
	public static void setGuiHandler(){
		guiHandler = new Handler();
		phoneStateListener = new MyPhoneStateListener();
		telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	public static void setListeners(){

		phoneStateListener = new MyPhoneStateListener();
		telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

	}

	/**
	 * The flag is set before any work, so a failure part-way is only logged and the steps are not
	 * retried on a later call. synchronized keeps two threads from both passing the check.
	 */
	public static  synchronized void init() {

		if (initialized) 
			return;

		try{
			initialized = true;
			// Filled here, so isVibrateForIncomingCall and isRingForIncomingCall return false
			// until init has run.
			audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			if (PicoUtils.getStringBoolean(R.string.use_power_lock)){
				LockManager.acquireProgramRunningLock();
			}

			// The tone generator is set up only when an activity is current; otherwise that step
			// is skipped.
			if (getCurrentActivity() != null) {
				GeneralUtils.setToneGenerator(getCurrentActivity(), 60, AudioManager.STREAM_VOICE_CALL);
			}

			// The register state is first shown as false, then removed along with any call
			// notification, and finally set to the real registration result at the end of init.
			NotificationUtils.getInstance().setRegisterState(false);

			setListeners();
			MVPhoneDataStateListener.getInstance().startListen();
			if (PicoUtils.getStringBoolean(R.string.enable_contact_observer)){
				ContactContentObserver.getInstance().start();
			}
			SyncContactManager.getInstance().start();

			// Runs on its own thread, so init does not wait for the copies to finish.
			copyAudioFiles();

			try {
				// A failure to start the audio engine is logged, and init continues.
				AudioEngineConnection.startAudioService();
			} catch (Throwable e) {
				Log.e(TAG, "Can't start the audio engine !!!", e);
			}

			String UNKNOWN = context.getString(R.string.upc_unknown);
			// The default UNKNOWN label is replaced only when the resource is non-null and
			// non-empty.
			if (UNKNOWN != null && !UNKNOWN.equals("")){
				AddressBookUtils.UNKNOWN = UNKNOWN;
			}

			NotificationUtils.getInstance().removeRegisterState();
			NotificationUtils.getInstance().removeNotificationCall();

			LoginManager.initClrwSettings();
			Enums.UserControlled videoSetting = Enums.UserControlled.findValue(CmsAttributeWrapper.getInstance().getVideoSetting());
			// Video starts for every CMS setting except DISABLED.
			if (videoSetting != Enums.UserControlled.DISABLED){			 
				initVideo(context);
			}		
			reinitPhoneThread(context);
			NotificationUtils.getInstance().setRegisterState(MVPhoneCommands.isRegistered());
		}catch(Throwable t){
			Log.e(TAG, "error during initialization", t);
		}
	}

	public static void initVideo(Context context) {
		try {
			VideoEngine.init(context, 1);
		} catch (Throwable e) {
			Log.e(TAG, "Can't start the Video engine !!!", e);
		}
	}

	private static void copyAudioFiles(){
		Thread copyFilesThred = new Thread(new Runnable() {

			@Override
			public void run() {
				// removeFiles runs on the same thread before the copies, so any stale files are
				// deleted before fresh ones are written.
				removeFiles();
				GeneralUtils.copyFileFromRawToData(AndroidAdapter.getContext(), "ringback.wav", R.raw.ringback);
				GeneralUtils.copyFileFromRawToData(AndroidAdapter.getContext(), "wait_call.wav", R.raw.wait_call);
				GeneralUtils.copyFileFromRawToData(AndroidAdapter.getContext(), "toot_toot.wav", R.raw.toot_toot);
				GeneralUtils.copyFileFromRawToData(AndroidAdapter.getContext(), "busy_tone.wav", R.raw.busy_tone);
				GeneralUtils.copyFileFromRawToData(AndroidAdapter.getContext(), "hangup_tone.wav", R.raw.hangup_tone);
				GeneralUtils.copyFileFromRawToData(AndroidAdapter.getContext(), "poor_call_quality.wav", R.raw.poor_call_quality);
				GeneralUtils.copyFileFromRawToData(AndroidAdapter.getContext(), "standard_call_ringtone.mp3", R.raw.standard_call_ringtone);
				GeneralUtils.copyFileFromRawToData(AndroidAdapter.getContext(), "standard_call_ringtone2.mp3", R.raw.standard_call_ringtone2);
			}
		});
		copyFilesThred.start();
	}
	private static void removeFiles(){
		String newBuildNumber = AndroidAdapter.getContext().getString(R.string.build_number);
		// Files are deleted only when the resource build number differs from the stored one. The
		// new number is then saved, so the next start with the same build skips the deletion.
		if (!newBuildNumber.equals(Prefs2.getString(Prefs2.PF.BUILD_NUMBER))){
			removeFile("ringback.wav");
			removeFile("wait_call.wav");
			removeFile("toot_toot.wav");
			removeFile("busy_tone.wav");
			removeFile("hangup_tone.wav");	
			removeFile("poor_call_quality.wav");
			removeFile("standard_call_ringtone.mp3");
			removeFile("standard_call_ringtone2.mp3");
			Prefs2.setString(Prefs2.PF.BUILD_NUMBER, newBuildNumber);
		}
	}
	
	private static void removeFile(String fileName){
		// getFileStreamPath resolves the name in the app's private files directory; the result of
		// delete is ignored.
		File f = AndroidAdapter.getContext().getFileStreamPath(fileName);		
		if (f.exists()){			
			f.delete();
		}
	}


	/**
	 * synchronized with reinitNetwork on the class, so engine setup, token fetch and network setup
	 * from different callers do not overlap.
	 */
	public synchronized static void reinitPhoneThread(Context context) {
		Log.d(TAG, "======== reinitPhoneThread()");
		boolean result;
		try {
			// The engine and its codec list from the supported_codec_list resource are set up only
			// while the phone is not yet initialised.
			if (!MVPhoneCommands.isPhoneInitialized()){
				Log.d(TAG, "reinitPhone - init phone");
				MVPhoneCommands.initPhone();	
				CodecUtils.setCodecsForStandAlone(R.array.supported_codec_list, false, CmsAttributeWrapper.getInstance().getEnablePTimeForSDP());
				MVPhoneCommands.setPredefinedRoute(null);
			}

			// update account after token was actually updated
			if (!MVPhoneCommands.isAccountSet()){
				Log.d(TAG, "reinitPhone - update account token");
				result = LoginManager.performGetToken();
				// Without a token the method returns before any network setup or login.
				if (!result){
					Log.w(TAG, "no token don't connect to the cms");
					return;
				}

				Log.d(TAG, "reinitPhone - update account cms");
				LoginManager.initClrwSettings();
			}
			
			// Login happens only when reinitNetwork returns true and an account is set.
			result = reinitNetwork(context);
			if (!result){
				Log.d(TAG, "network did not changed");
			} else {
				if (MVPhoneCommands.isAccountSet()){
					Log.d(TAG, "login");
					MVPhoneCommands.login();
				} else{
					Log.d(TAG, "account is not set");
				}
			}
			
		} catch (Throwable e) {
			Log.e(TAG, "reinit phone error", e);
		}
	}

	/**
	 * Returns the result of MVPhoneCommands.setNet, or false when the phone is not initialised,
	 * there is no network, or anything throws.
	 */
	public synchronized static boolean reinitNetwork(Context context){
		boolean result ;
		try {
			Log.d(TAG, "reinitNetwork");
			if (MVPhoneCommands.isPhoneInitialized()){
				NetConfig netConfig=null;
				int i=0;
				// Reads the network at most twice, sleeping one second after each NONE result.
				// With no network, both reads return NONE, about two seconds pass, and the check
				// below releases the Wi-Fi lock and returns false.
				while(i<2){
					netConfig = NetConfig.get(context);
					if (netConfig.getType() != NetConfig.Type.NONE)
						break;
					Thread.sleep(1000);
					i+=1;	
				} 

				if (netConfig.getType() == NetConfig.Type.NONE){
					Log.d(TAG, "No network: " + netConfig.getType().name()); 
					NetworkUtils.releaseWifiLock();	
					return false;
				}
				
				// The Wi-Fi lock is held only on Wi-Fi when the use_wifi_lock resource is true;
				// every other case releases it.
				if ((netConfig.getType() == NetConfig.Type.WIFI) && PicoUtils.getStringBoolean(R.string.use_wifi_lock)){
					NetworkUtils.acquireWifiLock(AndroidAdapter.getContext()); 
				} else{
					NetworkUtils.releaseWifiLock();	
				}

				// take the transport from the SIP params, UDP if they are not available
				Transport transport = Transport.UDP;
				// Any exception while reading the SIP params leaves the transport at UDP.
				try {
					transport = LoginManager.getSipParams().getSipProxyTransportObject();
				} catch (Exception e) {}
				result = MVPhoneCommands.setNet(transport, netConfig.getLocalIP(), netConfig.getDNS1(), netConfig.getDNS2());
				return result;
			} else {
				Log.w(TAG, "cannot reinitNetwork when phone is not initialized");
				return false;
			}
		} catch (Throwable e) {
			Log.e(TAG, "reinit network ", e);
		}		
		return false;
	}

	@Override
	public void onTerminate() {
		Log.d(TAG, "onTerminate");
		// Stops the SIP and audio services and releases every lock taken through LockManager.
		stopService(new Intent(context, SipPhoneService.class)); 
		AudioEngineConnection.stopService();
		LockManager.releaseAllLocks();

	}
	
	public static int  getResponseTimeoutSec() {
		return responseTimeoutSec;
	}
	
	public static boolean isVibrateForIncomingCall() {
		// False when audioManager is null, which is the case before init.
		return audioManager != null ? audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER) : false;
	}
	
	public static boolean isRingForIncomingCall() {
		// True only in normal ringer mode; silent and vibrate modes give false.
		return (audioManager != null) ? (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) : false;
	}
	
	@Override
	public Resources getResources() {
		// Built lazily from the base assets, display metrics and configuration, then cached for
		// every later call.
		if (customResource == null) {
			customResource = new CustomResource(super.getAssets(), super.getResources().getDisplayMetrics(), super.getResources().getConfiguration());
		}
		return customResource;
	}

}
