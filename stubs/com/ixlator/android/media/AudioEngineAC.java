// Stand-in for the native ACMVE voice engine (JNI library AudioEngineAC, not available here).
// A device stand-in: it keeps the engine's state (initialised, settings, volumes, route, callbacks) and each
// channel's state (codecs, local/remote addresses, started, hold, mute, conference, SRTP, DTMF mode, VAD, QoS)
// and answers every call from that state. It moves no audio. Error codes: 0 ok, see ErrorCodeToString.
package com.ixlator.android.media;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;

import com.ixlator.android.media.auxiliary.AGCParamsAC;
import com.ixlator.android.media.auxiliary.AJBParamsAC;
import com.ixlator.android.media.auxiliary.AddressAC;
import com.ixlator.android.media.auxiliary.AudioInterruptionWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.AudioRouteChangeWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.AudioRoutesWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.BrokenConnectionParamsAC;
import com.ixlator.android.media.auxiliary.BrokenConnectionWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.CodecAC;
import com.ixlator.android.media.auxiliary.DebugRecordingParamsAC;
import com.ixlator.android.media.auxiliary.EnumsAC;
import com.ixlator.android.media.auxiliary.ExternalTransportWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.ICEWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.LogLevelParamsAC;
import com.ixlator.android.media.auxiliary.MLRParamsAC;
import com.ixlator.android.media.auxiliary.NSParamsAC;
import com.ixlator.android.media.auxiliary.NetworkStatisticsAC;
import com.ixlator.android.media.auxiliary.OPUSParamsAC;
import com.ixlator.android.media.auxiliary.QoEReportWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.QoSReportWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.RTAParamsAC;
import com.ixlator.android.media.auxiliary.RecordingParamsAC;
import com.ixlator.android.media.auxiliary.RtcpXrAlertWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.RtcpXrAlertsParamsAC;
import com.ixlator.android.media.auxiliary.RtcpXrReportWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.SILKParamsAC;
import com.ixlator.android.media.auxiliary.SRTPParamsAC;
import com.ixlator.android.media.auxiliary.SocketParamsAC;
import com.ixlator.android.media.auxiliary.TransportAddressAC;

public class AudioEngineAC {

	public static final int OK = 0;
	public static final int ERR_NOT_INITIALIZED = 1;
	public static final int ERR_INVALID_CHANNEL = 2;
	public static final int ERR_INVALID_ARGUMENT = 3;
	public static final int ERR_NOT_ACTIVE = 4;

	public static final int MAX_CHANNELS = 16;
	public static final int MAX_ANALOG_VOLUME = 10;
	public static final int MAX_DIGITAL_VOLUME = 255;

	public static Context _context;

	/** One engine channel and everything set on it. */
	static class Channel {
		final AddressAC local = new AddressAC();
		final AddressAC remote = new AddressAC();
		final Map<Integer, String> recvCodecs = new HashMap<Integer, String>();
		CodecAC sendCodec;
		boolean started, sending, mute, conference, toneFeedback = true, vad, qos, qoe, brokenConnection, rxAgc, rxNs, rtcpXr;
		int holdMode = EnumsAC.HoldMode.HOLD_SND_AND_RCV.getValue();
		int rtcpInterval, codecControl, silkRedundancy, dtmfPt = -1;
		EnumsAC.DtmfMode dtmfMode = EnumsAC.DtmfMode.OUTOFBAND;
		SRTPParamsAC txSrtp, rxSrtp;
		SILKParamsAC silk;
		OPUSParamsAC opus = new OPUSParamsAC();
		RTAParamsAC rta;
		AJBParamsAC ajb;
		MLRParamsAC mlr;
		AGCParamsAC rxAgcParams;
		ExternalTransportWrapperCallbackAC transport;
		String sendFile;
		int rxPackets, rxOctets, txPackets, txOctets;
		int lastTone = -1;
		final java.util.List<String> sentTones = new java.util.ArrayList<String>();
		final Map<Integer, TransportAddressAC> ice = new HashMap<Integer, TransportAddressAC>();
	}

	private static final Map<Integer, Channel> channels = new HashMap<Integer, Channel>();
	private static boolean initialized;
	private static int logLevel;
	private static int managementMode;
	private static int route = EnumsAC.audioRouteState.AUDIO_ROUTE_RECEIVER.getValue();
	private static boolean loudspeaker, bluetooth, analogVolumeUI, playAndRecord, ec, txAgc, txNs;
	private static int analogVolumeRX = MAX_ANALOG_VOLUME / 2, digitalVolumeTX = 128, digitalVolumeRX = 128, gainControl;
	private static int playingTone = -1;
	private static String playFile, recordCall, recordPlayout, recordMic;
	private static boolean playFilePaused;
	private static AGCParamsAC txAgcParams = new AGCParamsAC();
	private static NSParamsAC txNsParams;
	private static int nextIce;
	private static QoSReportWrapperCallbackAC qosCallback;
	private static QoEReportWrapperCallbackAC qoeCallback;
	private static AudioRoutesWrapperCallbackAC routesCallback;
	private static AudioRouteChangeWrapperCallbackAC routeChangeCallback;
	private static AudioInterruptionWrapperCallbackAC interruptionCallback;
	private static BrokenConnectionWrapperCallbackAC brokenConnectionCallback;
	private static ICEWrapperCallbackAC iceCallback;
	private static RtcpXrAlertWrapperCallbackAC xrAlertCallback;
	private static RtcpXrReportWrapperCallbackAC xrReportCallback;

	private static Channel ch(int channel) {
		return initialized ? channels.get(channel) : null;
	}

	private static int err(int channel) {
		return initialized ? ERR_INVALID_CHANNEL : ERR_NOT_INITIALIZED;
	}

	private static int global() {
		return initialized ? OK : ERR_NOT_INITIALIZED;
	}

	// ---------------------------------------------------------------- logging
	public static String ErrorCodeToString(int retCode) {
		switch (retCode) {
		case OK: return "OK";
		case ERR_NOT_INITIALIZED: return "engine not initialized";
		case ERR_INVALID_CHANNEL: return "invalid channel";
		case ERR_INVALID_ARGUMENT: return "invalid argument";
		case ERR_NOT_ACTIVE: return "not active";
		default: return "unknown error " + retCode;
		}
	}

	public static void nInfoPrint(String text) {
		android.util.Log.i("AudioEngineAC", text);
	}

	public static void nDebugPrint(String text) {
		if (logLevel >= EnumsAC.LogLevel.AC_LOG_LEVEL_DEBUG.ordinal())
			android.util.Log.d("AudioEngineAC", text);
	}

	public static synchronized int SetLogLevel(LogLevelParamsAC p) {
		logLevel = p.logLevel;
		return OK;
	}

	public static synchronized int GetLogLevel(LogLevelParamsAC p) {
		p.logLevel = logLevel;
		return OK;
	}

	// ---------------------------------------------------------------- init / channels
	public static synchronized int init(Context context) {
		_context = context;
		channels.clear();
		initialized = true;
		return OK;
	}

	public static synchronized int initExtended(Context context, int level) {
		logLevel = level;
		return init(context);
	}

	public static synchronized int terminate() {
		if (!initialized)
			return ERR_NOT_INITIALIZED;
		channels.clear();
		playAndRecord = false;
		playFile = null;
		initialized = false;
		return OK;
	}

	/** The new channel id is written into channel[0]. */
	public static synchronized int createAudioChannel(int[] channel) {
		if (!initialized)
			return ERR_NOT_INITIALIZED;
		for (int id = 0; id < MAX_CHANNELS; id++) {
			if (!channels.containsKey(id)) {
				channels.put(id, new Channel());
				channel[0] = id;
				return OK;
			}
		}
		return ERR_INVALID_ARGUMENT;
	}

	public static synchronized int destroyAudioChannel(int channel) {
		if (ch(channel) == null)
			return err(channel);
		channels.remove(channel);
		return OK;
	}

	private static void copy(AddressAC from, AddressAC to) {
		to.setIPHost(from.getIPHost());
		to.setRTPPort(from.getRTPPort());
		to.setRTCPPort(from.getRTCPPort());
		to.setTos(from.getTos());
	}

	public static synchronized int setLocalAddress(int channel, AddressAC a) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		if (a == null || a.getRTPPort() < 0 || a.getRTPPort() > 65535)
			return ERR_INVALID_ARGUMENT;
		copy(a, c.local);
		return OK;
	}

	public static synchronized int getLocalAddress(int channel, AddressAC a) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		copy(c.local, a);
		return OK;
	}

	public static synchronized int setRemoteAddress(int channel, AddressAC a) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		if (a == null || a.getIPHost() == null || a.getRTPPort() < 0 || a.getRTPPort() > 65535)
			return ERR_INVALID_ARGUMENT;
		copy(a, c.remote);
		return OK;
	}

	public static synchronized int getRemoteAddress(int channel, AddressAC a) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		copy(c.remote, a);
		return OK;
	}

	public static synchronized int enableRTCP(int channel, int interval) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		c.rtcpInterval = interval;
		return OK;
	}

	public static synchronized int getRTCPMode(int channel, Integer interval) {
		return ch(channel) == null ? err(channel) : OK;
	}

	public static synchronized int startAudioChannel(int channel) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		if (c.sendCodec == null || c.remote.getIPHost() == null)
			return ERR_NOT_ACTIVE;
		c.started = true;
		c.sending = true;
		return OK;
	}

	public static synchronized int stopAudioChannel(int channel) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		c.started = false;
		c.sending = false;
		c.conference = false;
		return OK;
	}

	public static synchronized int startSendAndReceive(int channel) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		c.sending = true;
		return OK;
	}

	public static synchronized int stopSendAndReceive(int channel) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		c.sending = false;
		return OK;
	}

	public static synchronized int startPlayAndRecord() {
		playAndRecord = initialized;
		return global();
	}

	public static synchronized int stopPlayAndRecord() {
		playAndRecord = false;
		return global();
	}

	// ---------------------------------------------------------------- hold / conference / mute
	public static synchronized int holdAudioChannel(int channel, EnumsAC.HoldMode mode) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		c.holdMode = mode.getValue();
		return OK;
	}

	/** The channel's hold mode is written into holdMode[0]. */
	public static synchronized int getHoldAudioChannelMode(int channel, int[] holdMode) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		holdMode[0] = c.holdMode;
		return OK;
	}

	public static synchronized int setConference(int channel, boolean enable, ConferenceParamsAC p) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		c.conference = enable;
		return OK;
	}

	/** The channel's conference state is written into enable[0]. */
	public static synchronized int getConference(int channel, boolean[] enable, ConferenceParamsAC p) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		enable[0] = c.conference;
		return OK;
	}

	public static synchronized int muteAudio(int channel, boolean muteState) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		c.mute = muteState;
		return OK;
	}

	/** The channel's mute state is written into muteState[0]. */
	public static synchronized int getMuteAudioState(int channel, boolean[] muteState) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		muteState[0] = c.mute;
		return OK;
	}

	// ---------------------------------------------------------------- codecs
	public static synchronized int setRecvAudioCodecList(int channel, CodecAC codec) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		if (codec == null || codec.getCodecMIME() == null)
			return ERR_INVALID_ARGUMENT;
		c.recvCodecs.put(codec.getCodecPt(), codec.getCodecMIME());
		return OK;
	}

	/** Fills the MIME of the receive codec registered for codec's payload type. */
	public static synchronized int getRecvAudioCodec(int channel, CodecAC codec) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		String mime = c.recvCodecs.get(codec.getCodecPt());
		if (mime == null)
			return ERR_INVALID_ARGUMENT;
		codec.setCodecMIME(mime);
		return OK;
	}

	public static synchronized int setSendAudioCodec(int channel, CodecAC codec) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		if (codec == null || codec.getCodecMIME() == null)
			return ERR_INVALID_ARGUMENT;
		c.sendCodec = new CodecAC();
		c.sendCodec.setCodecMIME(codec.getCodecMIME());
		c.sendCodec.setCodecPt(codec.getCodecPt());
		c.sendCodec.setPtime(codec.getPtime());
		return OK;
	}

	public static synchronized int getSendAudioCodec(int channel, CodecAC codec) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		if (c.sendCodec == null)
			return ERR_NOT_ACTIVE;
		codec.setCodecMIME(c.sendCodec.getCodecMIME());
		codec.setCodecPt(c.sendCodec.getCodecPt());
		codec.setPtime(c.sendCodec.getPtime());
		return OK;
	}

	public static synchronized int setCodecControl(int channel, EnumsAC.CodecControl control) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		c.codecControl = control.getValue();
		return OK;
	}

	public static synchronized int getCodecControl(int channel, Integer control) {
		return ch(channel) == null ? err(channel) : OK;
	}

	public static synchronized int SetRTAConfig(int channel, RTAParamsAC p) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		c.rta = p;
		return OK;
	}

	public static synchronized int GetRTAConfig(int channel, RTAParamsAC p) {
		return ch(channel) == null ? err(channel) : OK;
	}

	public static synchronized int SetSILKConfig(int channel, SILKParamsAC p) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		c.silk = p;
		return OK;
	}

	public static synchronized int GetSILKConfig(int channel, SILKParamsAC p) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		if (c.silk != null) {
			p.ForwardErrorCorrectionEnable = c.silk.ForwardErrorCorrectionEnable;
			p.MaxAverageBitrate = c.silk.MaxAverageBitrate;
			p.EncoderInternalSamplingRate = c.silk.EncoderInternalSamplingRate;
		}
		return OK;
	}

	public static synchronized int SetSILKRedundancyLevel(int channel, int level) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		c.silkRedundancy = level;
		return OK;
	}

	public static synchronized int GetSILKRedundancyLevel(int channel, int level) {
		return ch(channel) == null ? err(channel) : OK;
	}

	public static synchronized int SetOPUSConfig(int channel, OPUSParamsAC p) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		c.opus = p;
		return OK;
	}

	public static synchronized int GetOPUSConfig(int channel, OPUSParamsAC p) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		p.bitRate = c.opus.bitRate;
		p.maxBandWidth = c.opus.maxBandWidth;
		p.complexity = c.opus.complexity;
		p.cbr = c.opus.cbr;
		p.inbandFEC = c.opus.inbandFEC;
		p.application = c.opus.application;
		p.forcedChannels = c.opus.forcedChannels;
		p.maxPtime = c.opus.maxPtime;
		p.minPtime = c.opus.minPtime;
		return OK;
	}

	// ---------------------------------------------------------------- broken connection / external transport / ICE
	public static synchronized int setBrokenConnection(int channel, boolean enable, BrokenConnectionParamsAC p) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		c.brokenConnection = enable;
		return OK;
	}

	public static synchronized int getBrokenConnection(int channel, Boolean enable, BrokenConnectionParamsAC p) {
		return ch(channel) == null ? err(channel) : OK;
	}

	public static synchronized int registerBrokenConnectionWrapperCallback(BrokenConnectionWrapperCallbackAC cb) {
		brokenConnectionCallback = cb;
		return global();
	}

	public static synchronized int removeBrokenConnectionWrapperCallback() {
		brokenConnectionCallback = null;
		return global();
	}

	public static synchronized int ReceivedRTPPacket(int channel, byte[] data, int length) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		if (length < 12 || length > data.length)
			return ERR_INVALID_ARGUMENT;
		c.rxPackets++;
		c.rxOctets += length - 12;
		return OK;
	}

	public static synchronized int ReceivedRTCPPacket(int channel, byte[] data, int length) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		return length < 8 || length > data.length ? ERR_INVALID_ARGUMENT : OK;
	}

	public static synchronized int RegisterExternalTransportWrapperCallback(int channel, ExternalTransportWrapperCallbackAC cb) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		c.transport = cb;
		return OK;
	}

	public static synchronized int DeRegisterExternalTransportWrapperCallback(int channel) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		c.transport = null;
		return OK;
	}

	public static synchronized int setICETransaction(int channel, Integer transactionIndex, TransportAddressAC address, SocketParamsAC socketParams, boolean externalSocket) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		c.ice.put(nextIce++, address);
		return OK;
	}

	public static synchronized int sendICEMessage(int channel, int transactionIndex, short[] message, int sizeBytes) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		return c.ice.containsKey(transactionIndex) && sizeBytes <= message.length * 2 ? OK : ERR_INVALID_ARGUMENT;
	}

	public static synchronized int setICECandidate(int channel, int transactionIndex, int useAsRTP) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		return c.ice.containsKey(transactionIndex) ? OK : ERR_INVALID_ARGUMENT;
	}

	public static synchronized int closeICETransaction(int channel, int transactionIndex, boolean enableCloseSocket) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		return c.ice.remove(transactionIndex) != null ? OK : ERR_INVALID_ARGUMENT;
	}

	public static synchronized int registerICEWrapperCallback(ICEWrapperCallbackAC cb) {
		iceCallback = cb;
		return global();
	}

	public static synchronized int removeICEWrapperCallback() {
		iceCallback = null;
		return global();
	}

	// ---------------------------------------------------------------- audio management, routes, volume
	public static synchronized int setAudioManagementMode(EnumsAC.audioManagementMode mode) {
		managementMode = mode.getValue();
		return global();
	}

	public static synchronized int audioInterruptionNotifier(EnumsAC.audioInterruptionState state) {
		if (!initialized)
			return ERR_NOT_INITIALIZED;
		playAndRecord = state == EnumsAC.audioInterruptionState.END_INTERRUPTION;
		return OK;
	}

	public static synchronized int registerAudioInterruptionWrapperCallback(AudioInterruptionWrapperCallbackAC cb) {
		interruptionCallback = cb;
		return global();
	}

	public static synchronized int removeAudioInterruptionWrapperCallback() {
		interruptionCallback = null;
		return global();
	}

	public static synchronized int registerAudioRoutesWrapperCallback(AudioRoutesWrapperCallbackAC cb) {
		routesCallback = cb;
		if (cb != null && initialized) {
			short available = (short) (1 << EnumsAC.audioRouteState.AUDIO_ROUTE_RECEIVER.getValue()
					| 1 << EnumsAC.audioRouteState.AUDIO_ROUTE_SPEAKER.getValue() | (bluetooth ? 1 << EnumsAC.audioRouteState.AUDIO_ROUTE_BT.getValue() : 0));
			cb.AudioRoutesWrapperCallback((short) route, available, (short) EnumsAC.audioRouteState.AUDIO_ROUTE_RECEIVER.getValue(), null);
		}
		return global();
	}

	public static synchronized int removeAudioRoutesWrapperCallback() {
		routesCallback = null;
		return global();
	}

	public static synchronized int setAudioRoute(EnumsAC.audioRouteState state) {
		if (!initialized)
			return ERR_NOT_INITIALIZED;
		if (state == EnumsAC.audioRouteState.AUDIO_ROUTE_UNDEFINED)
			return ERR_INVALID_ARGUMENT;
		if (route != state.getValue()) {
			route = state.getValue();
			loudspeaker = state == EnumsAC.audioRouteState.AUDIO_ROUTE_SPEAKER;
			if (routeChangeCallback != null)
				routeChangeCallback.AudioRouteChangeWrapperCallback((short) route);
		}
		return OK;
	}

	/** The current route is written into route[0]. */
	public static synchronized int getAudioRoute(int[] out) {
		out[0] = route;
		return global();
	}

	public static synchronized int registerAudioRouteChangeWrapperCallback(AudioRouteChangeWrapperCallbackAC cb) {
		routeChangeCallback = cb;
		return global();
	}

	public static synchronized int removeAudioRouteChangeWrapperCallback() {
		routeChangeCallback = null;
		return global();
	}

	public static synchronized int setDigitalVolumeTX(int gain) {
		if (gain < 0 || gain > MAX_DIGITAL_VOLUME)
			return ERR_INVALID_ARGUMENT;
		digitalVolumeTX = gain;
		return global();
	}

	public static synchronized int getDigitalVolumeTX(int[] gain) {
		gain[0] = digitalVolumeTX;
		return global();
	}

	public static synchronized int setDigitalVolumeRX(int gain) {
		if (gain < 0 || gain > MAX_DIGITAL_VOLUME)
			return ERR_INVALID_ARGUMENT;
		digitalVolumeRX = gain;
		return global();
	}

	public static synchronized int getDigitalVolumeRX(int[] gain) {
		gain[0] = digitalVolumeRX;
		return global();
	}

	public static synchronized int SetAnalogVolumeRX(int gain) {
		if (gain < 0 || gain > MAX_ANALOG_VOLUME)
			return ERR_INVALID_ARGUMENT;
		analogVolumeRX = gain;
		return global();
	}

	public static synchronized int GetAnalogVolumeRX(int[] gain) {
		gain[0] = analogVolumeRX;
		return global();
	}

	public static synchronized int GetMaxAnalogVolumeRX(int[] gain) {
		gain[0] = MAX_ANALOG_VOLUME;
		return global();
	}

	/** 1 raises the analog volume one step, 0 lowers it one step. */
	public static synchronized int SetRelativeVolumeRX(int direction) {
		if (direction == 1 && analogVolumeRX < MAX_ANALOG_VOLUME)
			analogVolumeRX++;
		else if (direction == 0 && analogVolumeRX > 0)
			analogVolumeRX--;
		else if (direction != 0 && direction != 1)
			return ERR_INVALID_ARGUMENT;
		return global();
	}

	public static synchronized int setAnalogVolumeUIFlag(boolean enable) {
		analogVolumeUI = enable;
		return global();
	}

	public static synchronized int setGainControl(int mode) {
		gainControl = mode;
		return global();
	}

	public static synchronized int setBluetooth(boolean enable) {
		bluetooth = enable;
		return global();
	}

	public static synchronized int getBluetooth(Boolean enable) {
		return global();
	}

	public static synchronized int setLoudspeaker(boolean enable) {
		if (!initialized)
			return ERR_NOT_INITIALIZED;
		return setAudioRoute(enable ? EnumsAC.audioRouteState.AUDIO_ROUTE_SPEAKER : EnumsAC.audioRouteState.AUDIO_ROUTE_RECEIVER);
	}

	/** The loudspeaker state is written into enable[0]. */
	public static synchronized int getLoudspeakerMode(boolean[] enable) {
		enable[0] = loudspeaker;
		return global();
	}

	// ---------------------------------------------------------------- tones and files
	public static synchronized int setToneFeedback(int channel, boolean feedback) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		c.toneFeedback = feedback;
		return OK;
	}

	public static synchronized int setToneSendMode(int channel, EnumsAC.DtmfMode mode, int pt) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		c.dtmfMode = mode;
		c.dtmfPt = pt;
		return OK;
	}

	/** Tones 0..15 are the DTMF events 0-9, *, #, A-D. */
	public static synchronized int sendTone(int channel, int toneId, int timeMs) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		if (toneId < 0 || toneId > 15 || timeMs <= 0)
			return ERR_INVALID_ARGUMENT;
		if (!c.started)
			return ERR_NOT_ACTIVE;
		c.lastTone = toneId;
		c.sentTones.add(toneId + " " + c.dtmfMode + (c.dtmfMode == EnumsAC.DtmfMode.OUTOFBAND ? " pt " + c.dtmfPt : ""));
		return OK;
	}

	/** What the channel was asked to send so far, one "tone mode [pt N]" a tone, as a device log would show it. */
	public static synchronized java.util.List<String> getSentTones(int channel) {
		Channel c = channels.get(channel);
		return c == null ? new java.util.ArrayList<String>() : new java.util.ArrayList<String>(c.sentTones);
	}

	public static synchronized int stopSendTone(int channel) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		c.lastTone = -1;
		return OK;
	}

	public static synchronized int playTone(int toneId, int timeMs) {
		if (toneId < 0 || timeMs <= 0)
			return ERR_INVALID_ARGUMENT;
		playingTone = toneId;
		return global();
	}

	public static synchronized int stopPlayTone() {
		playingTone = -1;
		return global();
	}

	public static synchronized int playFile(String path, EnumsAC.FileType type, EnumsAC.MixOption mix, int playOption) {
		if (!initialized)
			return ERR_NOT_INITIALIZED;
		if (path == null)
			return ERR_INVALID_ARGUMENT;
		playFile = path;
		playFilePaused = false;
		return OK;
	}

	public static synchronized int pausePlayFile(boolean state) {
		if (playFile == null)
			return ERR_NOT_ACTIVE;
		playFilePaused = state;
		return OK;
	}

	public static synchronized int stopPlayFile() {
		playFile = null;
		return global();
	}

	public static synchronized int isPlayFileActive(Boolean active) {
		return global();
	}

	public static synchronized int sendFile(int channel, String path, EnumsAC.FileType type, EnumsAC.MixOption mix, int playOption) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		if (path == null)
			return ERR_INVALID_ARGUMENT;
		c.sendFile = path;
		return OK;
	}

	public static synchronized int pauseSendFile(int channel, boolean state) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		return c.sendFile == null ? ERR_NOT_ACTIVE : OK;
	}

	public static synchronized int stopSendFile(int channel) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		c.sendFile = null;
		return OK;
	}

	public static synchronized int isSendFileActive(int channel, Boolean active) {
		return ch(channel) == null ? err(channel) : OK;
	}

	// ---------------------------------------------------------------- recording
	public static synchronized int startDebugRecording(DebugRecordingParamsAC p) {
		return global();
	}

	public static synchronized int stopDebugRecording(int location, int channel) {
		return global();
	}

	public static synchronized int startRecordingCall(RecordingParamsAC p) {
		recordCall = String.valueOf(p);
		return global();
	}

	public static synchronized int stopRecordingCall() {
		recordCall = null;
		return global();
	}

	public static synchronized int startRecordingPlayout(String path, EnumsAC.FileType type, int fileSr, int maxFileSize) {
		recordPlayout = path;
		return global();
	}

	public static synchronized int stopRecordingPlayout() {
		recordPlayout = null;
		return global();
	}

	public static synchronized int startRecordingMicrophone(String path, EnumsAC.FileType type, int fileSr, int maxFileSize) {
		recordMic = path;
		return global();
	}

	public static synchronized int stopRecordingMicrophone() {
		recordMic = null;
		return global();
	}

	public static synchronized int startRecordingRxRTP(int channel, String path, int maxFileSize) {
		return ch(channel) == null ? err(channel) : OK;
	}

	public static synchronized int stopRecordingRxRTP(int channel) {
		return ch(channel) == null ? err(channel) : OK;
	}

	public static synchronized int startRecordingTxRTP(int channel, String path, int maxFileSize) {
		return ch(channel) == null ? err(channel) : OK;
	}

	public static synchronized int stopRecordingTxRTP(int channel) {
		return ch(channel) == null ? err(channel) : OK;
	}

	// ---------------------------------------------------------------- SRTP
	public static synchronized int SetTxSRTP(int channel, SRTPParamsAC p) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		if (p == null || p.key == null || p.key.length == 0)
			return ERR_INVALID_ARGUMENT;
		c.txSrtp = p;
		return OK;
	}

	public static synchronized int SetRxSRTP(int channel, SRTPParamsAC p) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		if (p == null || p.key == null || p.key.length == 0)
			return ERR_INVALID_ARGUMENT;
		c.rxSrtp = p;
		return OK;
	}

	public static synchronized int StopTxSRTP(int channel) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		c.txSrtp = null;
		return OK;
	}

	public static synchronized int StopRxSRTP(int channel) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		c.rxSrtp = null;
		return OK;
	}

	// ---------------------------------------------------------------- voice processing
	public static synchronized int setEC(boolean enable, ECParamsAC p) {
		ec = enable;
		return global();
	}

	public static synchronized int getEC(Boolean enable, ECParamsAC p) {
		return global();
	}

	/** Whether echo cancellation, the send-side AGC and NS are on (the Boolean out-params cannot carry it). */
	public static synchronized boolean isEC() {
		return ec;
	}

	public static synchronized boolean isTxAGC() {
		return txAgc;
	}

	public static synchronized boolean isTxNS() {
		return txNs;
	}

	public static synchronized int setVad(int channel, boolean enable, VADParamsAC p) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		c.vad = enable;
		return OK;
	}

	public static synchronized int getVad(int channel, Boolean enable, VADParamsAC p) {
		return ch(channel) == null ? err(channel) : OK;
	}

	/** Whether the channel's VAD is on (getVad's Boolean cannot carry it). */
	public static synchronized boolean isVad(int channel) {
		Channel c = ch(channel);
		return c != null && c.vad;
	}

	public static synchronized int setTxAGC(boolean enable, AGCModeAC mode) {
		txAgc = enable;
		return global();
	}

	public static synchronized int getTxAGC(Boolean enable, AGCModeAC mode) {
		return global();
	}

	public static synchronized int setRxAGC(int channel, boolean enable, AGCModeAC mode) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		c.rxAgc = enable;
		return OK;
	}

	public static synchronized int getRxAGC(int channel, Boolean enable, AGCModeAC mode) {
		return ch(channel) == null ? err(channel) : OK;
	}

	public static synchronized int setTxAGCConfig(AGCParamsAC p) {
		txAgcParams = p;
		return global();
	}

	public static synchronized int getTxAGCConfig(AGCParamsAC p) {
		p.TargetEnergy = txAgcParams.TargetEnergy;
		return global();
	}

	public static synchronized int setRxAGCConfig(int channel, AGCParamsAC p) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		c.rxAgcParams = p;
		return OK;
	}

	public static synchronized int getRxAGCConfig(int channel, AGCParamsAC p) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		if (c.rxAgcParams != null)
			p.TargetEnergy = c.rxAgcParams.TargetEnergy;
		return OK;
	}

	public static synchronized int setAJB(int channel, AJBParamsAC p) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		c.ajb = p;
		return OK;
	}

	public static synchronized int getAJB(int channel, AJBParamsAC p) {
		return ch(channel) == null ? err(channel) : OK;
	}

	public static synchronized int SetMLRedundancy(int channel, MLRParamsAC p) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		c.mlr = p;
		return OK;
	}

	public static synchronized int GetMLRedundancy(int channel, MLRParamsAC p) {
		return ch(channel) == null ? err(channel) : OK;
	}

	public static synchronized int setTxNS(boolean enable, NSParamsAC p) {
		txNs = enable;
		txNsParams = p;
		return global();
	}

	public static synchronized int setRxNS(boolean enable, NSParamsAC p, int channel) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		c.rxNs = enable;
		return OK;
	}

	public static synchronized int getTxNS(Boolean enable, NSParamsAC p) {
		if (txNsParams != null)
			p.NsLevel = txNsParams.NsLevel;
		return global();
	}

	public static synchronized int getRxNS(Boolean enable, NSParamsAC p, int channel) {
		return ch(channel) == null ? err(channel) : OK;
	}

	// ---------------------------------------------------------------- QoS / statistics
	public static synchronized int setQoSStatus(int channel, boolean enable) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		c.qos = enable;
		return OK;
	}

	public static synchronized int getQoSStatus(int channel, Integer score) {
		return ch(channel) == null ? err(channel) : OK;
	}

	public static synchronized int setQoEStatus(int channel, boolean enable) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		c.qoe = enable;
		return OK;
	}

	public static synchronized int getQoEStatus(int channel, Integer score) {
		return ch(channel) == null ? err(channel) : OK;
	}

	public static synchronized int getNetworkStatistics(int channel, NetworkStatisticsAC p) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		p.setReceivePacketCount(c.rxPackets);
		p.setReceiveOctetCount(c.rxOctets);
		p.setTransmitPacketCount(c.txPackets);
		p.setTransmitOctetCount(c.txOctets);
		return OK;
	}

	public static synchronized int SetRTCPXR(int channel, boolean enableReports, boolean enablePackets) {
		Channel c = ch(channel);
		if (c == null)
			return err(channel);
		c.rtcpXr = enableReports || enablePackets;
		return OK;
	}

	public static synchronized int SetRTCPXRAlerts(int channel, boolean enable, RtcpXrAlertsParamsAC p) {
		return ch(channel) == null ? err(channel) : OK;
	}

	public static synchronized int RegisterRtcpXrAlertWrapperCallback(RtcpXrAlertWrapperCallbackAC cb) {
		xrAlertCallback = cb;
		return global();
	}

	public static synchronized int RegisterRtcpXrReportWrapperCallback(RtcpXrReportWrapperCallbackAC cb) {
		xrReportCallback = cb;
		return global();
	}

	public static synchronized int RemoveRtcpXrAlertWrapperCallback() {
		xrAlertCallback = null;
		return global();
	}

	public static synchronized int RemoveRtcpXrReportWrapperCallback() {
		xrReportCallback = null;
		return global();
	}

	public static synchronized int RegisterQoSReportWrapperCallback(QoSReportWrapperCallbackAC cb) {
		qosCallback = cb;
		return global();
	}

	public static synchronized int RemoveQoSReportWrapperCallback() {
		qosCallback = null;
		return global();
	}

	public static synchronized int RegisterQoEReportWrapperCallback(QoEReportWrapperCallbackAC cb) {
		qoeCallback = cb;
		return global();
	}

	public static synchronized int RemoveQoEReportWrapperCallback() {
		qoeCallback = null;
		return global();
	}
}
