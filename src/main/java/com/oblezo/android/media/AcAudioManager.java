/*
 * Keeps one shared record of the current audio route, the routes on offer and the connected
 * Bluetooth name, and keeps it in step with the audio engine service. create() registers two
 * service callbacks: one updates the current route, and one rebuilds the route list and may switch
 * routes when Bluetooth appears or disappears. Each callback then notifies the matching listener
 * list. setAudioRoute sends route codes back to the service, except while ringing, when it only
 * toggles the ring speaker and updates state locally.
 */
package com.oblezo.android.media;

import android.os.RemoteException;

import com.ixlator.android.media.auxiliary.EnumsAC;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.media.service.IAudioEngineService;
import com.oblezo.android.media.service.IAudioRouteChangedCallback;
import com.oblezo.android.media.service.IAudioRoutesCallback;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;

public class AcAudioManager {

	protected static final String TAG = "AcAudioManager";
	/**
	 * Static, so every listener is shared across all instances even though the register methods
	 * are instance methods; the same listener added twice is notified twice.
	 */
	private static ArrayList<AvailableAudioRoutesChanged> availableAudioRoutesChangesCallbacks = new ArrayList<AcAudioManager.AvailableAudioRoutesChanged>();
	private static ArrayList<CurrentAudioRouteChanged> currentAudioRouteChangeds = new ArrayList<AcAudioManager.CurrentAudioRouteChanged>();
	public static AcAudioManager instance = null;
	/**
	 * Becomes true only when setAudioRoute is asked for SPEAKER; every other call to setAudioRoute
	 * resets it to false first.
	 */
	private boolean outOfCallSpeakerState = false;
	
	private AudioRoute currentAudioRoute = AudioRoute.HEADSET;
	private ArrayList<AudioRoute> availableAudioRoutes = new ArrayList<AudioRoute>();
	private String currentBluetooth = null;
	
	
	public static interface AvailableAudioRoutesChanged {
		public void availableRoutesChanged();
	}
	
	public static interface CurrentAudioRouteChanged {
		public void currentAudioRouteChanged();
	}
	
	public void registerAvailableAudioRoutesChangedCallback(AvailableAudioRoutesChanged audioRoutesCallback) {
		this.availableAudioRoutesChangesCallbacks.add(audioRoutesCallback);
	}
	
	public void unregisterAvailableAudioRoutesChangedCallback(AvailableAudioRoutesChanged audioRoutesCallback) {
		this.availableAudioRoutesChangesCallbacks.remove(audioRoutesCallback);
	}
	
	public void registerCurrentAudioRouteChanged(CurrentAudioRouteChanged audioRouteChanged) {
		this.currentAudioRouteChangeds.add(audioRouteChanged);
	}
	
	public void unregisterCurrentAudioRouteChanged(CurrentAudioRouteChanged audioRouteChanged) {
		this.currentAudioRouteChangeds.remove(audioRouteChanged);
	}

	/**
	 * Get the instance of the class, creating it on first use
	 */
	public static AcAudioManager getInstance() {
		if (instance == null) {
			instance = new AcAudioManager();
		}
		return instance;
	}

	/**
	 * Private constructor to prevent accessing it from outside
	 */
	private AcAudioManager() {
		Log.d(TAG, "AcAudioManager constructor");
		
		// Starting routes, used until the first routes callback replaces them.
		getAvailableAudioRoutes().add(AudioRoute.HEADSET);
		
		getAvailableAudioRoutes().add(AudioRoute.SPEAKER);
	}
	
	public void create() {
		Log.d(TAG, "AcAudioManager create");
		
		// Until create() runs, no service updates arrive, so the current route stays HEADSET and
		// the list stays at its two starting entries.
		AudioEngineConnection.registerIAudioRouteChangedCallback(new IAudioRouteChangedCallback.Stub() {
			
			@Override
			public void AudioRouteChangeWrapperCallback(int currentAURoute) throws RemoteException {
				Log.d(TAG, " new currentAURoute:" + currentAURoute);
				// Uses the same codes setAudioRoute sends: 0 is headset, 1 is speaker, 2 is
				// Bluetooth; any other code falls back to HEADSET.
				switch (currentAURoute) {
					case 0://HEADSET
						setCurrentAudioRoute(AudioRoute.HEADSET);
						break;
					case 1://SPEAKER
						setCurrentAudioRoute(AudioRoute.SPEAKER);
						break;
					case 2://BLUETOOTH
						setCurrentAudioRoute(AudioRoute.BLUETOOTH);
						break;
					default:
						setCurrentAudioRoute(AudioRoute.HEADSET);
						break;
				}
				callCurrentAudioChanged();
			}
		});
		
		AudioEngineConnection.registerIAudioRoutesCallback(new IAudioRoutesCallback.Stub() {
			
			@Override
			public void AudioRoutesWrapperCallback(int headsetAudioRoute, int speakerAudioRoute,
					int bluetoothAudioRoute, String bluetoothDevices) throws RemoteException {
				Log.d(TAG, "AudioRoutesWrapperCallback: headsetAudioRoute = " + headsetAudioRoute
						+", speakerAudioRoute="+speakerAudioRoute
						+", bluetoothAudioRoute= "+bluetoothAudioRoute+":"+bluetoothDevices);
				
				boolean setDefaultToHeadSet = false;
				boolean setDefaultToBT = false;
				// Cleared on every update and set again only if Bluetooth is reported, so a lost
				// device leaves it null.
				AcAudioManager.this.setCurrentBluetooth(null);
				// Both checks read the list before it is cleared below, so they detect a change.
				// For example, if the old list is [HEADSET, SPEAKER], bluetoothAudioRoute is 1 and
				// the flag is on, Bluetooth was just added and becomes the route. A flag only
				// counts as present when it is exactly 1.
				if((bluetoothAudioRoute == 1) && PicoUtils.getStringBoolean(R.string.enable_bluetooth_connection) && (!isBluetoothAvailable())){	//BT added!
					setDefaultToBT = true;
				}
				else if((bluetoothAudioRoute == 0) && (isBluetoothAvailable())){	//BT removed!
					setDefaultToHeadSet = true;
				}
					
				getAvailableAudioRoutes().clear();
				
				//get available audio routes
				//get headset route
				if (headsetAudioRoute == 1) {
					getAvailableAudioRoutes().add(AudioRoute.HEADSET);
				}
				
				//get speaker route
				if (speakerAudioRoute == 1) {
					getAvailableAudioRoutes().add(AudioRoute.SPEAKER);
				}
				
				//get bluetooth
				if (bluetoothAudioRoute == 1) {
					AcAudioManager.this.setCurrentBluetooth(bluetoothDevices);
					getAvailableAudioRoutes().add(AudioRoute.BLUETOOTH);
				}
				
				// Listeners see the new list before any automatic route switch below.
				callAudioRoutesChanged();
				
				if(setDefaultToHeadSet){
					setAudioRoute(AudioRoute.HEADSET);
				}
				else if(setDefaultToBT){
					setAudioRoute(AudioRoute.BLUETOOTH);
				}
			}
		});
		
		
	}
	
	protected void callCurrentAudioChanged() {
		for (CurrentAudioRouteChanged callTarget : currentAudioRouteChangeds) {
			callTarget.currentAudioRouteChanged();
		}
	}

	protected void callAudioRoutesChanged() {
		for (AvailableAudioRoutesChanged callTarget : availableAudioRoutesChangesCallbacks) {
			callTarget.availableRoutesChanged();
		}
	}


	public void destroy() {
	}

	public static enum AudioRoute {
		SPEAKER, HEADSET, BLUETOOTH
	}

	public ArrayList<AudioRoute> getAvailableAudioRoutes() {
		return availableAudioRoutes;
	}

	public void setAvailableAudioRoutes(ArrayList<AudioRoute> availableAudioRoutes) {
		this.availableAudioRoutes = availableAudioRoutes;
	}

	public AudioRoute getCurrentAudioRoute() {
		return currentAudioRoute;
	}

	public void setCurrentAudioRoute(AudioRoute currentAudioRoute) {
		this.currentAudioRoute = currentAudioRoute;
	}
	
	public String getCurrentBluetooth()
	{
		return currentBluetooth;
	}
	
	public void setCurrentBluetooth(String bluetoothName)
	{
		this.currentBluetooth = bluetoothName;
	}
	
	public boolean isBluetoothAvailable(){
		return isBluetoothAvailable(availableAudioRoutes);
	}
	
	public boolean isBluetoothAvailable(ArrayList<AudioRoute> routes){
		
		
		boolean  available= false;
		
		// With the Bluetooth config flag off this returns false whatever the list holds, so the
		// routes callback never auto-switches in that case.
		if(!PicoUtils.getStringBoolean(R.string.enable_bluetooth_connection)){
			available = false;
		}
		else {
			for (AudioRoute audioRoute : routes) {
				Log.d(TAG, "availble route = " + audioRoute);
				if (audioRoute == AcAudioManager.AudioRoute.BLUETOOTH) {	
					available = true;
				}
			}
		}
		
		
		return available;
	}
	
	public void setAudioRoute(AudioRoute route) {
		// Reset before the service check, so a failed or skipped call still leaves the speaker
		// state false unless SPEAKER was asked for.
		outOfCallSpeakerState = false;
		
		try {
			IAudioEngineService audioService = AudioEngineConnection.getService();
			if (audioService != null) {
				Log.w(TAG, "setting audioroute: " + route);
				int routeInt = 0;
				switch (route) {
					case SPEAKER:
						outOfCallSpeakerState = true;
						routeInt = 1;
						break;
					case HEADSET:
						routeInt = 0;
						break;
					case BLUETOOTH:
						routeInt = 2;
						break;
				}
				// While ringing the service is not called; SPEAKER records SPEAKER, while HEADSET
				// and BLUETOOTH both record HEADSET, because only the ring speaker is toggled.
				if(RingManager.isRinging()){
					RingManager.setSpeaker(outOfCallSpeakerState);
						if(outOfCallSpeakerState)
							setCurrentAudioRoute(AudioRoute.SPEAKER);
						else
							setCurrentAudioRoute(AudioRoute.HEADSET);
					
					callCurrentAudioChanged();
				}
				else audioService.setAudioRoute(routeInt);
			} else {
				Log.w(TAG, "The Audio Engine Service is unavailable (crashed?)");
			}
		} catch (Exception e) {
			// Any failure, including an exception from the remote service, is logged and the
			// requested route is not applied.
			Log.e(TAG, "Could not set use speaker to " + route, e);
		}
	}

	
    public synchronized void startIncomingCallBeeping() { 	
    	try {
			// The file is resolved in the app's private files directory. If the service is null,
			// the resulting NullPointerException is caught and silently ignored, as is any other
			// failure.
			String wavPath = AndroidAdapter.getContext().getFileStreamPath("wait_call.wav").getAbsolutePath();
			AudioEngineConnection.getService().startPlayFile(wavPath,EnumsAC.FileType.WAV.name(),EnumsAC.MixOption.MIX_WITH_VOICE.name(),-1);
		} catch (Exception e) {
		}
		
	}
	
	public synchronized void stopIncomingCallBeeping() {	
		try {
			// Stops whatever file the service is playing; errors are swallowed the same way as
			// when starting.
			AudioEngineConnection.getService().stopPlayFile();
		} catch (Exception e) {}
	}

	public boolean getOutOfCallSpeakerState() {
		return outOfCallSpeakerState;
	}

	public void setOutOfCallSpeakerState(boolean outOfCallSpeakerState) {
		this.outOfCallSpeakerState = outOfCallSpeakerState;
	}
}
