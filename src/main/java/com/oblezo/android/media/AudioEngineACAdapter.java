/*
 * Wraps the static native audio engine API in static methods that turn app settings into engine
 * calls, and turns non-zero engine codes into AudioEngineACException through
 * checkIxlaTorReturnCode. Static state (tos, SILK payload types, SILK and OPUS params, DTMF
 * payload types) is set by setters and read when a channel's codecs or addresses are configured,
 * so setters must run before startChannel to affect that channel. The channel lifecycle is init,
 * then createChannel, which registers the channel with AudioChannelManager, then initCodec for
 * receive codecs. After that, startChannel takes a free channel, routes it through
 * CustomSocketManager, configures it and starts it, and stopChannel, terminateChannel and
 * terminateEngine undo these steps. Many calls are serialized on one static lock, while several
 * others return raw engine codes instead of throwing.
 */
package com.oblezo.android.media;

import android.content.Context;

import com.ixlator.android.media.AudioEngineAC;
import com.ixlator.android.media.ConferenceParamsAC;
import com.ixlator.android.media.ECParamsAC;
import com.ixlator.android.media.VADParamsAC;
import com.ixlator.android.media.auxiliary.AcmveApi;
import com.ixlator.android.media.auxiliary.AddressAC;
import com.ixlator.android.media.auxiliary.AudioRouteChangeWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.AudioRoutesWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.CodecAC;
import com.ixlator.android.media.auxiliary.EnumsAC;
import com.ixlator.android.media.auxiliary.LogLevelParamsAC;
import com.ixlator.android.media.auxiliary.NSParamsAC;
import com.ixlator.android.media.auxiliary.NetworkStatisticsAC;
import com.ixlator.android.media.auxiliary.OPUSParamsAC;
import com.ixlator.android.media.auxiliary.QoSReportWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.SILKParamsAC;
import com.ixlator.android.media.auxiliary.SRTPParamsAC;
import com.oblezo.android.media.customsocket.CustomSocketInfo;
import com.oblezo.android.media.customsocket.CustomSocketManager;
import com.oblezo.android.media.sdk.SDKManager;
import com.oblezo.mvutil.Log;

/**
 * Every field and method is static, so one engine configuration is shared by the whole process.
 */
class AudioEngineACAdapter {
	
	private static final String TAG = "MV2AC";

	/**
	 * DSCP/TOS value stamped on both addresses when a channel starts; it is 0 by default and after
	 * setTOS(false, ...). It is cast to byte at use, so values above 127 wrap negative, e.g. 184
	 * becomes -72.
	 */
	private static int tos;

	/**
	 * Payload type that marks SILK as narrowband; any other SILK payload type is treated as
	 * wideband, so with the default -1 every real SILK payload type maps to SILK_WB.
	 */
	private static int silkNBPayloadType = -1;
	private static int silkWBPayloadType = -1;

	/**
	 * Codec settings applied to each channel whose send codec is SILK or OPUS at start time;
	 * replacing them affects only channels started afterward.
	 */
	private static SILKParamsAC silkParams = new SILKParamsAC();
	private static OPUSParamsAC opusParams = new OPUSParamsAC();
	/**
	 * Single monitor guarding most engine calls; Java monitors are reentrant, so the four-argument
	 * sendTone and changeVolume can call other locked methods while holding it.
	 */
	private static Object lock = new Object();
	/** The RFC 2833 payload type each channel was started with, for DTMF sent out of band later. */
	private static final java.util.Map<Integer, Integer> dtmfPayloadTypes = new java.util.HashMap<Integer, Integer>();

	/**
	 * This routine checks if the returnCode variable that received from one of the AcmveApi calls is different from zero 
	 * which indicates on error caused by the AcmveApi call.
	 * It logs the return code from AcmveApi call and throws the AudioEngineACException exception with given error code.
	 * @param returnCode - AudioEngineAC's returned code. Can be one of two: 0 for success of AcmveApi call or non-zero value if there was an error in AcmveApi call.
	 * @throws AudioEngineACException - exception carrying the non-zero return code
	 */
	private static void checkIxlaTorReturnCode(int returnCode) throws AudioEngineACException {
		// Zero is the only success code; the engine's code is kept in the exception so callers can
		// get its text through getErrorDescription.
		if (returnCode != 0) {
			Log.e(TAG, "Got error code " + returnCode + " from call to AC Audio Engine");
			throw new AudioEngineACException(returnCode);
		}
	}
	
	/**
	 * Initializes the Audio Engine.
	 * @param context
	 * @throws AudioEngineACException
	 */
	public static void init(Context context) throws AudioEngineACException {
		synchronized (lock) {
			boolean sdkBuild = false;
			if (sdkBuild) {
				SDKManager.sendInstallEvent(context);
			}

			// Channel bookkeeping is cleared before the engine starts, so channel ids recorded
			// before this call are dropped.
			AudioChannelManager.reset();
			// Initialize the audio engine
			int retCode = AcmveApi.init(context);
			// Each step below throws on a non-zero code, which leaves the remaining settings
			// unapplied.
			checkIxlaTorReturnCode(retCode);

			// changing audio mode to VE_AUDIO_MASTER
			retCode = AcmveApi.setAudioManagementMode(EnumsAC.audioManagementMode.VE_AUDIO_MASTER);
			checkIxlaTorReturnCode(retCode);

			// gain control
			AudioEngineAC.setGainControl(0);
			checkIxlaTorReturnCode(retCode);

			// adding analog ui
			retCode = AcmveApi.setAnalogVolumeUIFlag(true);
			checkIxlaTorReturnCode(retCode);

			// Setting NS Level
			NSParamsAC p = new NSParamsAC();
			// Transmit noise suppression is enabled at level 2 from the start; setNSStatus can
			// change this later.
			p.NsLevel = 2;
			retCode = AcmveApi.SetTxNS(true, p);
			checkIxlaTorReturnCode(retCode);

		}
	}

	/**
	 * Set the corrosponding log level
	 * @param loglevel
	 */
	public static void setLogLevel(int loglevel) {
		LogLevelParamsAC params = new LogLevelParamsAC();
		// Maps platform log priorities to engine levels and passes the enum ordinal, not the
		// priority; any other value, e.g. 0, falls back to debug.
		switch (loglevel) {
		case android.util.Log.ASSERT:
			params.logLevel = EnumsAC.LogLevel.AC_LOG_LEVEL_ASSERT.ordinal();
			break;
		case Log.DEBUG:
			params.logLevel = EnumsAC.LogLevel.AC_LOG_LEVEL_DEBUG.ordinal();
			break;
		case Log.ERROR:
			params.logLevel = EnumsAC.LogLevel.AC_LOG_LEVEL_ERROR.ordinal();
			break;
		case Log.INFO:
			params.logLevel = EnumsAC.LogLevel.AC_LOG_LEVEL_INFO.ordinal();
			break;
		case Log.VERBOSE:
			params.logLevel = EnumsAC.LogLevel.AC_LOG_LEVEL_VERBOSE.ordinal();
			break;
		case Log.WARN:
			params.logLevel = EnumsAC.LogLevel.AC_LOG_LEVEL_WARN.ordinal();
			break;
		default:
			params.logLevel = EnumsAC.LogLevel.AC_LOG_LEVEL_DEBUG.ordinal();
			break;
		}
		// The engine's result is ignored, so this never throws.
		AcmveApi.setLogLevel(params);
	}

	public static void setSilkNBPayloadType(int payloadType) {
		silkNBPayloadType = payloadType;
	}
	
	public static void setSilkWBPayloadType(int payloadType) {
		silkWBPayloadType = payloadType;
	}
	
	/**
	 * Creates an engine channel and registers it with AudioChannelManager, from which startChannel
	 * later takes a free one; tone feedback is turned off on it. Unlike most methods here, it does
	 * not take the lock.
	 */
	public static int createChannel() throws AudioEngineACException {
		// The engine writes the new channel id into newCh[0]; -1 stays if it writes
		// nothing.
		int[] newCh = {-1};
		int retCode = AcmveApi.createAudioChannel(newCh);
		checkIxlaTorReturnCode(retCode);
		
		int channel = newCh[0];
		AudioChannelManager.addAudioChannel(channel);
		AcmveApi.setToneFeedback(channel, false);
		
		return channel;
	}
	
	public static void initCodec(int channel, String mime, int payloadType) {
		Log.d(TAG, "Adding codec to AC: " + mime + " , " + payloadType);
		CodecAC recCodec = new CodecAC();
		// A SILK receive codec is split by payload type: a type equal to the narrowband type gives
		// SILK_NB and any other gives SILK_WB. For example, with the NB type set to 103, pt 103
		// maps to SILK_NB and 104 to SILK_WB. Other MIME strings, and null, pass through
		// unchanged.
		if (mime != null && mime.equals("SILK")) {
			if (payloadType == silkNBPayloadType)
				mime = "SILK_NB";
			else
				mime = "SILK_WB";
		}
		recCodec.setCodecMIME(mime);
		recCodec.setCodecPt(payloadType);
		// The engine result is not checked, so a rejected codec raises nothing.
		AcmveApi.setRecvAudioCodecList(channel, recCodec);
	}
	
	public static void terminateChannel(int channel) throws AudioEngineACException {
		synchronized (lock) {
			// If the engine refuses the destroy, the exception skips removeChannel and the manager
			// still lists the channel.
			int retCode = AcmveApi.destroyAudioChannel(channel);
			checkIxlaTorReturnCode(retCode);
			
			AudioChannelManager.removeChannel(channel);
		}
	}

	public static void terminateEngine() throws AudioEngineACException {
		synchronized (lock) {
			int retCode = AcmveApi.terminate();
			checkIxlaTorReturnCode(retCode);
		}
	}

	/**
	 * Convenience form that uses the engine's own sockets and keeps incoming RTP in use.
	 */
	public static int startChannel(String remoteHost, int remotePort, int localPort, int sendCodec, short sendPt, boolean useOutDtmf2833, int outDtmfPt, short ptime, boolean vadcng) throws AudioEngineACException {
		boolean useCustomSockets = false;
		boolean useIncomingRtp = true;
		return startChannel(remoteHost, remotePort, localPort, sendCodec, sendPt, useOutDtmf2833, outDtmfPt, ptime, vadcng, useCustomSockets, useIncomingRtp);
	}
	
	/**
	 * Configuration runs in this order: pick a free channel, hand its ports to
	 * CustomSocketManager, set the send codec, set the addresses, set the DTMF mode and VAD, then
	 * start. A failure at any step throws with the channel not marked started.
	 */
	public static int startChannel(String remoteHost, int remotePort, int localPort, int sendCodec, short sendPt, boolean useOutDtmf2833, int outDtmfPt, short ptime, boolean vadcng, boolean useCustomSockets, boolean useIncomingRtp) throws AudioEngineACException {
		synchronized (lock) {
			
			// -1 means no free channel, and it is reported as error code -1.
			int channel = AudioChannelManager.getFreeChannel();
			if (channel == -1) {
				Log.e(TAG, "There are no free audiochannels available");
				throw new AudioEngineACException(-1);
			}
			
			// Are we using our custom sockets?
			CustomSocketInfo info = CustomSocketManager.startChannel(channel, remoteHost, remotePort, localPort, useCustomSockets, useIncomingRtp);
			Log.d(TAG, "Starting channel " + channel);
			
			// Configure the send codec
			setSendCodecConfiguration(channel, sendCodec, sendPt, ptime);
			
			// If we are using our custom sockets we change ports so that the
			// audioengine will talk to the port that the customsocketmanager uses
			if (info != null) {
				// A non-null info means custom sockets relay the media, so the engine is pointed
				// at the relay's receive and send ports on loopback instead of at the real peer.
				localPort = info.engineReceivePort;
				remotePort = info.engineSendPort;
				remoteHost = "127.0.0.1";
			}

			// Set the local and remote address
			AddressAC localAddress = new AddressAC();
			localAddress.setRTPPort(localPort);
			// RTCP uses the port just above RTP on both ends, e.g. RTP 5004 gives RTCP 5005.
			localAddress.setRTCPPort(localPort + 1);
			localAddress.setTos((byte) tos);
			int retCode = AcmveApi.setLocalAddress(channel, localAddress);
			checkIxlaTorReturnCode(retCode);
			
			AddressAC remoteAddress = new AddressAC();
			remoteAddress.setIPHost(remoteHost);
			remoteAddress.setRTPPort(remotePort);
			remoteAddress.setRTCPPort(remotePort + 1);
			remoteAddress.setTos((byte) tos);
			retCode = AcmveApi.setRemoteAddress(channel, remoteAddress);
			checkIxlaTorReturnCode(retCode);

			// Configure dtmf
			EnumsAC.DtmfMode dtmfMode;
			// Out-of-band means RFC 2833 events sent with outDtmfPt; in-band mixes the tones into
			// the audio.
			if (useOutDtmf2833)
				dtmfMode = EnumsAC.DtmfMode.OUTOFBAND;
			else
				dtmfMode = EnumsAC.DtmfMode.INBAND;

			Log.d(TAG, "setToneSendMode, Dtmf mode: " + dtmfMode);
			retCode = AcmveApi.setToneSendMode(channel, dtmfMode, outDtmfPt);
			checkIxlaTorReturnCode(retCode);
			// Stored so the four-argument sendTone can switch modes later with the same payload
			// type.
			dtmfPayloadTypes.put(channel, outDtmfPt);
			
			// configure VAD
			retCode = AcmveApi.setVad(channel, vadcng, new VADParamsAC());
			checkIxlaTorReturnCode(retCode);
			
			retCode = AcmveApi.startAudioChannel(channel);
			checkIxlaTorReturnCode(retCode);
			
			// The manager marks the channel started only after the engine has started it.
			AudioChannelManager.startChannel(channel);
			
			// Activate QoS monitoring
			AcmveApi.setQoSStatus(channel, true);
			
			return channel;
		}
	}
	
	/**
	 * Picks the engine MIME from the codec id, applies SILK or OPUS params, and sets the send
	 * codec. A null MIME, or null SILK/OPUS params, logs and returns without setting any send
	 * codec and without throwing, so startChannel carries on.
	 */
	private static void setSendCodecConfiguration(int channel, int sendCodec, short sendPt, short ptime) throws AudioEngineACException {
		
		String mime = AudioEngine.getMime(sendCodec);
		CodecAC encoder = new CodecAC();
		if (mime == null) {
			Log.e(TAG, "mime for codec pt " + sendPt + " is not set!!!");
		} else {
			if (mime.equals("SILK")) {
				if (silkParams == null) {
					Log.e(TAG, "Silk codec configuration not set!!!");
					return;
				}
				// Both branches apply the same SILK params; only the MIME name differs.
				if (sendPt == silkNBPayloadType) {
					mime = "SILK_NB";
					int retCode = AcmveApi.SetSILKConfig(channel, silkParams);
					checkIxlaTorReturnCode(retCode);
				} else {
					mime = "SILK_WB";
					int retCode = AcmveApi.SetSILKConfig(channel, silkParams);
					checkIxlaTorReturnCode(retCode);
				}
			} else if (mime.equals("ILBC")) {
				// A ptime of 20 selects iLBC20, and any other value, e.g. 30 or 40, selects
				// iLBC30.
				if (ptime == 20) {
					mime = "iLBC20";
				} else {
					// Any other ptime uses the 30ms iLBC mode
					mime = "iLBC30";
				}
			} else if (mime.equals("OPUS")) {
				if (opusParams == null) {
					Log.e(TAG, "OPUS codec configuration not set!!!");
					return;
				}

				// OPUS ptime is forced to one of 10, 20, 40 or 60 and then into the configured
				// min..max range, falling back to 20 each time. For example, 30 becomes 20, and 60
				// with maxPtime 40 becomes 20.
				if (ptime != 10 && ptime != 20 && ptime != 40 && ptime != 60) {
					ptime = 20;
				}

				if (ptime < opusParams.minPtime || ptime > opusParams.maxPtime) {
					ptime = 20;
				}

				int retCode = AcmveApi.SetOPUSConfig(channel, opusParams);
				checkIxlaTorReturnCode(retCode);
			}

			// Codecs other than SILK, iLBC and OPUS use the MIME from getMime as is, with ptime
			// unchanged.
			encoder.setCodecMIME(mime);
			encoder.setCodecPt(sendPt);
			encoder.setPtime(ptime);
			int retCode = AcmveApi.setSendAudioCodec(channel, encoder);
			checkIxlaTorReturnCode(retCode);
		}
	}
	
	public static void setUseIncomingRTP(int channel, boolean use) {
		CustomSocketManager.setUseIncomingRTP(channel, use);
	}

	public static void stopChannel(int channel) throws AudioEngineACException {
		synchronized (lock) {
			// A failed engine stop throws before the manager and custom sockets are stopped, so
			// both still treat the channel as started.
			int retCode = AcmveApi.stopAudioChannel(channel);
			checkIxlaTorReturnCode(retCode);
			
			AudioChannelManager.stopChannel(channel);
			CustomSocketManager.stopChannel(channel);
		}
	}

	public static void sendTone(int channel, int toneId, int timeMs) throws AudioEngineACException {
		synchronized (lock) {
			int retCode = AcmveApi.sendTone(channel, toneId, timeMs);
			checkIxlaTorReturnCode(retCode);
		}
	}

	/** Sends the tone in band or as RFC 2833 events (with the payload type the channel was started with). */
	public static void sendTone(int channel, int toneId, int timeMs, boolean outOfBand) throws AudioEngineACException {
		synchronized (lock) {
			Integer pt = dtmfPayloadTypes.get(channel);
			// Channels not started through startChannel have no stored type and use 101. The
			// chosen mode stays set afterward, so later three-argument sends use it too.
			int retCode = AcmveApi.setToneSendMode(channel, outOfBand ? EnumsAC.DtmfMode.OUTOFBAND : EnumsAC.DtmfMode.INBAND, pt == null ? 101 : pt);
			checkIxlaTorReturnCode(retCode);
			sendTone(channel, toneId, timeMs);
		}
	}

	public static void playTone(int toneId, int timeMs) throws AudioEngineACException {
		synchronized (lock) {
			int retCode = AcmveApi.playTone(toneId, timeMs);
			checkIxlaTorReturnCode(retCode);
		}
	}

	public static void playFile(String path, EnumsAC.FileType fileType, EnumsAC.MixOption mixOption, int playOption) throws AudioEngineACException {
		synchronized (lock) {
			int retCode = AcmveApi.playFile(path, fileType, mixOption, playOption);
			checkIxlaTorReturnCode(retCode);
		}
	}

	public static void stopPlayFile() throws AudioEngineACException {
		synchronized (lock) {
			int retCode = AcmveApi.stopPlayFile();
			checkIxlaTorReturnCode(retCode);
		}
	}

	public static void muteAudioChannel(int channel, boolean muteState) throws AudioEngineACException {
		synchronized (lock) {
			int retCode = AcmveApi.muteAudio(channel, muteState);
			checkIxlaTorReturnCode(retCode);
		}
	}

	/**
	 * MIC sets the transmit volume; every other scope sets the receive volume.
	 */
	public static void setDigitalGain(AudioEngine.Scope scope, int gain) throws AudioEngineACException { 
		synchronized (lock) {
			int retCode;
			if (scope == AudioEngine.Scope.MIC) {
				retCode = AcmveApi.setVolumeTX(gain);
			} else {
				retCode = AcmveApi.setVolumeRX(gain);
			}
			checkIxlaTorReturnCode(retCode);
		}
	}
	
	public static void setAnalogGain(int gain) throws AudioEngineACException {
		synchronized (lock) {
			int retCode = AcmveApi.SetAnalogVolumeRX(gain);
			checkIxlaTorReturnCode(retCode);
		}
	}
	
	//if dir==1 then sets volume to 1 point more, 0 less
	//And protects against going out of allowed range
	public static void changeVolume(int direction) throws AudioEngineACException {
		// The call is skipped at the limit, e.g. a current volume of 0 with direction 0 returns
		// without change. Any direction other than 0 or 1 skips the bounds check and goes to the
		// engine as is.
		synchronized (lock) {
			// getAnalogGain takes the same lock again, which a reentrant monitor allows.
			int currentVolume = getAnalogGain();
			//down
			if (direction == 0)
			{
				int minVolume = getMinVolume();
				
				if (currentVolume <= minVolume)
				{
					return;	
				}
			}
			//up
			else if (direction == 1)
			{
				int maxVolume = getMaxVolume();
				
				if (currentVolume >= maxVolume)
				{
					return;
				}
			}
			
			//changing the volume
			int retCode = AcmveApi.SetRelativeVolumeRX(direction);
			checkIxlaTorReturnCode(retCode);
		}
	}
	
	public static int getAnalogGain() throws AudioEngineACException {
		// Filled in by the engine through the array argument.
		int[] gain = {0};
		
		synchronized (lock) {
			// On failure the exception is thrown, so the 0 placeholder is never returned as a
			// volume.
			int retCode = AcmveApi.GetAnalogVolumeRX(gain);
			checkIxlaTorReturnCode(retCode);
		}
		
		return gain[0];
	}

	public static void setVADStatus(int channel, boolean enable, int vadmode, boolean disableDTX) throws AudioEngineACException {
		synchronized (lock) {
			// Passes a fresh default VADParamsAC, as startChannel does.
			VADParamsAC vadParamsAC = new VADParamsAC();
			int retCode = AcmveApi.setVad(channel, enable, vadParamsAC);
			checkIxlaTorReturnCode(retCode);
		}
	}

	/**
	 * Takes effect only for channels started afterward, because tos is read only in startChannel.
	 */
	public static void setTOS(boolean enable, int dscp) {
		if (enable) {
			tos = dscp;
		} else {
			tos = 0;
		}
	}

	public static void setNSStatus(boolean enable, int nsmode) throws AudioEngineACException {
		synchronized (lock) {
			NSParamsAC nsParamsAC = new NSParamsAC();
			nsParamsAC.NsLevel = nsmode;
			int retCode = AcmveApi.SetTxNS(enable, nsParamsAC);
			checkIxlaTorReturnCode(retCode);
		}
	}

	public static void setAGCStatus(boolean enable, int agcmode, AudioEngine.Scope scope) throws AudioEngineACException {
		synchronized (lock) {
			// Starting at 0 means scopes other than MIC make no engine call and return normally.
			int retCode = 0;
			if (scope == AudioEngine.Scope.MIC) {
				retCode = AcmveApi.setTxAGC(enable, null);
			}
			checkIxlaTorReturnCode(retCode);
		}
	}

	public static void setECStatus(boolean enable) {
		synchronized (lock) {
			ECParamsAC ecParamsAC = new ECParamsAC();
			// The engine result is ignored, so this never throws.
			AcmveApi.setEC(enable, ecParamsAC);
		}
	}

	public static void setHold(int channel, boolean hold) throws AudioEngineACException {
		synchronized (lock) {
			int retCode;
			// Hold puts the channel in HOLD_INACTIVE, and resuming restores HOLD_SND_AND_RCV.
			if (hold) {
				retCode = AcmveApi.holdAudioChannel(channel, EnumsAC.HoldMode.HOLD_INACTIVE);
			} else {
				retCode = AcmveApi.holdAudioChannel(channel, EnumsAC.HoldMode.HOLD_SND_AND_RCV);
			}
			checkIxlaTorReturnCode(retCode);
		}
	}

	public static boolean isHold(int channel) throws AudioEngineACException {
		boolean result = false;
		synchronized (lock) {
			int[] hold = {0};
			int retCode = AcmveApi.getHoldAudioChannelMode(channel, hold);
			checkIxlaTorReturnCode(retCode);
			// Returns false when the engine reports HOLD_SND_AND_RCV, which is the mode
			// setHold(false) applies.
			if (hold[0] != EnumsAC.HoldMode.HOLD_SND_AND_RCV.getValue()) {
				// Any mode other than send-and-receive counts as held, so HOLD_INACTIVE from
				// setHold(true) reads as true.
				result = true;
			}
		}
		return result;
	}

	public static void setLoudspeaker(boolean enable) throws AudioEngineACException {
		synchronized (lock) {
			int retCode = AcmveApi.setLoudspeaker(enable);
			checkIxlaTorReturnCode(retCode);
		}
	}

	public static int getMaxVolume() throws AudioEngineACException {
		// Queried from the engine on each call without the lock; -1 stays if the engine writes
		// nothing on success.
		int[] gain = {-1};
		int retCode = AcmveApi.GetMaxAnalogVolumeRX(gain);
		checkIxlaTorReturnCode(retCode);
		return gain[0];
	}
	
	public static int getMinVolume() throws AudioEngineACException {
		// Fixed lower bound that changeVolume checks against.
		return 0;
	}

	public static boolean isLoudspeaker() throws AudioEngineACException {
		synchronized (lock) {
			boolean[] enable = {false};
			int retCode = AcmveApi.getLoudspeakerMode(enable);
			checkIxlaTorReturnCode(retCode);
			return enable[0];
		}
	}

	public static int getDigitalGain(short channel, AudioEngine.Scope scope) throws AudioEngineACException {
		int[] gain = {0};
		synchronized (lock) {
			int retCode;
			// MIC reads the transmit volume and any other scope the receive volume, through the
			// array out-parameter.
			if (scope == AudioEngine.Scope.MIC) {
				retCode = AcmveApi.getVolumeTX(gain);
			} else {
				retCode = AcmveApi.getVolumeRX(gain);
			}
			checkIxlaTorReturnCode(retCode);
		}
		return gain[0];
	}

	public static int getNetworkStatistics(int channel, NetworkStatisticsAC netParams) {
		synchronized (lock) {
			// Returns the engine code unchecked, leaving callers to test for non-zero.
			return AcmveApi.getNetworkStatistics(channel, netParams);
		}
	}

	public static int registerQoSReportCallback(QoSReportWrapperCallbackAC callback) {
		synchronized (lock) {
			return AcmveApi.RegisterQoSReportWrapperCallback(callback);
		}
	}

	public static int removeQoSReportCallback() {
		synchronized (lock) {
			return AcmveApi.RemoveQoSReportWrapperCrallback();
		}
	}

	public static int getQosStatus(int channel, Integer qosStatus) {
		synchronized (lock) {
			return AcmveApi.getQoSStatus(channel, qosStatus);
		}
	}
	
	public static int enableRTCP(int channel, int interval) {
		synchronized (lock) {
			return AcmveApi.enableRTCP(channel, interval);
		}
	}
	
	public static void addToConference(int channel) {
		// Uses default conference parameters; the engine result is ignored.
		ConferenceParamsAC cp = new ConferenceParamsAC();
		AcmveApi.setConference(channel, true, cp);
	}

	public static void removeFromConference(int channel) {
		ConferenceParamsAC cp = new ConferenceParamsAC();
		AcmveApi.setConference(channel, false, cp);
	}
	
	public static int setRemoteSRTP(int channel, SRTPParamsAC sRTPParams) {
		// The SRTP and audio-route calls here return the raw engine code and only log it, without
		// the lock and without exceptions.
		int ret = AcmveApi.SetRxSRTP(channel, sRTPParams);
		Log.d("BBB", "SetRxSRTP result = " + ret);
		return ret;
	}
	
	public static int setLocalSRTP(int channel, SRTPParamsAC sRTPParams) {
		int ret = AcmveApi.SetTxSRTP(channel, sRTPParams);
		Log.d("BBB", "SetTxSRTP result = " + ret);
		return ret;
	}
	
	public static int stopLocalSRTP(int channel) {
		int ret = AcmveApi.StopTxSRTP(channel);
		Log.d("BBB", "StopTxSRTP result = " + ret);
		return ret;
	}
	
	public static int stopRemoteSRTP(int channel) {
		int ret = AcmveApi.StopRxSRTP(channel);
		Log.d("BBB", "StopRxSRTP result = " + ret);
		return ret;
	}

	public static int registerAudioRoutesCallback(AudioRoutesWrapperCallbackAC callback) {
		int ret = AcmveApi.registerAudioRoutesWrapperCallback(callback);
		Log.d("BBB", "registerAudioRoutesCallback result = " + ret);
		return ret;
	}
	

	public static int unregisterAudioRoutesCallback() {
		int ret = AcmveApi.removeAudioRoutesWrapperCallback();
		Log.d("BBB", "unregisterAudioRoutesCallback result = " + ret);
		return ret;
	}
	
	
	public static int registerAudioRouteChangeWrapperCallback(AudioRouteChangeWrapperCallbackAC callback) {
		int ret = AcmveApi.registerAudioRouteChangeWrapperCallback(callback);
		Log.d("BBB", "registerAudioRouteChangeWrapperCallback result = " + ret);
		return ret;
	}
	
	public static int unregisterAudioRouteChangeWrapperCallback() {
		int ret = AcmveApi.removeAudioRouteChangeWrapperCallback();
		Log.d("BBB", "unregisterAudioRouteChangeWrapperCallback result = " + ret);
		return ret;
	}
	
	public static int getCurrentAudioRoute() {
		// Returns the route the engine wrote, or -1 if it wrote none; the call's own result is
		// only logged.
		int[] route = {-1};
		int ret = AcmveApi.getAudioRoute(route);
		Log.d("BBB", "getCurrentAudioRoute result = " + ret + " , route = " + route[0]);
		return route[0];
	}
	
	
	public static int setAudioRoute(int route) {
		
		EnumsAC.audioRouteState state = EnumsAC.audioRouteState.AUDIO_ROUTE_RECEIVER;
		// 0, 1 and 2 map to receiver, speaker and Bluetooth; any other value, e.g. 3, keeps the
		// receiver default.
		switch (route) {
		case 0:
			state = EnumsAC.audioRouteState.AUDIO_ROUTE_RECEIVER;
			break;
			
		case 1:
			state = EnumsAC.audioRouteState.AUDIO_ROUTE_SPEAKER;
			break;
			
		case 2:
			state = EnumsAC.audioRouteState.AUDIO_ROUTE_BT;
			break;
			
	}
		
		int ret = AcmveApi.setAudioRoute(state);
		Log.d("BBB", "setAudioRoute result = " + ret + " , route = " + route);
		return ret;
	}

	public static SILKParamsAC getSilkParams() {
		return silkParams;
	}

	public static void setSilkParams(SILKParamsAC silkParams) {
		// Takes effect for channels started later; null makes SILK starts log and skip the send
		// codec.
		AudioEngineACAdapter.silkParams = silkParams;
	}

	public static OPUSParamsAC getOpusParams(int channel) throws AudioEngineACException {
		// Reads the channel's current OPUS config from the engine, not the stored opusParams that
		// setOpusParams changes.
		OPUSParamsAC opusParamsAC = new OPUSParamsAC();
		int ret = AcmveApi.GetOPUSConfig(channel, opusParamsAC);
		checkIxlaTorReturnCode(ret);
		return opusParamsAC;
	}

	public static void setOpusParams(OPUSParamsAC opusParams) {
		AudioEngineACAdapter.opusParams = opusParams;
	}

	public static int setCodecControl(int channel, boolean enable) {
        // enable picks automatic codec control and otherwise manual; the engine code is returned
        // unchecked.
        EnumsAC.CodecControl control = EnumsAC.CodecControl.CODEC_CONTROL_MANUAL;
        if (enable) {
            control = EnumsAC.CodecControl.CODEC_CONTROL_AUTO;
        }
        return AcmveApi.setCodecControl(channel, control);
    }
}
