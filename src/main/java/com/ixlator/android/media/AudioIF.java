/*
 * Connects a native audio engine to Android audio. It opens a mono 16-bit AudioRecord/AudioTrack
 * pair and moves one fixed-size block per call between those devices and caller buffers. It also
 * steers output between earpiece, speaker and Bluetooth SCO. All methods and the broadcast
 * receivers share static state covering phone-call interruptions, the headset and A2DP connection,
 * the Bluetooth availability machine and the current route, and changes go to the native side
 * through the native callbacks at the end. Calls need an order: audioInitOS sets the managers that
 * initAudioSessionAndInterruptionOS, audioStartOS and the route methods dereference, and
 * audioStartOS/audioStopOS bracket the audioHandlerOS block loop.
 */
package com.ixlator.android.media;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

/**
 * Audio Interface
 *
 */
class AudioIF {
	/* Debug Properties */
	static private boolean Debug = false;
	/**
	 * Short event tags appended by the receivers only while Debug is true. audioInitOS creates the
	 * list under the same flag, and setBluetoothAvailable prints and clears it each time a headset
	 * becomes available. With Debug false the list stays null.
	 */
	static private ArrayList<String> intentsList = null;

	/* Interruption listener register states */
	static enum InterruptionState {
		/**
		 * INTERRUPTED is set while the phone is ringing or off-hook, and audioStartOS refuses to
		 * start in that state.
		 */
		INTERRUPTED, NOT_INTERRUPTED
	}

	/* Reference to suported states of audio route */
	static enum audioRouteState {
		/**
		 * getAudioRouteOS turns these into the native route codes 2 (BT), 1 (speaker), 0
		 * (receiver) and 3 (undefined).
		 */
		AUDIO_ROUTE_RECEIVER, AUDIO_ROUTE_SPEAKER, AUDIO_ROUTE_BT, AUDIO_ROUTE_UNDEFINED
	}

	/* Reference to supported states of bluetooth state */
	static enum BluetoothState {
		/**
		 * Bluetooth availability machine. NOT_AVAILABLE lasts until a headset is connected.
		 * AVAILABLE means SCO may be started. AVAILABLE_POSTGSM marks a headset that stayed
		 * through a phone call, so the next start uses the receiver. AVAILABLE_PLAYING defers SCO
		 * while A2DP music plays. CONNECTING follows startBluetoothSco, and CONNECTED follows the
		 * SCO-up broadcast.
		 */
		NOT_AVAILABLE, AVAILABLE, AVAILABLE_POSTGSM, AVAILABLE_PLAYING, CONNECTING, CONNECTED
	}

	/**
	 * Combined headset (HS) and A2DP profile state. Receivers update it only while mBluetoothState
	 * is NOT_AVAILABLE, each changing one half. Reaching "HS connected" with A2DP settled
	 * (connected or disconnected) calls setBluetoothAvailable; "HS connected, A2DP connecting"
	 * waits.
	 */
	static enum BluetoothDeviceConnectionState {
		HS_disconnected_A2dp_disconnected, HS_disconnected_A2dp_connecting, HS_disconnected_A2dp_connected, HS_connecting_A2dp_disconnected, HS_connecting_A2dp_connecting, HS_connecting_A2dp_connected, HS_connected_A2dp_disconnected, HS_connected_A2dp_connecting, HS_connected_A2dp_connected
	}

	/* Global Settings Constants */
	private static final int MIN_BUFF_FACTOR = 4;
	/**
	 * Block length in seconds, multiplied by a sample rate to give samples per block, with the int
	 * cast truncating. For example, 16000 Hz gives 160 samples, 44100 Hz gives 441 and 22050 Hz
	 * gives 220.
	 */
	private static final double BLOCK_LENGTH = 0.01;
	/**
	 * The brand flag matches Build.BRAND against exactly two spellings, so any other
	 * capitalization gives false. It selects the numeric audio mode on SDK 8 (and on 9 in
	 * audioSetLoudspeakerOS).
	 */
	private static final boolean isSamsung = Build.BRAND.equals("Samsung")
			|| Build.BRAND.equals("samsung") ? true : false;
	private static final boolean isVerizon = Build.BRAND.equals("Verizon")
			|| Build.BRAND.equals("verizon") ? true : false;
	private static final boolean isEvo = Build.BRAND.equals("Evo")
			|| Build.BRAND.equals("htc") ? true : false;
	private static final boolean isMoto = Build.BRAND.equals("MOTO")
			|| Build.BRAND.equals("MOTOROLA") ? true : false;
	private static final boolean isMotoDroidx = (Build.MODEL.equals("DROIDX") || Build.BRAND
			.equals("DROIDx")) ? true : false;
	/**
	 * Compared with the constant model string in audioStartOS to apply a model-specific mute and
	 * speaker toggle.
	 */
	private static final String model = Build.MODEL;

	// SDK level of the device
	private static final int version = Integer.parseInt(Build.VERSION.SDK);

	/**
	 * Rates come from audioInitOS, and the block sizes derived from them are the exact sample
	 * counts audioHandlerOS reads and writes per call. They stay 0 until audioInitOS runs.
	 */
	private static int REC_AUDIO_SAMPLE_FREQ;
	private static int TRACK_AUDIO_SAMPLE_FREQ;
	private static int REC_BLOCK_SIZE;
	private static int TRACK_BLOCK_SIZE;

	/**
	 * Starts at 0, which lets the framework allocate a new session. After the first AudioTrack on
	 * SDK 9+ it holds that track's session id, and later tracks pass it back to join the same
	 * session.
	 */
	private static int sessionId = 0;
	/**
	 * Created in audioInitOS on SDK 14+ and removed in audioTerminateOS under the same version
	 * test. It forwards foreground and background changes to uiModeDetectOS as 1 and 0.
	 */
	private static ForegroundDetectAC.Listener uiModeListener;
	private static AudioManager mAudioManager = null;
	/**
	 * A null recorder or player means that device is not open. audioHandlerOS then skips it and
	 * counts it in its return value. Both are created only when useAndroidAU is true.
	 */
	private static volatile AudioRecord recorder = null;
	private static volatile AudioTrack player = null;
	private static BluetoothAdapter mBluetoothAdapter = null;
	private static TelephonyManager mTelephonyManager = null;
	private static BluetoothHeadset mBluetoothHeadset = null;
	private static BluetoothA2dp mBluetoothA2dp = null;
	/**
	 * Sticky broadcast returned when the SCO receiver is registered.
	 * initAudioSessionAndInterruptionOS reads the starting SCO state from it, and printDump prints
	 * it.
	 */
	private static Intent mAudioManagerEventCurrentValue = null;
	/**
	 * Overwritten by every Bluetooth broadcast that carries a device extra, so it names the device
	 * of the most recent event, not necessarily the headset in use.
	 */
	private static BluetoothDevice device = null;
	/**
	 * True only between a successful audioStartOS and audioStopOS. The SCO and telephony receivers
	 * read it to decide whether a link change should reroute audio or be reported.
	 */
	private static volatile boolean audioStarted = false;
	private static volatile boolean avoidReset = false;
	/**
	 * Voice-call stream maximum cached by audioInitOS and audioStartOS. setVolume clamps against
	 * it.
	 */
	private static int maxVolume;
	public static boolean speakerEnabled = false;
	private static InterruptionState interruptionState = InterruptionState.NOT_INTERRUPTED;
	public static boolean flagUseVolumeUI = true;
	/**
	 * Mode captured by audioStartOS before it switches to a call mode, and restored by
	 * audioStopOS. It stays MODE_NORMAL if stop runs without a prior start.
	 */
	private static int savedAudioMode = AudioManager.MODE_NORMAL;
	/**
	 * Last requested route: 0 receiver, 1 speaker, 2 Bluetooth. The SCO-down and A2DP-stopped
	 * handlers read it to decide where audio goes next, and setAudioRouteOS is the only method
	 * that writes it.
	 */
	private static int requiredAudioRoute = 0;
	private static BluetoothState mBluetoothState = BluetoothState.NOT_AVAILABLE;
	/**
	 * Set when a call arrives while audio is running. When the call ends with a headset still
	 * known, it moves the Bluetooth state to AVAILABLE_POSTGSM, so the next start picks the
	 * receiver instead of Bluetooth.
	 */
	private static boolean wasInterruptedDuringCall = false;
	/**
	 * True from this class's startBluetoothSco until its stopBluetoothSco. In the SCO-down
	 * handler, false means the drop was requested by setAudioRouteOS and true means the link fell
	 * on its own.
	 */
	private static boolean isBluetoothStarted = false;
	/**
	 * Result of the last focus request. Focus is abandoned only when this is GRANTED.
	 */
	private static int mAudioFocusState = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
	/**
	 * Follows A2DP playing-state broadcasts. audioStartOS uses it to defer SCO while music is
	 * playing.
	 */
	private static boolean isA2dpPlaying = false;
	/**
	 * Name of the headset last reported available. It starts as "none", becomes null on a headset
	 * disconnect, and updateBluetoothNameOS returns it.
	 */
	private static String BluetoothName = "none";
	/**
	 * Route last reported through AudioRouteChangeOS, not the requested one. getAudioRouteOS
	 * converts it to a code.
	 */
	private static audioRouteState mAudioRoute = audioRouteState.AUDIO_ROUTE_RECEIVER;
	/**
	 * Reset to the all-disconnected value by audioInitOS and by every headset disconnect, so each
	 * reconnection walks the machine from the start.
	 */
	private static BluetoothDeviceConnectionState mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_disconnected_A2dp_disconnected;
	/**
	 * True while the headset's SCO audio link is up, per headset audio-state broadcasts. While it
	 * is true, the phone-idle handler skips the resume callback and leaves it to the headset
	 * audio-disconnect branch.
	 */
	private static boolean isBTHSConnected = false;
	/**
	 * Cleared when audioInitOS receives enableBluetooth 0, and no method here sets it back to
	 * true. It gates every Bluetooth lookup, receiver registration and unregistration.
	 */
	private static boolean supportBT = true;
	/**
	 * True means this class opens AudioRecord/AudioTrack itself. The sense is inverted against the
	 * init argument: audioInitOS clears it when that argument is greater than 0, and
	 * audioTerminateOS sets it back to true.
	 */
	private static boolean useAndroidAU = true;
	private static long startTime = 0;

	/**
	 * Model for which audioStartOS turns mic mute and speakerphone on just before the
	 * unconditional reset that turns both off.
	 */
	private static final String LG_L5 = "LG-E610";

	/**
	 * Follows the phone call state. Ringing or off-hook on a not-yet-interrupted session sends
	 * InterruptionListenerOS(0) and records whether audio was running. Idle clears the
	 * interruption and, unless the headset SCO link is up, sends InterruptionListenerOS(1).
	 */
	private static BroadcastReceiver mTelephonyEventInterceptor = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String state = intent
					.getStringExtra(TelephonyManager.EXTRA_STATE);
			// A broadcast without a state extra is ignored.
			if (state != null) {
				AudioEngineAC
						.nDebugPrint(new String("\nTelephonyEventInterceptor: state = "
								+ state));
				/* check if a call is in progress */
				if (TelephonyManager.EXTRA_STATE_RINGING.equals(state) || // ringing
						TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) { // off-hook
					// Only the first non-idle event of a call notifies, because it sets
					// INTERRUPTED. For example, ringing then off-hook gives a single 0 callback,
					// and wasInterruptedDuringCall keeps the value from that first event.
					if (interruptionState == InterruptionState.NOT_INTERRUPTED
							&& audioStarted) {
						AudioEngineAC
								.nDebugPrint(new String(
										"wasInterruptedDuringCall = "
												+ wasInterruptedDuringCall));
						wasInterruptedDuringCall = true;
						InterruptionListenerOS(0);
					} else if (interruptionState == InterruptionState.NOT_INTERRUPTED
							&& !audioStarted) {
						AudioEngineAC
								.nDebugPrint(new String(
										"wasInterruptedDuringCall = "
												+ wasInterruptedDuringCall));
						wasInterruptedDuringCall = false;
						InterruptionListenerOS(0);
					}
					interruptionState = InterruptionState.INTERRUPTED;
				} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) { // idle
					interruptionState = InterruptionState.NOT_INTERRUPTED;
					// With the headset SCO link still up, the resume callback is skipped here. The
					// headset receiver's audio-disconnected branch sends it once SCO drops.
					if (!isBTHSConnected) {
						// Moving to AVAILABLE_POSTGSM makes the next audioStartOS choose route 0
						// and return the state to AVAILABLE, instead of opening SCO right after
						// the call.
						if (wasInterruptedDuringCall
								&& mBluetoothState != BluetoothState.NOT_AVAILABLE) {
							wasInterruptedDuringCall = false;
							AudioEngineAC
									.nDebugPrint(new String(
											"Bluetooth Handling - State: AVAILABLE --> AVAILABLE_POSTGSM"));
							mBluetoothState = BluetoothState.AVAILABLE_POSTGSM;
						}
						InterruptionListenerOS(1);
					}
				}
			}
		}
	};

	/**
	 * Only ACL connect and disconnect events are logged and tagged, and disconnect requests are
	 * logged. The other device actions registered for this receiver pass through without effect,
	 * and no shared state changes here.
	 */
	private static BroadcastReceiver mBluetoothDeviceEventInterceptor = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				// Device got connected - ACL
				if (BluetoothDevice.ACTION_ACL_CONNECTED.equalsIgnoreCase(action)) {
					if (Debug) {
						intentsList.add("DEVICE_CONNECTED");
					}
					AudioEngineAC
							.nDebugPrint(new String(
									"\nBluetoothDevice.ACTION_ACL_CONNECTED"));
				}
				// Device got disconnected - ACL
				if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(action)) {
					if (Debug) {
						intentsList.add("DEVICE_DISCONNECTED");
					}
					AudioEngineAC
							.nDebugPrint(new String(
									"\nBluetoothDevice.ACTION_ACL_DISCONNECTED"));
				}
				// Device request for disconnect ACL
				if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equalsIgnoreCase(action)) {
					AudioEngineAC
							.nDebugPrint(new String(
									"\nBluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED"));
				}
				// Device bonded state changes
				if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equalsIgnoreCase(action)) {
				}
				// Device device class has changed
				if (BluetoothDevice.ACTION_CLASS_CHANGED.equalsIgnoreCase(action)) {
				}
				// Device found
				if (BluetoothDevice.ACTION_FOUND.equalsIgnoreCase(action)) {
				}
				// Device name has been refreshed
				if (BluetoothDevice.ACTION_NAME_CHANGED.equalsIgnoreCase(action)) {
				}
			}
		}
	};

	/**
	 * Logs adapter events and, for connection-state changes, tags the state and stores the event's
	 * device in the shared field that printDump reads. Nothing here changes the Bluetooth or route
	 * state.
	 */
	private static BroadcastReceiver mBluetoothAdapterEventInterceptor = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int previousState, state;
			String action = intent.getAction();
			Bundle extras = intent.getExtras();
			// Both action and extras must be present, so an intent without extras is ignored
			// whatever its action.
			if (action != null && extras != null) {
				if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED
						.equalsIgnoreCase(action)) {
					AudioEngineAC
							.nDebugPrint(new String(
									"\nBluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED"));
					state = extras
							.getInt(BluetoothAdapter.EXTRA_CONNECTION_STATE);
					previousState = extras
							.getInt(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE);
					device = extras
							.getParcelable(BluetoothDevice.EXTRA_DEVICE);
					/* Device is connected to an Adapter */
					if (state == BluetoothAdapter.STATE_CONNECTED) {
						if (Debug) {
							intentsList.add("ADAPTER_CONNECTED");
						}
						AudioEngineAC
								.nDebugPrint(new String(
										"BluetoothAdapter.STATE_CONNECTED"));
					}
					/* Device is disconnected from an Adapter */
					if (state == BluetoothAdapter.STATE_DISCONNECTED) {
						if (Debug) {
							intentsList.add("ADAPTER_DISCONNECTED");
						}
						AudioEngineAC
								.nDebugPrint(new String(
										"BluetoothAdapter.STATE_DISCONNECTED"));
					}
					/* Device Connection state to an Adapter is in progress */
					if (state == BluetoothAdapter.STATE_CONNECTING) {
						if (Debug) {
							intentsList.add("ADAPTER_CONNECTING");
						}
						AudioEngineAC
								.nDebugPrint(new String(
										"BluetoothAdapter.STATE_CONNECTING"));
					}
					/* Device Disconnection state from an Adapter is in progress */
					if (state == BluetoothAdapter.STATE_DISCONNECTING) {
						if (Debug) {
							intentsList.add("ADAPTER_DISCONNECTING");
						}
						AudioEngineAC
								.nDebugPrint(new String(
										"BluetoothAdapter.STATE_DISCONNECTING"));
					}
				}
				// Bluetooth adapter has finished discovering devices
				else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
						.equalsIgnoreCase(action)) {
					AudioEngineAC
							.nDebugPrint(new String(
									"BluetoothAdapter.ACTION_DISCOVERY_FINISHED"));
				}
				// Bluetooth adapter has started discovering devices.
				else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED
						.equalsIgnoreCase(action)) {
					AudioEngineAC
							.nDebugPrint(new String(
									"BluetoothAdapter.ACTION_DISCOVERY_STARTED"));
				}
				// Bluetooth adapter name has been refreshed
				else if (BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED
						.equalsIgnoreCase(action)) {
					AudioEngineAC
							.nDebugPrint(new String(
									"BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED"));
				}
				// Request for the local Bluetooth adapter to be made discoverable
				else if (BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE
						.equalsIgnoreCase(action)) {
					AudioEngineAC
							.nDebugPrint(new String(
									"BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE"));
				}
				// A request has been made to enable the Bluetooth
				else if (BluetoothAdapter.ACTION_REQUEST_ENABLE
						.equalsIgnoreCase(action)) {
					AudioEngineAC
							.nDebugPrint(new String(
									"BluetoothAdapter.ACTION_REQUEST_ENABLE"));
				}
				// The discoverability scan mode has changed
				else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED
						.equalsIgnoreCase(action)) {
					AudioEngineAC
							.nDebugPrint(new String(
									"BluetoothAdapter.ACTION_SCAN_MODE_CHANGED"));
				}
				// The Bluetooth state has been changed
				else if (BluetoothAdapter.ACTION_STATE_CHANGED
						.equalsIgnoreCase(action)) {
					AudioEngineAC
							.nDebugPrint(new String(
									"BluetoothAdapter.ACTION_STATE_CHANGED"));
				} else {
					AudioEngineAC
							.nDebugPrint(new String(
									"mBluetoothDeviceEventInterceptor:: unknown action!!!"));
				}
			}
		}
	};

	/**
	 * Handles two headset broadcast families. Audio-state changes track the SCO link of the
	 * headset and may resume after a call. Connection-state changes drive the combined device
	 * machine and take Bluetooth down on disconnect.
	 */
	private static BroadcastReceiver mBluetoothHeadsetEventInterceptor = new BroadcastReceiver() {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			int previousState, state;
			String action = intent.getAction();
			Bundle extras = intent.getExtras();
			if (action != null && extras != null) {
				// Bluetooth headset audio connection state has changed
				if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED
						.equalsIgnoreCase(action)) {
					AudioEngineAC
							.nDebugPrint(new String(
									"\nBluetoothHeadset.ACTION_AUDIO_STATE_CHANGED"));
					state = extras.getInt(BluetoothHeadset.EXTRA_STATE);
					previousState = extras
							.getInt(BluetoothHeadset.EXTRA_PREVIOUS_STATE);
					device = extras
							.getParcelable(BluetoothDevice.EXTRA_DEVICE);
					/* Device connection to an audio gateway */
					if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
						if (Debug) {
							intentsList.add("HS_AUDIO_CONNECTED");
						}
						AudioEngineAC
								.nDebugPrint(new String(
										"BluetoothHeadset.STATE_AUDIO_CONNECTED"));
						isBTHSConnected = true;
						// A headset whose name matches the one already reported does not notify
						// again. A different name, or a null name after a disconnect cleared it,
						// updates the name and sends BluetoothListenerOS(1).
						if (BluetoothName != null && BluetoothName.equalsIgnoreCase(device.getName())) {
							// the device is already set as available
						} else {
							// NEW Device is connected to an audio gateway
							BluetoothName = device.getName();
							BluetoothListenerOS(1);
						}
					}
					/* Device disconnection from an audio gateway */
					if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
						if (Debug) {
							intentsList.add("HS_AUDIO_DISCONNECTED");
						}
						AudioEngineAC
								.nDebugPrint(new String(
										"BluetoothHeadset.STATE_AUDIO_DISCONNECTED"));
						isBTHSConnected = false;
						// Completes a call interruption that the phone-idle handler left pending
						// because the SCO link was still up. It marks the headset
						// AVAILABLE_POSTGSM and sends the resume callback now.
						if (interruptionState == InterruptionState.NOT_INTERRUPTED
								&& wasInterruptedDuringCall) {
							wasInterruptedDuringCall = false;
							mBluetoothState = BluetoothState.AVAILABLE_POSTGSM;
							AudioEngineAC
									.nDebugPrint(new String(
											"Bluetooth Handling - State: AVAILABLE --> AVAILABLE_POSTGSM"));
							InterruptionListenerOS(1);
						}
					}
					/* Device Connection state to an audio gateway is in progress */
					else if (state == BluetoothHeadset.STATE_AUDIO_CONNECTING) {
						if (Debug) {
							intentsList.add("HS_AUDIO_CONNECTING");
						}
						AudioEngineAC
								.nDebugPrint(new String(
										"BluetoothHeadset.STATE_AUDIO_CONNECTING"));
					}
				}
				// Bluetooth headset connection state has changed
				else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED
						.equalsIgnoreCase(action)) {
					AudioEngineAC
							.nDebugPrint(new String(
									"\nBluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED"));
					state = extras.getInt(BluetoothHeadset.EXTRA_STATE);
					previousState = extras.getInt(BluetoothHeadset.EXTRA_PREVIOUS_STATE);
					device = extras
							.getParcelable(BluetoothDevice.EXTRA_DEVICE);
					/* Device is connected to an audio gateway */
					if (state == BluetoothHeadset.STATE_CONNECTED) {
						if (Debug) {
							intentsList.add("HS_CONNECTED");
						}
						AudioEngineAC
								.nDebugPrint(new String(
										"BluetoothHeadset.STATE_CONNECTED"));
						// Device-state transitions run only before the headset is declared
						// available. Once mBluetoothState leaves NOT_AVAILABLE, connect events are
						// only logged. For example, A2DP connected first gives
						// HS_disconnected_A2dp_connected, then this event moves to
						// HS_connected_A2dp_connected and declares availability.
						if (mBluetoothState == BluetoothState.NOT_AVAILABLE) {
							AudioEngineAC
									.nDebugPrint(new String(
											"***** Bluetooth handling -  Device State ****** "));
							AudioEngineAC
									.nDebugPrint(new String(
											"OLD = "
													+ String.valueOf(mBluetoothDeviceConnectionState)));
							switch (mBluetoothDeviceConnectionState) {
							case HS_disconnected_A2dp_disconnected:
							case HS_connecting_A2dp_disconnected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_disconnected;
								setBluetoothAvailable(device);
								break;
							case HS_disconnected_A2dp_connecting:
							case HS_connecting_A2dp_connecting:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_connecting;
								break;
							case HS_disconnected_A2dp_connected:
							case HS_connecting_A2dp_connected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_connected;
								setBluetoothAvailable(device);
								break;
							case HS_connected_A2dp_disconnected:
							case HS_connected_A2dp_connecting:
							case HS_connected_A2dp_connected:
								AudioEngineAC
										.nDebugPrint(new String(
												"State Transition Error !"));
								break;
							}
							AudioEngineAC
									.nDebugPrint(new String(
											"NEW = "
													+ String.valueOf(mBluetoothDeviceConnectionState)
													+ "\n"));
						}
					}
					/* Device is disconnected from an audio gateway */
					else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
						if (Debug) {
							intentsList.add("HS_DISCONNECTED");
						}
						AudioEngineAC
								.nDebugPrint(new String(
										"BluetoothHeadset.STATE_DISCONNECTED"));
						// Any state other than NOT_AVAILABLE drops to NOT_AVAILABLE with a 0
						// notification, and when already NOT_AVAILABLE no callback is sent. In
						// both cases the device machine and name reset below, so a reconnect
						// starts from all-disconnected.
						switch (mBluetoothState) {
						case AVAILABLE:
						case AVAILABLE_POSTGSM:
						case AVAILABLE_PLAYING:
							BluetoothName = null;
							mBluetoothState = BluetoothState.NOT_AVAILABLE;
							AudioEngineAC
									.nDebugPrint(new String(
											"Bluetooth Handling - State: AVAILABLE --> NOT_AVAILABLE"));
							BluetoothListenerOS(0);
							break;
						case CONNECTING:
							BluetoothName = null;
							mBluetoothState = BluetoothState.NOT_AVAILABLE;
							AudioEngineAC
									.nDebugPrint(new String(
											"Bluetooth Handling - State: CONNECTING --> NOT_AVAILABLE"));
							BluetoothListenerOS(0);
							break;
						case CONNECTED:
							BluetoothName = null;
							mBluetoothState = BluetoothState.NOT_AVAILABLE;
							AudioEngineAC
									.nDebugPrint(new String(
											"Bluetooth Handling - State: CONNECTED --> NOT_AVAILABLE"));
							BluetoothListenerOS(0);
							break;
						}
						mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_disconnected_A2dp_disconnected;
						BluetoothName = null;
					}
					/* Device is in the process of connection */
					else if (state == BluetoothHeadset.STATE_CONNECTING) {
						if (Debug) {
							intentsList.add("HS_CONNECTING");
						}
						AudioEngineAC
								.nDebugPrint(new String(
										"BluetoothHeadset.STATE_CONNECTING"));
						// Connecting while the headset half already shows connected is logged as
						// an error but still moves that half back to connecting, keeping the A2DP
						// half. Connecting on top of connecting leaves the state unchanged.
						if (mBluetoothState == BluetoothState.NOT_AVAILABLE) {
							AudioEngineAC
									.nDebugPrint(new String(
											"******* Bluetooth Handling - Device State ******** "));
							AudioEngineAC
									.nDebugPrint(new String(
											"OLD = "
													+ String.valueOf(mBluetoothDeviceConnectionState)));
							switch (mBluetoothDeviceConnectionState) {
							case HS_disconnected_A2dp_disconnected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_disconnected;
								break;
							case HS_disconnected_A2dp_connecting:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_connecting;
								break;
							case HS_disconnected_A2dp_connected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_connected;
								break;
							case HS_connecting_A2dp_disconnected:
							case HS_connecting_A2dp_connecting:
							case HS_connecting_A2dp_connected:
								AudioEngineAC
										.nDebugPrint(new String(
												"State Transition Error !"));
								break;
							case HS_connected_A2dp_disconnected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_disconnected;
								AudioEngineAC
										.nDebugPrint(new String(
												"mBluetoothDeviceConnectionState - State Transition Error"));
								break;
							case HS_connected_A2dp_connecting:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_connecting;
								AudioEngineAC
										.nDebugPrint(new String(
												"mBluetoothDeviceConnectionState - State Transition Error"));
								break;
							case HS_connected_A2dp_connected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_connected;
								AudioEngineAC
										.nDebugPrint(new String(
												"mBluetoothDeviceConnectionState - State Transition Error"));
								break;
							}
							AudioEngineAC
									.nDebugPrint(new String(
											"NEW = "
													+ String.valueOf(mBluetoothDeviceConnectionState)
													+ "\n"));
						}
					}
					/* Device is in the process of disconnection */
					else if (state == BluetoothHeadset.STATE_DISCONNECTING) {
						if (Debug) {
							intentsList.add("HS_DISCONNECTING");
						}
						AudioEngineAC
								.nDebugPrint(new String(
										"BluetoothHeadsetSTATE_DISCONNECTING"));
					}
				}
				// AT command received that is not part of the standard
				// Bluetooth profile
				else if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT
						.equalsIgnoreCase(action)) {
					AudioEngineAC
							.nDebugPrint(new String(
									"BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT"));
				} else {
					AudioEngineAC
							.nDebugPrint(new String(
									"mBluetoothHeadsetEventInterceptor:: unknown action!!!"));
				}
			}
		}
	};

	/**
	 * Reacts to SCO link changes. Link up promotes AVAILABLE or CONNECTING to CONNECTED and, with
	 * audio running, reports route 2. Link down returns to AVAILABLE and then applies the pending
	 * receiver or speaker route, or stops SCO after an unexpected drop. Noisy and headset-plug
	 * events are only logged.
	 */
	private static BroadcastReceiver mAudioManagerEventInterceptor = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int previousState, state;
			String action = intent.getAction();
			Bundle extras = intent.getExtras();
			if (action != null && extras != null) {
				// SCO extras are read before the action is checked, and only the SCO branch uses
				// them.
				state = extras.getInt(AudioManager.EXTRA_SCO_AUDIO_STATE);
				previousState = extras
						.getInt(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE);
				if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED
						.equalsIgnoreCase(action)) {
					AudioEngineAC
							.nDebugPrint(new String(
									"\nAudioManager.ACTION_SCO_AUDIO_STATE_UPDATED"));
					if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
						AudioEngineAC
								.nDebugPrint(new String(
										"AudioManager.SCO_AUDIO_STATE_CONNECTED"));
						if (Debug) {
							printDump();
							if (intentsList != null) {
								intentsList.add("AM_AUDIO_CONNECTED");
							}
						}
						// A SCO link seen in any other state, such as AVAILABLE_POSTGSM or
						// NOT_AVAILABLE, changes neither state nor route.
						if (mBluetoothState == BluetoothState.AVAILABLE
								|| mBluetoothState == BluetoothState.CONNECTING) {
							AudioEngineAC
									.nDebugPrint(new String(
											"Bluetooth Handling - State: --> CONNECTED"));
							mBluetoothState = BluetoothState.CONNECTED;
							if (audioStarted) {
								mAudioRoute = audioRouteState.AUDIO_ROUTE_BT;
								AudioRouteChangeOS(2);
							}
						}
					} else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
						AudioEngineAC
								.nDebugPrint(new String(
										"AudioManager.SCO_AUDIO_STATE_DISCONNECTED"));
						if (Debug) {
							if (intentsList != null) {
								intentsList.add("AM_AUDIO_DISCONNECTED");
							}
						}
						if (mBluetoothState == BluetoothState.CONNECTED
								|| mBluetoothState == BluetoothState.CONNECTING) {
							AudioEngineAC
									.nDebugPrint(new String(
											"Bluetooth Handling - State: CONN --> AVAILABLE"));
							mBluetoothState = BluetoothState.AVAILABLE;
						}
						// isBluetoothStarted false here means setAudioRouteOS stopped SCO to leave
						// Bluetooth. Now that the link is down, the stored receiver or speaker
						// route is applied and reported. With requiredAudioRoute 2 nothing is
						// rerouted.
						if (audioStarted && !isBluetoothStarted) {
							AudioEngineAC
									.nDebugPrint(new String(
											"Bluetooth Handling - Expected BT disconnection, AR change"));
							if (requiredAudioRoute == 1) {
								// BT to SPK
								AudioEngineAC
										.nDebugPrint(new String(
												"Bluetooth Handling - set Speaker on"));
								mAudioManager.setSpeakerphoneOn(true);
								mAudioRoute = audioRouteState.AUDIO_ROUTE_SPEAKER;
								AudioRouteChangeOS(1);
							} else if (requiredAudioRoute == 0) {
								// BT to RCV
								AudioEngineAC
										.nDebugPrint(new String(
												"Bluetooth Handling - set Speaker off"));
								mAudioManager.setSpeakerphoneOn(false);
								mAudioRoute = audioRouteState.AUDIO_ROUTE_RECEIVER;
								AudioRouteChangeOS(0);
							}
						} else if (audioStarted) {
							AudioEngineAC
									.nDebugPrint(new String(
											"\nBluetooth Handling - Unexpected BT disconnection, device is off or connection failure"));
							AudioEngineAC
									.nDebugPrint(new String(
											"Bluetooth Handling - Stop Bluetooth SCO"));
							isBluetoothStarted = false;
							mAudioManager.stopBluetoothSco();
						}
					} else if (state == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
						if (Debug) {
							intentsList.add("AM_AUDIO_CONNECTING");
						}
						AudioEngineAC
								.nDebugPrint(new String(
										"AudioManager.SCO_AUDIO_STATE_CONNECTING"));
					} else if (state == AudioManager.SCO_AUDIO_STATE_ERROR) {
						AudioEngineAC
								.nDebugPrint(new String(
										"@@@@@@@@ AudioManager.SCO_AUDIO_STATE_ERROR"));
					}
				} else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY
						.equalsIgnoreCase(action)) {
					AudioEngineAC
							.nDebugPrint(new String(
									"AudioManager.ACTION_AUDIO_BECOMING_NOISY"));
				} else if (Intent.ACTION_HEADSET_PLUG.equalsIgnoreCase(action)) {
					AudioEngineAC
							.nDebugPrint(new String(
									"Intent.ACTION_HEADSET_PLUG"));
				} else {
					AudioEngineAC
							.nDebugPrint(new String(
									"mAudioManagerEventInterceptor:: unknown action!!!"));
				}
			}
		}
	};

	/**
	 * Tracks A2DP playback and connection. Playback stopping releases a deferred SCO start.
	 * Connection changes update the A2DP half of the device machine while no headset has been
	 * declared available.
	 */
	private static BroadcastReceiver mBluetoothA2dpEventInterceptor = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int state, previousState;
			String action = intent.getAction();
			Bundle extras = intent.getExtras();
			if (action != null && extras != null) {
				// Bluetooth audio device playing state has changed
				if (BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED
						.equalsIgnoreCase(action)) {
					AudioEngineAC
							.nDebugPrint(new String(
									"\nBluetoothA2dp.ACTION_PLAYING_STATE_CHANGED"));
					state = extras.getInt(BluetoothA2dp.EXTRA_STATE);
					previousState = extras.getInt(BluetoothA2dp.EXTRA_PREVIOUS_STATE);
					if (state == BluetoothA2dp.STATE_PLAYING) {
						isA2dpPlaying = true;
						AudioEngineAC
								.nDebugPrint(new String(
										"BluetoothA2dp.STATE_PLAYING"));
					}
					if (state == BluetoothA2dp.STATE_NOT_PLAYING) {
						isA2dpPlaying = false;
						AudioEngineAC
								.nDebugPrint(new String(
										"BluetoothA2dp.STATE_NOT_PLAYING"));
						// Playback ending lifts the SCO deferral: AVAILABLE_PLAYING returns to
						// AVAILABLE and, if Bluetooth is still the wanted route,
						// setAudioRouteOS(2) now starts SCO.
						if (mBluetoothState == BluetoothState.AVAILABLE_PLAYING) {
							mBluetoothState = BluetoothState.AVAILABLE;
							AudioEngineAC
									.nDebugPrint(new String(
											"Bluetooth Handling - State: AVAILABLE_PLAYING  --> AVAILABLE"));
							if (requiredAudioRoute == 2) {
								AudioEngineAC
										.nDebugPrint(new String(
												"Bluetooth Handling - Calling setAudioRouteOS(2)"));
								setAudioRouteOS(2);
							}
						}
					}
				}
				// Bluetooth audio device Connection state has changed
				if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED
						.equalsIgnoreCase(action)) {
					AudioEngineAC
							.nDebugPrint(new String(
									"\nBluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED"));
					state = extras.getInt(BluetoothA2dp.EXTRA_STATE);
					previousState = extras
							.getInt(BluetoothA2dp.EXTRA_PREVIOUS_STATE);
					device = extras
							.getParcelable(BluetoothDevice.EXTRA_DEVICE);
					/* Device is connected */
					if (state == BluetoothA2dp.STATE_CONNECTED) {
						if (Debug) {
							intentsList.add("A2DP_CONNECTED");
						}
						AudioEngineAC
								.nDebugPrint(new String(
										"BluetoothA2dp.STATE_CONNECTED"));
						// For example, from HS_connected_A2dp_connecting this event completes the
						// pair and declares the headset available. Without a headset it only
						// records that A2DP is connected.
						if (mBluetoothState == BluetoothState.NOT_AVAILABLE) {
							AudioEngineAC
									.nDebugPrint(new String(
											"******* Device Connection State ******** "));
							AudioEngineAC
									.nDebugPrint(new String(
											"OLD = "
													+ String.valueOf(mBluetoothDeviceConnectionState)));
							switch (mBluetoothDeviceConnectionState) {
							case HS_disconnected_A2dp_disconnected:
							case HS_disconnected_A2dp_connecting:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_disconnected_A2dp_connected;
								break;
							case HS_disconnected_A2dp_connected:
							case HS_connecting_A2dp_connected:
							case HS_connected_A2dp_connected:
								AudioEngineAC
										.nDebugPrint(new String(
												"mBluetoothDeviceConnectionState - State Transition Error"));
								break;
							case HS_connecting_A2dp_disconnected:
							case HS_connecting_A2dp_connecting:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_connected;
								break;
							case HS_connected_A2dp_disconnected:
							case HS_connected_A2dp_connecting:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_connected;
								setBluetoothAvailable(device);
								break;
							}
							AudioEngineAC.nDebugPrint(
									new String("NEW = " + String.valueOf(mBluetoothDeviceConnectionState)
											+ "\n"));
						}
					}
					/* Device is trying to connect */
					else if (state == BluetoothA2dp.STATE_CONNECTING) {
						if (Debug) {
							intentsList.add("A2DP_CONNECTING");
						}
						AudioEngineAC
								.nDebugPrint(new String(
										"BluetoothA2dp.STATE_CONNECTING"));
						// A second connecting event is logged and leaves the state alone.
						// Connecting over a connected A2DP half moves that half back to
						// connecting.
						if (mBluetoothState == BluetoothState.NOT_AVAILABLE) {
							AudioEngineAC
									.nDebugPrint(new String(
											"******* Bluetooth Handling - Device State ******** "));
							AudioEngineAC
									.nDebugPrint(new String(
											"OLD = "
													+ String.valueOf(mBluetoothDeviceConnectionState)));
							switch (mBluetoothDeviceConnectionState) {
							case HS_disconnected_A2dp_disconnected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_disconnected_A2dp_connecting;
								break;
							case HS_disconnected_A2dp_connecting:
							case HS_connecting_A2dp_connecting:
							case HS_connected_A2dp_connecting:
								AudioEngineAC
										.nDebugPrint(new String(
												"mBluetoothDeviceConnectionState - State Transition Error"));
								break;
							case HS_disconnected_A2dp_connected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_disconnected_A2dp_connecting;
								AudioEngineAC
										.nDebugPrint(new String(
												"mBluetoothDeviceConnectionState - State Transition Error"));
								break;
							case HS_connecting_A2dp_disconnected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_connecting;
								break;
							case HS_connecting_A2dp_connected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_connecting;
								AudioEngineAC
										.nDebugPrint(new String(
												"mBluetoothDeviceConnectionState - State Transition Error"));
								break;
							case HS_connected_A2dp_disconnected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_connecting;
								break;
							case HS_connected_A2dp_connected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_connecting;
								AudioEngineAC
										.nDebugPrint(new String(
												"mBluetoothDeviceConnectionState - State Transition Error"));
								break;
							}
							AudioEngineAC
									.nDebugPrint(new String(
											"NEW = "
													+ String.valueOf(mBluetoothDeviceConnectionState)
													+ "\n"));
						}
					}
					/* Device is disconnected */
					else if (state == BluetoothA2dp.STATE_DISCONNECTED) {
						if (Debug) {
							intentsList.add("A2DP_DISCONNECTED");
						}
						AudioEngineAC
								.nDebugPrint(new String(
										"BluetoothA2dp.STATE_DISCONNECTED"));
						// A2DP dropping while the headset half is connected also counts as settled
						// and declares availability. Without a headset only the A2DP half resets.
						if (mBluetoothState == BluetoothState.NOT_AVAILABLE) {
							AudioEngineAC
									.nDebugPrint(new String(
											"******* Bluetooth Handling - Device State ******** "));
							AudioEngineAC
									.nDebugPrint(new String(
											"OLD = "
													+ String.valueOf(mBluetoothDeviceConnectionState)));
							switch (mBluetoothDeviceConnectionState) {
							case HS_disconnected_A2dp_disconnected:
							case HS_connecting_A2dp_disconnected:
							case HS_connected_A2dp_disconnected:
								AudioEngineAC
										.nDebugPrint(new String(
												"mBluetoothDeviceConnectionState - State Transition Error"));
								break;
							case HS_disconnected_A2dp_connecting:
							case HS_disconnected_A2dp_connected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_disconnected_A2dp_disconnected;
								break;
							case HS_connecting_A2dp_connecting:
							case HS_connecting_A2dp_connected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_disconnected;
								break;
							case HS_connected_A2dp_connecting:
							case HS_connected_A2dp_connected:
								mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_disconnected;
								setBluetoothAvailable(device);
								break;
							}
							AudioEngineAC
									.nDebugPrint(new String(
											"NEW = "
													+ String.valueOf(mBluetoothDeviceConnectionState)
													+ "\n"));
						}
					}
					else if (state == BluetoothA2dp.STATE_DISCONNECTING) {
						if (Debug) {
							intentsList.add("A2DP_DISCONNECTING");
						}
						AudioEngineAC
								.nDebugPrint(new String(
										"BluetoothA2dp.STATE_DISCONNECTING"));
					}
				}
			}
		}
	};

	/**
	 * Handles one block per call. It writes TRACK_BLOCK_SIZE samples from pcmOutBuffer to the
	 * player, then reads REC_BLOCK_SIZE samples into pcmInBuffer, storing each count in element 0
	 * of the matching length array. Buffers must hold at least those sizes. It returns the number
	 * of devices not open (0, 1 or 2); read and write errors are only logged and do not affect the
	 * return value.
	 */
	static synchronized int audioHandlerOS(short pcmInBuffer[],
			short pPcmInBufferLen[], short pcmOutBuffer[], short pPcmOutBufferLen[]) {
		int nError;
		int nReturn = 0;
		if (player != null) {
			nError = playAudioData(pcmOutBuffer, pPcmOutBufferLen);
			if (nError < 0) {
				AudioEngineAC
						.nDebugPrint(new String(
								"***Failed to write tracker samples !!!" + nError));
			}
		} else {
			nReturn++;
		}
		// Playback is written before capture is read, so each call costs one block in each
		// direction.
		if (recorder != null) {
			nError = getAudioData(pcmInBuffer, pPcmInBufferLen);
			if (nError < 0) {
				AudioEngineAC
						.nDebugPrint(new String(
								"***Failed to read recorder samples !!!" + nError));
			}
		} else {
			nReturn++;
		}

		return nReturn;
	}

	/**
	 * Reads REC_BLOCK_SIZE samples and returns the recorder's result (a count or a negative
	 * error). The length out-value is always set to the requested size whatever read returned, so
	 * only the return value shows a short or failed read.
	 */
	static int getAudioData(short bufPlay[], short pRecLenMono[]) {
		int nRecRead;
		nRecRead = recorder.read(bufPlay, 0, REC_BLOCK_SIZE);
		pRecLenMono[0] = (short) REC_BLOCK_SIZE;
		return nRecRead;
	}

	/**
	 * Writes TRACK_BLOCK_SIZE samples and returns the track's result. As with reading, the length
	 * out-value is the requested size regardless of how many samples were accepted.
	 */
	static int playAudioData(short bufRec[], short pPlayLenMono[]) {
		int nPlayWriteRes;
		nPlayWriteRes = player.write(bufRec, 0, TRACK_BLOCK_SIZE);
		pPlayLenMono[0] = (short) TRACK_BLOCK_SIZE;
		return nPlayWriteRes;
	}

	/**
	 * Changes the priority of the calling thread only, so it takes effect on the audio loop only
	 * when called from the thread that runs audioHandlerOS.
	 */
	static synchronized void setThreadHighPriorityOS() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		AudioEngineAC
				.nDebugPrint(new String("setThreadHighPriorityOS:: success"));
	}

	/**
	 * Only logs and returns 0; no device or state changes.
	 */
	static synchronized int audioResetOS() {
		AudioEngineAC.nDebugPrint(new String("Audio - Reset"));
		return 0;
	}

	/**
	 * Takes ints in place of booleans: enableBluetooth 0 disables Bluetooth handling, and
	 * useAndroidAU greater than 0 turns off the Java record/play path. It sets block sizes,
	 * fetches system services, seeds the interruption state, sets the starting Bluetooth state and
	 * registers a foreground listener. It returns -1 without a context or AudioManager and 0
	 * otherwise.
	 */
	static synchronized int audioInitOS(int useAndroidAU, int
			samplingFrequencyRecord, int samplingFrequencyPlay, int
			enableBluetooth) {
		if (enableBluetooth == 0) {
			supportBT = false;
		}
		if (useAndroidAU > 0) {
			AudioIF.useAndroidAU = false;
		}
		TRACK_AUDIO_SAMPLE_FREQ = samplingFrequencyPlay;
		REC_AUDIO_SAMPLE_FREQ = samplingFrequencyRecord;
		// For example, play at 48000 Hz and record at 16000 Hz give 480 and 160 samples per block.
		TRACK_BLOCK_SIZE = (int) (TRACK_AUDIO_SAMPLE_FREQ * BLOCK_LENGTH);
		REC_BLOCK_SIZE = (int) (REC_AUDIO_SAMPLE_FREQ * BLOCK_LENGTH);
		if (AudioEngineAC._context != null) {
			mAudioManager = (AudioManager) AudioEngineAC._context
					.getSystemService(Context.AUDIO_SERVICE);
			if (mAudioManager == null) {
				AudioEngineAC
						.nDebugPrint(new String(
								"ERROR - audioInitOS:: Audio Manager Not Initialized"));
				return -1;
			}
			mTelephonyManager = (TelephonyManager) AudioEngineAC._context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (mTelephonyManager == null) {
				AudioEngineAC
						.nDebugPrint(new String(
								"ERROR - audioInitOS:: Telephony Manager Not Initialized"));
			}
			// Seeds the interruption state so audioStartOS refuses to start while a call is
			// already ringing or active at init. Any other call state leaves the earlier value.
			if (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING
					|| mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
				interruptionState = InterruptionState.INTERRUPTED;
			} else if (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
				interruptionState = InterruptionState.NOT_INTERRUPTED;
			}
			// The adapter is looked up only on SDK 16+ with Bluetooth enabled, and only if not
			// already held (audioTerminateOS nulls it). A RuntimeException leaves it null, and the
			// availability test below then counts that as no headset.
			if (mBluetoothAdapter == null && version >= 16 && supportBT == true) {
				try {
					mBluetoothAdapter = BluetoothAdapter
							.getDefaultAdapter();
				} catch (RuntimeException ex) {
					AudioEngineAC
							.nDebugPrint(new String("ERROR - audioInitOS:: Can't get default bluetooth adapter"));
				}
			}
			isBluetoothStarted = false;
			isA2dpPlaying = false;
			mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_disconnected_A2dp_disconnected;
			// A headset counts as available only when off-call SCO is supported and the adapter
			// reports the headset profile connected, since A2DP alone does not qualify. The native
			// side receives 1 or 0 in every branch, so it always learns the starting state.
			if (version >= 16 && supportBT == true) {
				if (mAudioManager.isBluetoothScoAvailableOffCall() == true) {
					if (mBluetoothAdapter != null && isBluetoothAvailable()) {
						mBluetoothState = BluetoothState.AVAILABLE;
						AudioEngineAC
								.nDebugPrint(new String("Bluetooth State: AVAILABLE "));
						BluetoothListenerOS(1);
					} else {
						mBluetoothState = BluetoothState.NOT_AVAILABLE;
						AudioEngineAC
								.nDebugPrint(new String("Bluetooth State: NOT_AVAILABLE "));
						BluetoothListenerOS(0);
					}
				} else {
					mBluetoothState = BluetoothState.NOT_AVAILABLE;
					AudioEngineAC
							.nDebugPrint(new String("Bluetooth State: NOT_AVAILABLE "));
					AudioEngineAC
							.nDebugPrint(new String(
									"isBluetoothScoAvailableOffCall:"
											+ mAudioManager
													.isBluetoothScoAvailableOffCall()));
					BluetoothListenerOS(0);
				}
			} else {
				mBluetoothState = BluetoothState.NOT_AVAILABLE;
				AudioEngineAC
						.nDebugPrint(new String(
								"Bluetooth State: NOT_AVAILABLE version < 16"));
				BluetoothListenerOS(0);
			}
			if (Debug) {
				intentsList = new ArrayList<String>();
			}
			maxVolume = mAudioManager
					.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
			// Releases devices left from an earlier session before audio is marked stopped, so a
			// repeated init does not keep an old recorder or player open.
			if (AudioIF.useAndroidAU) {
				if (recorder != null) {
					recorder.release();
					recorder = null;
				}
				if (player != null) {
					player.release();
					player = null;
				}
			}
			audioStarted = false;
			// Foreground detection is wired only on SDK 14+. audioTerminateOS removes this
			// listener under the same version test.
			if (version >= 14) {
				uiModeListener = new ForegroundDetectAC.Listener() {
					@SuppressWarnings("synthetic-access")
					public void onBecameForeground() {
						uiModeDetectOS(1);
					}

					@SuppressWarnings("synthetic-access")
					public void onBecameBackground() {
						uiModeDetectOS(0);
					}
				};
				ForegroundDetectAC.get(AudioEngineAC._context)
						.addListener(uiModeListener);
			}
			AudioEngineAC.nDebugPrint(new String("Audio Initialized"));
			return 0;
		} else {
			AudioEngineAC
					.nDebugPrint(new String("ERROR - audioInitOS:: Context Not Available"));
			return -1;
		}
	}

	/**
	 * Stops audio if it is running, releases devices, restores useAndroidAU to true and drops the
	 * manager and adapter references. Broadcast receivers stay registered;
	 * deInitAudioSessionAndInterruptionOS removes them.
	 */
	static synchronized int audioTerminateOS() {
		if (version >= 14) {
			ForegroundDetectAC.get(AudioEngineAC._context).removeListener(
					uiModeListener);
		}
		if (audioStarted == true) {
			audioStopOS();
			AudioEngineAC
					.nDebugPrint(new String("deinit:: audioStarted == true"));
		}
		audioStarted = false;
		if (useAndroidAU) {
			if (recorder != null) {
				recorder.release();
				recorder = null;
			}
			if (player != null) {
				player.release();
				player = null;
			}
		}
		// Because this resets to true, the next audioInitOS must pass a positive value again to
		// keep the Java path off.
		useAndroidAU = true;
		mBluetoothHeadset = null;
		mBluetoothA2dp = null;
		mAudioManager = null;
		mTelephonyManager = null;
		mBluetoothAdapter = null;
		AudioEngineAC.nDebugPrint(new String("Audio Released"));
		return 0;
	}

	/**
	 * The argument is the caller's requested route (0 receiver, 1 speaker, 2 Bluetooth). Inside
	 * this method the name means the parameter, not the field, and setAudioRouteOS copies the
	 * final value into the field. It returns -1 during a call interruption or device failure, and
	 * 0 if already started or on success.
	 */
	@SuppressLint("NewApi")
	static synchronized int audioStartOS(int requiredAudioRoute) {
		int AFrequestCnt = 0;
		if (interruptionState == InterruptionState.INTERRUPTED) {
			AudioEngineAC
					.nDebugPrint(new String(
							"audioStopOS: audio is interrupted"));
			return -1;
		}
		if (audioStarted == true) {
			AudioEngineAC
					.nDebugPrint(new String(
							"***Failed: Audio already started !!!"));
			return 0;
		}
		// When A2DP music is playing over Bluetooth at start, SCO is deferred: the state becomes
		// AVAILABLE_PLAYING and the A2DP receiver starts SCO once playback stops.
		if (isA2dpPlaying && mBluetoothState == BluetoothState.AVAILABLE
				&& mAudioManager.isBluetoothA2dpOn()) {
			mBluetoothState = BluetoothState.AVAILABLE_PLAYING;
			AudioEngineAC
					.nDebugPrint(new String(
							"Bluetooth Handling - State: AVAILABLE --> AVAILABLE_PLAYING"));
		}
		// Requests focus up to 2000 times back to back with no delay, stopping at the first
		// GRANTED. A final FAILED is only logged and start goes on without focus, so the stop path
		// and abandonAudioFocus then skip abandoning.
		if (version >= 8) {
			mAudioFocusState = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
			AudioEngineAC
					.nDebugPrint(new String("Request Audio Focus"));
			while ((mAudioFocusState != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
					&& (AFrequestCnt < 2000)) {
				mAudioFocusState = mAudioManager.requestAudioFocus(null,
						AudioManager.STREAM_VOICE_CALL,
						AudioManager.AUDIOFOCUS_GAIN);
				AFrequestCnt++;
			}
			switch (mAudioFocusState) {
			case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
				AudioEngineAC
						.nDebugPrint(new String(
								"AudioManager.AUDIOFOCUS_REQUEST_FAILED"));
				break;
			case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
				AudioEngineAC
						.nDebugPrint(new String(
								"AudioManager.AUDIOFOCUS_REQUEST_GRANTED"));
				break;
			}
			AudioEngineAC.nDebugPrint(new String("Number of AF Requests = "
					+ AFrequestCnt));
		}
		// SDK 16+ uses MODE_IN_COMMUNICATION and lower levels use MODE_NORMAL, except the
		// brand-specific numeric mode on SDK 8. setAudioRouteOS repeats this selection because
		// each route change re-applies the mode.
		savedAudioMode = mAudioManager.getMode();
		if (version == 8 && isSamsung) {
			mAudioManager.setMode(4);
		} else if (version >= 16) {
			mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		} else {
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
		}
		if (AudioIF.useAndroidAU) {
			// getMinBufferSize returns a negative error code for parameters the device cannot
			// record, which ends the start here. The recorder then gets four times the minimum,
			// for example 4096 bytes for a minimum of 1024.
			int minBuffSize = AudioRecord
					.getMinBufferSize(REC_AUDIO_SAMPLE_FREQ,
							AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT);
			AudioEngineAC.nDebugPrint(new String("AudioRecord buffer Size = "
					+ minBuffSize));
			if (minBuffSize < 0) {
				AudioEngineAC
						.nDebugPrint(new String(
								"***Failed to get min recorder buffer size !!!"));
				return -1;
			}
			try {
				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
						REC_AUDIO_SAMPLE_FREQ, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, minBuffSize * 4);
			} catch (IllegalArgumentException exception) {
				AudioEngineAC
						.nDebugPrint(new String(
								"Failed to initialize audio record interface !!!"));
				abandonAudioFocus();
				return -1;
			}
			// A constructor that does not throw can still give an uninitialized recorder, so the
			// state is checked. On failure the recorder is released and focus given back.
			if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
				AudioEngineAC
						.nDebugPrint(new String(
								"***Failed to initialize audio input !!!"));
				recorder.release();
				recorder = null;
				abandonAudioFocus();
				return -1;
			} else {
				AudioEngineAC.nDebugPrint(new String(
						"Audio Recorder intialized"));
			}
			try {
				minBuffSize = AudioTrack
						.getMinBufferSize(TRACK_AUDIO_SAMPLE_FREQ,
								AudioFormat.CHANNEL_OUT_MONO,
								AudioFormat.ENCODING_PCM_16BIT);
				if (minBuffSize < 0) {
					AudioEngineAC
							.nDebugPrint(new String(
									"***Failed to get min tracker buffer size !!!"));
					return -1;
				}
				// Below SDK 9 the constructor without a session id is used. From 9 on, the id is
				// passed in and then read back, so later tracks reuse the session. The track
				// buffer is the minimum times MIN_BUFF_FACTOR (4).
				if (version < 9) {
					player = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
							TRACK_AUDIO_SAMPLE_FREQ,
							AudioFormat.CHANNEL_OUT_MONO,
							AudioFormat.ENCODING_PCM_16BIT,
							minBuffSize * MIN_BUFF_FACTOR,
							AudioTrack.MODE_STREAM);
				} else {
					player = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
							TRACK_AUDIO_SAMPLE_FREQ,
							AudioFormat.CHANNEL_OUT_MONO,
							AudioFormat.ENCODING_PCM_16BIT,
							minBuffSize * MIN_BUFF_FACTOR,
							AudioTrack.MODE_STREAM, sessionId);
					sessionId = player.getAudioSessionId();
				}
				// Sets the playback rate equal to the configured sample rate, so samples play at
				// their nominal rate.
				player.setPlaybackRate(TRACK_AUDIO_SAMPLE_FREQ);
				if (player.getState() != AudioTrack.STATE_INITIALIZED) {
					AudioEngineAC
							.nDebugPrint(new String(
									"***Failed to initialize audio output !!!"));
					player.release();
					player = null;
					abandonAudioFocus();
					return -1;
				} else {
					AudioEngineAC.nDebugPrint(new String(
							"Audio Player intialized"));
				}
			} catch (IllegalArgumentException exception) {
				AudioEngineAC
						.nDebugPrint(new String(
								"Failed to initialize audio track interface !!!"));
				return -1;
			}
			try {
				AudioEngineAC
						.nDebugPrint(new String("Start Recorder and Player"));
				// The player is flushed and started before recording begins, so output starts from
				// an empty queue. A failure returns -1 with both devices still allocated; the next
				// audioStopOS or audioInitOS releases them.
				player.flush();
				player.play();
				recorder.startRecording();
			} catch (IllegalStateException exception) {
				AudioEngineAC
						.nDebugPrint(new String(
								"Failed to start audio interface !!!"));
				return -1;
			}
			if (model.equals(LG_L5)) {
				mAudioManager.setMicrophoneMute(true);
				mAudioManager.setSpeakerphoneOn(true);
			}

			maxVolume = mAudioManager
					.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
			// Every start begins on the receiver with mic and voice stream unmuted. The route
			// chosen below may then switch to speaker or Bluetooth.
			mAudioManager.setSpeakerphoneOn(false);
			mAudioManager.setMicrophoneMute(false);
			mAudioManager
					.setStreamMute(AudioManager.STREAM_VOICE_CALL, false);
		}
		mAudioRoute = audioRouteState.AUDIO_ROUTE_RECEIVER;
		audioStarted = true;
		// Bluetooth state overrides the request. For example, a request for 1 with a headset
		// AVAILABLE becomes 2. After a call (AVAILABLE_POSTGSM) any request becomes 0 and the
		// state returns to AVAILABLE. With no headset, a request for 2 falls back to 0, while 0
		// and 1 pass through.
		switch (mBluetoothState) {
		case AVAILABLE:
		case AVAILABLE_PLAYING:
			requiredAudioRoute = 2;
			break;
		case AVAILABLE_POSTGSM:
			requiredAudioRoute = 0;
			mBluetoothState = BluetoothState.AVAILABLE;
			break;
		case CONNECTING:
		case CONNECTED:
			requiredAudioRoute = 2;
			break;
		case NOT_AVAILABLE:
			requiredAudioRoute = (requiredAudioRoute == 2) ? 0
					: requiredAudioRoute;
			break;
		default:
			requiredAudioRoute = (requiredAudioRoute == 2) ? 0
					: requiredAudioRoute;
		}
		setAudioRouteOS(requiredAudioRoute);
		AudioEngineAC.nDebugPrint(new String("Audio Started"));
		return 0;
	}

	/**
	 * While running, it stops the recorder, pauses and flushes the player, stops SCO if this class
	 * started it and abandons granted focus. Then, even when not running, it releases devices,
	 * restores the saved mode and clears audioStarted. A stop failure returns -1 early, leaving
	 * audioStarted true and the devices allocated.
	 */
	static synchronized int audioStopOS() {
		if (audioStarted) {
			if (AudioIF.useAndroidAU) {
				try {
					// Let's stop the recorder and player
					AudioEngineAC.nDebugPrint(new String(
							"Stop Recorder and Player"));
					recorder.stop();
					player.pause();
					player.flush();
				} catch (IllegalStateException exception) {
					AudioEngineAC
							.nDebugPrint(new String(
									"Failed to stop audio interface !!!"));
					return -1;
				}
			}
			// The flag is cleared before stopping SCO. By the time the SCO-down broadcast arrives
			// audioStarted is false, so the receiver neither reroutes nor reports.
			if (isBluetoothStarted) {
				isBluetoothStarted = false;
				AudioEngineAC
						.nDebugPrint(new String(
								"Bluetooth Handling - Stop Bluetooth SCO"));
				mAudioManager.stopBluetoothSco();
			}
			if (version >= 8) {
				if (mAudioFocusState == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					AudioEngineAC.nDebugPrint(new String(
							"Abandon Audio Focus"));
					mAudioManager.abandonAudioFocus(null);
				}
			}
		}
		if (AudioIF.useAndroidAU) {
			AudioEngineAC
					.nDebugPrint(new String("Release audio native resources"));
			if (recorder != null) {
				recorder.release();
			}
			recorder = null;
			if (player != null) {
				player.release();
			}
			player = null;
		}
		// Needs mAudioManager, so this requires a prior audioInitOS. savedAudioMode is MODE_NORMAL
		// if no start happened.
		mAudioManager.setMode(savedAudioMode);
		audioStarted = false;
		AudioEngineAC.nDebugPrint(new String("Audio Stopped"));
		return 0;

	}

	/**
	 * Cached value, 0 until audioInitOS runs. audioGetMaxVolumeOS reads the live maximum instead.
	 */
	static int getMaxVolume() {
		return maxVolume;
	}

	/**
	 * Reads the live voice-call volume, with no error handling.
	 */
	static int getVolume() {
		return mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
	}

	/**
	 * Clamps only the upper bound, so with a maximum of 5 a request of 7 becomes 5; lower values
	 * are passed on unchanged. FLAG_VIBRATE is the only flag, so no volume panel is requested. It
	 * always returns 0.
	 */
	static int setVolume(int newVolumeLevel) {
		if (newVolumeLevel > maxVolume) {
			newVolumeLevel = maxVolume;
		}
		AudioEngineAC
				.nDebugPrint(new String("New Volume: "
						+ Integer.toString(newVolumeLevel)));
		mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
				newVolumeLevel, AudioManager.FLAG_VIBRATE);
		return 0;
	}

	/**
	 * Always returns 0 without changing anything; setVolume is the method that applies a level.
	 */
	static synchronized int audioSetVolumeOS(int newVolumeLevel) {
		return 0;
	}

	/**
	 * Returns -1 when the manager throws IllegalStateException, otherwise the current voice-call
	 * volume.
	 */
	static synchronized int audioGetVolumeOS() {
		int volume;
		try {
			volume = mAudioManager
					.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		} catch (IllegalStateException e) {
			AudioEngineAC.nDebugPrint(new String("\nGetVolume - error\n"));
			volume = -1;
		}
		return volume;
	}

	/**
	 * The local variable shadows the cached field, so this returns the live maximum (or -1 on
	 * IllegalStateException) and leaves maxVolume untouched.
	 */
	static synchronized int audioGetMaxVolumeOS() {
		int maxVolume;
		try {
			maxVolume = mAudioManager
					.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		} catch (IllegalStateException e) {
			AudioEngineAC.nDebugPrint(new String("\nGetVolume - error\n"));
			maxVolume = -1;
		}
		return maxVolume;
	}

	/**
	 * Returns 0 and changes nothing. Bluetooth use is decided by audioInitOS and by the route
	 * methods.
	 */
	static synchronized int audioSetBluetoothOS(int enableBluetooth) {
		return 0;
	}

	/**
	 * Any value other than 1 turns the speaker off. It re-applies the call mode and sets the
	 * speakerphone directly, but unlike setAudioRouteOS it updates neither mAudioRoute nor
	 * requiredAudioRoute and sends no AudioRouteChangeOS callback.
	 */
	static synchronized int audioSetLoudspeakerOS(int enableLoudspeaker) {
		if (enableLoudspeaker == 1) {
			speakerEnabled = true;
		} else {
			speakerEnabled = false;
		}
		/* Samsung devices on SDK 8 and 9 use a different audio mode */
		if ((version == 8 || version == 9) && isSamsung) {
			mAudioManager.setMode(4);
		} else {
			if (version >= 16) {
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			} else {
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
			}
		}
		mAudioManager.setSpeakerphoneOn(speakerEnabled);
		return 0;
	}

	/**
	 * Reports the system speakerphone flag as 1 or 0, which can differ from speakerEnabled when
	 * another path changed the speaker.
	 */
	static synchronized int audioIsLoudspeakerOS() {
		return (mAudioManager.isSpeakerphoneOn() ? 1 : 0);
	}

	/**
	 * Stores the route and re-applies the call mode. For 0 or 1 with SCO running, it only stops
	 * SCO; the SCO-down handler applies the speaker setting and reports the route once the link
	 * drops. Without SCO it sets the speaker and reports at once. For 2, SCO starts only from
	 * AVAILABLE, and CONNECTED is reported later by the SCO receiver. Other values return 0 after
	 * logging.
	 */
	public synchronized static int setAudioRouteOS(int requiredAudioRoute) {
		int retVal = 0;
		// Any non-zero value counts as speaker, but only the 0/1 branch reads it.
		boolean isSPK = requiredAudioRoute != 0;

		AudioIF.requiredAudioRoute = requiredAudioRoute;
		AudioEngineAC
				.nDebugPrint(new String("\nsetAudioRouteOS: requiredAudioRoute = "
						+ AudioIF.requiredAudioRoute));
		/* Set the audio mode again before changing the route */
		if (version == 8 && isSamsung) {
			mAudioManager.setMode(4);
		} else if (version >= 16) {
			mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		} else {
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
		}
		/* route 0 is the receiver, route 1 is the speaker */
		if (AudioIF.requiredAudioRoute == 1 || AudioIF.requiredAudioRoute == 0) 
		{
			if (isBluetoothStarted) {
				AudioEngineAC
						.nDebugPrint(new String(
								"Bluetooth Handling - Stop Bluetooth Sco"));
				isBluetoothStarted = false;
				mAudioManager.stopBluetoothSco();
				AudioEngineAC
						.nDebugPrint(new String("setAudioRouteOS: "
								+ AudioIF.requiredAudioRoute));
			} else {
				mAudioManager.setSpeakerphoneOn(isSPK);
				AudioEngineAC
						.nDebugPrint(new String("setAudioRouteOS: "
								+ AudioIF.requiredAudioRoute));
				if (isSPK) {
					mAudioRoute = audioRouteState.AUDIO_ROUTE_SPEAKER;
					AudioRouteChangeOS(1);
				} else {
					mAudioRoute = audioRouteState.AUDIO_ROUTE_RECEIVER;
					AudioRouteChangeOS(0);
				}
			}
		} 
		else if (AudioIF.requiredAudioRoute == 2) {
			AudioEngineAC
					.nDebugPrint(new String("BluetoothState=" + mBluetoothState));
			switch (mBluetoothState) {
			// AVAILABLE has no break, so after starting SCO and moving to CONNECTING it continues
			// into the shared success log. The other listed states return 0 without action; for
			// example, AVAILABLE_PLAYING waits for the A2DP receiver. NOT_AVAILABLE reaches
			// default and returns -1.
			case AVAILABLE:
				/* Let's check if we have started the SCO, if not start it now */
				if (!isBluetoothStarted) {
					isBluetoothStarted = true;
					AudioEngineAC
							.nDebugPrint(new String(
									"Bluetooth Handling - Start Bluetooth SCO"));
					if (isA2dpPlaying) {
						AudioEngineAC
							.nDebugPrint(new String(
									"Bluetooth Handling - SCO started while A2dp is Playing!"));
					}
					mAudioManager.startBluetoothSco();
					AudioEngineAC
							.nDebugPrint(new String(
									"Bluetooth Handling - State: AVAILABLE --> CONNECTING"));
					mBluetoothState = BluetoothState.CONNECTING;
				}
			case AVAILABLE_POSTGSM:
			case AVAILABLE_PLAYING:
			case CONNECTING:
			case CONNECTED:
				AudioEngineAC
						.nDebugPrint(new String("setAudioRouteOS - AUDIO_ROUTE_BT"));
				break;
			default:
				AudioEngineAC
						.nDebugPrint(new String("Failed: setAudioRouteOS - AUDIO_ROUTE_BT"));
				retVal = -1;
				break;
			}
		}
		else
		{
			AudioEngineAC
				.nDebugPrint(new String("setAudioRouteOS - AUDIO_ROUTE_UNDEFINED"));
		}
		
		return retVal;
	}

	/**
	 * Reflects the last reported route. Right after setAudioRouteOS(2) it still returns the
	 * earlier route until the SCO-up broadcast sets Bluetooth.
	 */
	static synchronized int getAudioRouteOS() {
		if (mAudioRoute == audioRouteState.AUDIO_ROUTE_BT) {
			AudioEngineAC
					.nDebugPrint(new String("getAudioRouteOS - AUDIO_ROUTE_BT"));
			return 2;
		} else if (mAudioRoute == audioRouteState.AUDIO_ROUTE_SPEAKER) {
			AudioEngineAC
					.nDebugPrint(new String("getAudioRouteOS - AUDIO_ROUTE_SPEAKER"));
			return 1;
		} else if (mAudioRoute == audioRouteState.AUDIO_ROUTE_RECEIVER) {
			AudioEngineAC
					.nDebugPrint(new String("getAudioRouteOS - AUDIO_ROUTE_RECEIVER"));
			return 0;
		} else {
			AudioEngineAC
					.nDebugPrint(new String("getAudioRouteOS - AUDIO_ROUTE_UNDEFINED"));
			return 3;
		}
	}

	/**
	 * True only between a successful audioStartOS and audioStopOS.
	 */
	static boolean isAudioActive() {
		return audioStarted;
	}

	/**
	 * Needs a non-null mBluetoothAdapter. Only the headset profile being STATE_CONNECTED yields
	 * true; connecting does not. A2DP and health profile states are queried only for logging.
	 */
	static boolean isBluetoothAvailable() {
		boolean retVal = false;	
		int BluetoothA2dpState = mBluetoothAdapter
				.getProfileConnectionState(BluetoothProfile.A2DP);
		if (BluetoothA2dpState == BluetoothProfile.STATE_CONNECTED) {
			AudioEngineAC
					.nDebugPrint(new String(
							"BluetoothA2dpState: BluetoothProfile.STATE_CONNECTED "));
		} else if (BluetoothA2dpState == BluetoothProfile.STATE_CONNECTING) {
			AudioEngineAC
					.nDebugPrint(new String(
							"BluetoothA2dpState: BluetoothProfile.STATE_CONNECTING "));
		} else {
			AudioEngineAC
					.nDebugPrint(new String(
							"BluetoothA2dpState: BluetoothProfile.STATE_DISCONNECTED "));
		}
		int BluetoothHeadsetState = mBluetoothAdapter
				.getProfileConnectionState(BluetoothProfile.HEADSET);
		if (BluetoothHeadsetState == BluetoothProfile.STATE_CONNECTED) {
			AudioEngineAC
					.nDebugPrint(new String(
							"BluetoothHeadsetState: BluetoothProfile.STATE_CONNECTED "));
			retVal = true;
		} else if (BluetoothHeadsetState == BluetoothProfile.STATE_CONNECTING) {
			AudioEngineAC
					.nDebugPrint(new String(
							"BluetoothHeadsetState: BluetoothProfile.STATE_CONNECTING "));
			retVal = false;
		} else {
			AudioEngineAC
					.nDebugPrint(new String(
							"BluetoothHeadsetState: BluetoothProfile.STATE_DISCONNECTED "));
			retVal = false;
		}
		int BluetoothHealthState = mBluetoothAdapter
				.getProfileConnectionState(BluetoothProfile.HEALTH);
		if (BluetoothHealthState == BluetoothProfile.STATE_CONNECTED) {
			AudioEngineAC
					.nDebugPrint(new String(
							"audioInitOS: BluetoothHealthState: BluetoothProfile.STATE_CONNECTED "));
		} else if (BluetoothHealthState == BluetoothProfile.STATE_CONNECTING) {
			AudioEngineAC
					.nDebugPrint(new String(
							"audioInitOS: BluetoothHealthState: BluetoothProfile.STATE_CONNECTING "));
		} else {
			AudioEngineAC
					.nDebugPrint(new String(
							"audioInitOS: BluetoothHealthState: BluetoothProfile.STATE_DISCONNECTED "));
		}
		return retVal;
	}

	/**
	 * Records the device name, sets AVAILABLE and sends BluetoothListenerOS(1). The receivers call
	 * it only while the state was NOT_AVAILABLE, when the device machine settles with the headset
	 * connected.
	 */
	static void setBluetoothAvailable(BluetoothDevice device) {
		if (Debug) {
			printIntentsList();
			intentsList.clear();
			printDump();
		}
		BluetoothName = device.getName();
		AudioEngineAC
				.nDebugPrint(new String(
						"Bluetooth Handling - State: NOT_AVAILABLE --> AVAILABLE "));
		mBluetoothState = BluetoothState.AVAILABLE;
		BluetoothListenerOS(1);
	}

	/**
	 * Gives focus back only if the last request was GRANTED, keeping requests and abandons paired.
	 * The start path calls it on device failures.
	 */
	static void abandonAudioFocus() {
		if (version >= 8) {
			if (mAudioFocusState == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				AudioEngineAC.nDebugPrint(new String("Abandon Audio Focus"));
				mAudioManager.abandonAudioFocus(null);
			}
		}
	}

	/**
	 * Prints a snapshot of route, audio configuration and Bluetooth profile states. It
	 * dereferences mAudioManagerEventCurrentValue and mBluetoothAdapter, so both must be set.
	 * Device details are printed only when the shared device field is non-null.
	 */
	@SuppressLint("NewApi")
	private static void printDump() {
		BluetoothClass b_class;
		AudioEngineAC
				.nDebugPrint(new String(
						"\n\n************** Audio Dump ****************"));
		AudioEngineAC.nDebugPrint(new String("Audio Route state:\n"));
		AudioEngineAC.nDebugPrint(new String("AudioManager.isBluetoothScoOn = "
				+ mAudioManager.isBluetoothScoOn()));
		AudioEngineAC
				.nDebugPrint(new String(
						"AudioManager.isSpkearphoneOn = " + mAudioManager.isSpeakerphoneOn()));
		AudioEngineAC
				.nDebugPrint(new String(
						"AudioManager Extra SCO current state: "
								+ mAudioManagerEventCurrentValue.getIntExtra(
										AudioManager.EXTRA_SCO_AUDIO_STATE,
										-1)));
		AudioEngineAC
				.nDebugPrint(new String(
						"AudioManager Extra SCO previous state: "
								+ mAudioManagerEventCurrentValue.getIntExtra(
										AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE,
										-1)));
		AudioEngineAC.nDebugPrint(new String("\nAudio Configurations:\n"));
		AudioEngineAC.nDebugPrint(new String(
				"AudioManager.isMicrophoneMute: "
						+ mAudioManager.isMicrophoneMute()));
		AudioEngineAC.nDebugPrint(new String("AudioManager.getMode: "
				+ mAudioManager.getMode()));
		AudioEngineAC
				.nDebugPrint(new String(
						"AudioManager.getStreamVolume(STREAM_VOICE_CALL): "
								+ mAudioManager
										.getStreamVolume(AudioManager.STREAM_VOICE_CALL)));
		if (device != null) {
			b_class = device.getBluetoothClass();
			AudioEngineAC.nDebugPrint(new String("\nBluetooth Device: \n"));
			AudioEngineAC.nDebugPrint(new String(
					"Device Name: " + BluetoothName));
			AudioEngineAC.nDebugPrint(new String("Device Address: "+device.getAddress()));
			AudioEngineAC.nDebugPrint(new String("Device Bond state: "+device.getBondState()));
			AudioEngineAC.nDebugPrint(new String(
					"BluetoothClass.getDeviceClass: " + b_class.getDeviceClass()));
		}
		AudioEngineAC.nDebugPrint(new String("\nBluetooth A2dp state:\n"));
		AudioEngineAC.nDebugPrint(new String(
				"AudioManager.isBluetoothA2dpOn : "
						+ mAudioManager.isBluetoothA2dpOn()));
		AudioEngineAC
				.nDebugPrint(new String(
						"A2dp connection state : " + mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP)));
		if (mBluetoothA2dp != null && device != null) {
			AudioEngineAC.nDebugPrint(new String(
					"BluetoothA2dp.getConnectionState: " + mBluetoothA2dp.getConnectionState(device)));
			AudioEngineAC.nDebugPrint(new String(
					"BluetoothA2dp.isA2dpPlaying: " + mBluetoothA2dp.isA2dpPlaying(device)));
		}
		AudioEngineAC
				.nDebugPrint(new String("\nBluetooth Headset state:\n"));
		AudioEngineAC.nDebugPrint(new String(
				"Headset Connection state : "
						+ mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)));
		if (mBluetoothHeadset != null && device != null) {
			AudioEngineAC.nDebugPrint(new String(
					"BluetoothHeadset.getConnectionState: " + mBluetoothHeadset.getConnectionState(device)));
			AudioEngineAC.nDebugPrint(new String(
					"BluetoothHeadset.isAudioConnected: " + mBluetoothHeadset.isAudioConnected(device)));
		}
		AudioEngineAC.nDebugPrint(new String("\nOther:\n"));
		AudioEngineAC.nDebugPrint(new String("Health Connection state : "
				+ mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH)));
		AudioEngineAC
				.nDebugPrint(new String(
						"\n**************************************************\n"));
	}

	/**
	 * Prints the recorded tags in arrival order. setBluetoothAvailable clears the list after
	 * printing.
	 */
	private static void printIntentsList() {
		int size = intentsList.size();
		AudioEngineAC
				.nDebugPrint(new String(
						"\n*************** Intents Sequence ****************\n"));
		for (int index = 0; index < size; index++) {
			String action = intentsList.get(index);
			AudioEngineAC.nDebugPrint(action);
		}
		AudioEngineAC.nDebugPrint(new String(
				"**********************************************\n"));
	}

	/**
	 * Registers the receivers on the context: phone state always, and the Bluetooth and
	 * audio-manager receivers only on SDK 16+ with Bluetooth enabled, one filter per action. It
	 * logs the sticky adapter and SCO states and then reports the current call state to the native
	 * side. It needs audioInitOS first because it reads mTelephonyManager, and returns -1 without
	 * a context.
	 */
	public synchronized static int initAudioSessionAndInterruptionOS() {
		int val;
		Intent mBluetoothAdapterCurrentValue;
		AudioEngineAC
				.nDebugPrint(new String(
						"initAudioSessionAndInterruptionOS:: START"));
		if (AudioEngineAC._context == null) {
			AudioEngineAC
					.nDebugPrint(new String(
							"ERROR - initAudioSessionAndInterruptionOS:: Context Not Available"));
			return -1;
		} else {
			// Add phone state change notification
			IntentFilter fi = new IntentFilter(
					TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			AudioEngineAC._context.registerReceiver(
					mTelephonyEventInterceptor, fi);
			if (version >= 16 && supportBT == true) {
				fi = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
				AudioEngineAC._context.registerReceiver(mBluetoothDeviceEventInterceptor, fi);
				fi = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
				AudioEngineAC._context.registerReceiver(mBluetoothDeviceEventInterceptor, fi);
				fi = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
				AudioEngineAC._context.registerReceiver(mBluetoothDeviceEventInterceptor, fi);
				fi = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
				AudioEngineAC._context.registerReceiver(mBluetoothDeviceEventInterceptor, fi);
				fi = new IntentFilter(BluetoothDevice.ACTION_CLASS_CHANGED);
				AudioEngineAC._context.registerReceiver(mBluetoothDeviceEventInterceptor, fi);
				fi = new IntentFilter(BluetoothDevice.ACTION_FOUND);
				AudioEngineAC._context.registerReceiver(mBluetoothDeviceEventInterceptor, fi);
				fi = new IntentFilter(BluetoothDevice.ACTION_NAME_CHANGED);
				AudioEngineAC._context.registerReceiver(mBluetoothDeviceEventInterceptor, fi);
				fi = new IntentFilter(BluetoothDevice.ACTION_UUID);
				AudioEngineAC._context.registerReceiver(mBluetoothDeviceEventInterceptor, fi);
				fi = new IntentFilter(
						BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
				// registerReceiver returns the current sticky broadcast for the filter, or null
				// when there is none; null is treated as disconnected.
				mBluetoothAdapterCurrentValue = AudioEngineAC._context.registerReceiver(mBluetoothAdapterEventInterceptor, fi);
				if (mBluetoothAdapterCurrentValue == null) {
					val = BluetoothAdapter.STATE_DISCONNECTED;
				} else {
					val = mBluetoothAdapterCurrentValue.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
				}
				if (val == BluetoothAdapter.STATE_CONNECTED) {
					AudioEngineAC.nDebugPrint(
							new String("initAudioSessionAndInterruptionOS:: current state = BluetoothAdapter.STATE_CONNECTED"));
				} else if (val == BluetoothAdapter.STATE_CONNECTING) {
					AudioEngineAC.nDebugPrint(
							new String("initAudioSessionAndInterruptionOS:: current state = BluetoothAdapter.STATE_CONNECTING"));
				} else if (val == BluetoothAdapter.STATE_DISCONNECTED) {
					AudioEngineAC.nDebugPrint(
							new String("initAudioSessionAndInterruptionOS:: current state = BluetoothAdapter.STATE_DISCONNECTED"));
				} else if (val == BluetoothAdapter.STATE_DISCONNECTING) {
					AudioEngineAC.nDebugPrint(
							new String("initAudioSessionAndInterruptionOS:: current state = BluetoothAdapter.STATE_DISCONNECTING"));
				} else {
					AudioEngineAC.nDebugPrint(
							new String("initAudioSessionAndInterruptionOS:: BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED current state unknown"));
				}
				fi = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
				AudioEngineAC._context.registerReceiver(mBluetoothAdapterEventInterceptor, fi);
				fi = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
				AudioEngineAC._context.registerReceiver(mBluetoothAdapterEventInterceptor, fi);
				fi = new IntentFilter(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
				AudioEngineAC._context.registerReceiver(mBluetoothAdapterEventInterceptor, fi);
				fi = new IntentFilter(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
				AudioEngineAC._context.registerReceiver(mBluetoothAdapterEventInterceptor, fi);
				fi = new IntentFilter(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				AudioEngineAC._context.registerReceiver(mBluetoothAdapterEventInterceptor, fi);
				fi = new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
				AudioEngineAC._context.registerReceiver(mBluetoothAdapterEventInterceptor, fi);
				fi = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
				AudioEngineAC._context.registerReceiver(mBluetoothAdapterEventInterceptor, fi);
				fi = new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
				AudioEngineAC._context.registerReceiver(mBluetoothHeadsetEventInterceptor, fi);
				fi = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
				AudioEngineAC._context.registerReceiver(mBluetoothHeadsetEventInterceptor, fi);
				fi = new IntentFilter(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
				AudioEngineAC._context.registerReceiver(mBluetoothHeadsetEventInterceptor, fi);
				fi = new IntentFilter(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
				AudioEngineAC._context.registerReceiver(mBluetoothA2dpEventInterceptor, fi);
				fi = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
				AudioEngineAC._context.registerReceiver(mBluetoothA2dpEventInterceptor, fi);
				fi = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
				if (fi != null) {
					// The sticky SCO broadcast is kept for printDump as well as logged below; null
					// again counts as disconnected.
					mAudioManagerEventCurrentValue = AudioEngineAC._context.registerReceiver(mAudioManagerEventInterceptor, fi);
				}
				
				fi = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
				AudioEngineAC._context.registerReceiver(mAudioManagerEventInterceptor, fi);
				fi = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
				AudioEngineAC._context.registerReceiver(mAudioManagerEventInterceptor, fi);
				if (mAudioManagerEventCurrentValue == null) {
					val = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
				} else {
					val = mAudioManagerEventCurrentValue.getIntExtra(
							AudioManager.EXTRA_SCO_AUDIO_STATE,
							AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
				}
				if (val == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
					AudioEngineAC
							.nDebugPrint(new String(
									"initAudioSessionAndInterruptionOS:: current state = AudioManager.SCO_AUDIO_STATE_CONNECTED"));
				} else if (val == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
					AudioEngineAC
							.nDebugPrint(new String(
									"initAudioSessionAndInterruptionOS:: current state = AudioManager.SCO_AUDIO_STATE_CONNECTING"));
				} else if (val == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
					AudioEngineAC
							.nDebugPrint(new String(
									"initAudioSessionAndInterruptionOS:: current state = AudioManager.SCO_AUDIO_STATE_DISCONNECTED"));
				} else {
					AudioEngineAC
							.nDebugPrint(new String(
									"initAudioSessionAndInterruptionOS:: AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED current state unknown"));
				}
			}
			// Reports the current call state right away (0 when ringing or off-hook, 1 when idle),
			// so the native side starts from a known state without waiting for the next phone
			// broadcast.
			if (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING
					|| mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
				interruptionState = InterruptionState.INTERRUPTED;
				InterruptionListenerOS(0);
			} else if (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
				interruptionState = InterruptionState.NOT_INTERRUPTED;
				InterruptionListenerOS(1);
			}
			AudioEngineAC
					.nDebugPrint(new String("initAudioSessionAndInterruptionOS:: END"));
			return 0;
		}
	}

	/**
	 * Unregisters under the same version and Bluetooth conditions used for registration. A single
	 * unregisterReceiver removes every filter a receiver was registered with. Unregistering a
	 * receiver that is not registered throws, so this must follow
	 * initAudioSessionAndInterruptionOS exactly once.
	 */
	public synchronized static int deInitAudioSessionAndInterruptionOS() {
		AudioEngineAC
				.nDebugPrint(new String("deinitAudioSessionAndInterruptionOS:: start"));
		if (mTelephonyEventInterceptor != null) {
			AudioEngineAC._context.unregisterReceiver(mTelephonyEventInterceptor);
		}
		if (mBluetoothDeviceEventInterceptor != null
                && version >= 16 && supportBT == true) {
			AudioEngineAC._context.unregisterReceiver(mBluetoothDeviceEventInterceptor);
		}
		if (mBluetoothAdapterEventInterceptor != null
                && version >= 16 && supportBT == true) {
			AudioEngineAC._context
					.unregisterReceiver(mBluetoothAdapterEventInterceptor);
		}
		if (mBluetoothHeadsetEventInterceptor != null
                && version >= 16 && supportBT == true) {
			AudioEngineAC._context.unregisterReceiver(mBluetoothHeadsetEventInterceptor);
		}
		if (mAudioManagerEventInterceptor != null
                && version >= 16 && supportBT == true) {
			AudioEngineAC._context.unregisterReceiver(mAudioManagerEventInterceptor);
		}
		if (mBluetoothA2dpEventInterceptor != null
                && version >= 16 && supportBT == true) {
			AudioEngineAC._context.unregisterReceiver(mBluetoothA2dpEventInterceptor);
		}
		return 0;
	}

	/**
	 * Returns "none" before any headset was reported, and null after a headset disconnect until
	 * the next one becomes available.
	 */
	static String updateBluetoothNameOS() {
		return BluetoothName;
	}

	/**
	 * Implemented in native code. It receives 0 when a call interrupts audio and 1 when audio may
	 * resume.
	 */
	public static native void InterruptionListenerOS(int param);

	/**
	 * Receives the route code that mAudioRoute now holds: 0 receiver, 1 speaker, 2 Bluetooth, the
	 * same codes getAudioRouteOS returns.
	 */
	public static native void AudioRouteChangeOS(int nRouteType);

	/**
	 * Receives 1 when a headset becomes usable and 0 when Bluetooth is unavailable or lost.
	 */
	public static native void BluetoothListenerOS(int nFlag);

	/**
	 * Receives 1 when the app comes to the foreground and 0 when it goes to the background, via
	 * the listener set in audioInitOS.
	 */
	public static native void uiModeDetectOS(int nDetectNotify);
}
