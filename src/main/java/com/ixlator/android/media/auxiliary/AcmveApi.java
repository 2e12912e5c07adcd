/*
 * Exposes the audio engine as a flat set of static calls: each method forwards its arguments
 * unchanged to a static AudioEngineAC method of the same or a near name and returns that method's
 * int result, which ErrorCodeToString can turn into text. Apart from that int, values can reach
 * the caller only through mutable arguments such as one-element arrays and params objects. Some
 * methods are static synchronized, so they lock AcmveApi.class and run one at a time against each
 * other, while the rest take no lock. The only state held here is the version text that init and
 * initExtended log before delegating.
 */
package com.ixlator.android.media.auxiliary;

import android.content.Context;

import com.ixlator.android.media.AGCModeAC;
import com.ixlator.android.media.AudioEngineAC;
import com.ixlator.android.media.ConferenceParamsAC;
import com.ixlator.android.media.ECParamsAC;
import com.ixlator.android.media.VADParamsAC;

/* ---------------------------------------------------------------------------*
 *    				AcmveApi class
 * ---------------------------------------------------------------------------*/
public class AcmveApi 
{
	/**
	 * Public, static and not final, so any caller can replace the text. init and initExtended log
	 * whatever it holds at call time, wrapped in a new String.
	 */
	public static String version = "**** ACMVE - Auxiliary\t3.16.8.0 ****";

	/* ------------------------------------------------------------------------
	 *   Translation functions
	 * ------------------------------------------------------------------------*/
	public static String  ErrorCodeToString(int retCode)
	{
		// Only translates. The int returned by any method in this class can be passed here to get
		// the engine's text for it.
		return AudioEngineAC.ErrorCodeToString(retCode);
	}
	
	/* ------------------------------------------------------------------------
	 *   Initialization and termination functions 
	 * ------------------------------------------------------------------------*/
	public static int init(Context auxData) 
	{  
		// The version text goes to nInfoPrint before AudioEngineAC.init runs, so it is logged
		// whatever init then returns.
		AudioEngineAC.nInfoPrint(new String (version));  

		// The Android Context goes through as is, and the engine's int result is returned without
		// any check here.
		return AudioEngineAC.init(auxData);
	}

	/**
	 * Follows the same sequence as init, logging the version and then delegating, but also
	 * forwards logLevel to the engine's initExtended. Neither init variant is synchronized, unlike
	 * terminate.
	 */
	public static int initExtended(Context auxData, int logLevel)
	{	
		AudioEngineAC.nInfoPrint(new String(version));

		return AudioEngineAC.initExtended(auxData, logLevel);
	} 
	/**
	 * Holds the AcmveApi.class lock, so it also waits for the route, Bluetooth, loudspeaker and
	 * relative-volume calls below that take the same lock.
	 */
	public synchronized static int terminate()
	{
		return AudioEngineAC.terminate();
	}

	/**
	 * Synchronized together with destroyAudioChannel and terminate, so channel creation and
	 * teardown through this class never overlap. The engine writes the new channel id into channel[0].
	 */
	public synchronized static int createAudioChannel(int[] channel) 
	{
		// Pass an array of at least one element and read channel[0] afterwards; that id is what
		// every per-channel method in this class expects.
		return AudioEngineAC.createAudioChannel(channel);
	}

	public synchronized static int destroyAudioChannel(int channel) 
	{
		// Takes the id that createAudioChannel stored in channel[0].
		return AudioEngineAC.destroyAudioChannel(channel);
	}	

	public static int setLocalAddress(int channel, AddressAC localAddress)
	{
		// The local and remote address setters and getters all share AddressAC; a getter can hand
		// an address back only by filling the instance passed in.
		return AudioEngineAC.setLocalAddress(channel, localAddress);
	}

	public static int getLocalAddress(int channel, AddressAC localAddress)
	{
		return AudioEngineAC.getLocalAddress(channel, localAddress);
	}

	public static int setRemoteAddress(int channel, AddressAC remoteAddress)
	{
		return AudioEngineAC.setRemoteAddress(channel, remoteAddress);
	}

	public static int getRemoteAddress(int channel, AddressAC remoteAddress)
	{
		return AudioEngineAC.getRemoteAddress(channel, remoteAddress);
	}
	
	public static int enableRTCP(int channel, int RTCPMeanInterval)
	{
		// RTCPMeanInterval is forwarded unchanged, and no range check happens in this class.
		return AudioEngineAC.enableRTCP(channel, RTCPMeanInterval);
	}
	
	public static int getRTCPMode(int channel, Integer RTCPMeanInterval)
	{
		return AudioEngineAC.getRTCPMode(channel, RTCPMeanInterval);
	}
	
	
	/* ------------------------------------------------------------------------
	 *   Run-time control
	 * ------------------------------------------------------------------------*/
	public static int startAudioChannel (int channel)
	{
		// The start and stop calls here are paired per channel, while startPlayAndRecord and
		// stopPlayAndRecord name no channel. None of them takes the class lock, so they can
		// overlap createAudioChannel or destroyAudioChannel on other threads.
		return AudioEngineAC.startAudioChannel(channel);
	}

	public static int stopAudioChannel (int channel)
	{
		return AudioEngineAC.stopAudioChannel(channel);
	}

	public static int startSendAndReceive (int channel)
	{
		// Separate from startAudioChannel; this class does not enforce which of the two comes
		// first, so call order is left to the caller and the engine.
		return AudioEngineAC.startSendAndReceive(channel);
	}

	public static int stopSendAndReceive (int channel)
	{
		return AudioEngineAC.stopSendAndReceive(channel);		
	}

	public static int startPlayAndRecord ()
	{
		// No channel argument, so this one call covers play and record without selecting any
		// channel.
		return AudioEngineAC.startPlayAndRecord();		
	}

	public static int stopPlayAndRecord ()
	{
		return AudioEngineAC.stopPlayAndRecord();		
	}
	
	
	/* ------------------------------------------------------------------------
	 *   Log level control
	 * ------------------------------------------------------------------------*/
	public static int setLogLevel(LogLevelParamsAC LogLevelParams)
	{
		// Maps to the engine's capital-S SetLogLevel, and getLogLevel below maps to GetLogLevel.
		return AudioEngineAC.SetLogLevel(LogLevelParams);
	}

	public static int getLogLevel(LogLevelParamsAC LogLevelParams)
	{
		return AudioEngineAC.GetLogLevel(LogLevelParams);
	}	
	
	
	/* ------------------------------------------------------------------------
	 *   Hold control
	 * ------------------------------------------------------------------------*/
	
	public static int holdAudioChannel(int channel, EnumsAC.HoldMode holdMode)
	{
		// The hold mode goes in as the EnumsAC.HoldMode object itself, while
		// getHoldAudioChannelMode hands it back as an int.
		return AudioEngineAC.holdAudioChannel(channel, holdMode);
	}
	
	/**
	 * The engine writes the hold mode into holdMode[0]; the other get methods that take an
	 * Integer or Boolean pass the argument through unchanged.
	 */
	public static int getHoldAudioChannelMode(int channel, int[] holdMode)
	{
		return AudioEngineAC.getHoldAudioChannelMode(channel, holdMode);
	}
	
	/* ------------------------------------------------------------------------
	 *   Conference control
	 * ------------------------------------------------------------------------*/
	public static int setConference(int channel,boolean enable, ConferenceParamsAC ConferenceParams)
	{
		// One call both switches conferencing for the channel and supplies its ConferenceParamsAC
		// settings.
		return AudioEngineAC.setConference(channel, enable, ConferenceParams);
	}

	/**
	 * The engine writes the channel's conference state into enable[0].
	 */
	public static int getConference(int channel,boolean[] enable, ConferenceParamsAC ConferenceParams)
	{
		return AudioEngineAC.getConference(channel, enable, ConferenceParams);
	}	


	/* ------------------------------------------------------------------------
	 * 		Codec parameters control 
	 * ------------------------------------------------------------------------*/
	public static int setRecvAudioCodecList(int channel, CodecAC codecData)
	{
		// The receive side is set through setRecvAudioCodecList but read through
		// getRecvAudioCodec, both with a single CodecAC argument; the send pair below uses the
		// same type.
		return AudioEngineAC.setRecvAudioCodecList(channel, codecData);
	}
	
	public static int getRecvAudioCodec(int channel, CodecAC codecData)
	{
		return AudioEngineAC.getRecvAudioCodec(channel, codecData);
	}

	public static int setSendAudioCodec(int channel, CodecAC sndData)
	{
		return AudioEngineAC.setSendAudioCodec(channel, sndData);
	}

	public static int getSendAudioCodec(int channel, CodecAC sndData)
	{
		return AudioEngineAC.getSendAudioCodec(channel, sndData);
	}

	
	public static int setCodecControl(int channel, EnumsAC.CodecControl codecControl)
	{
		// The setter takes an EnumsAC.CodecControl enum while getCodecControl takes an Integer, so
		// the two directions use different argument types.
		return AudioEngineAC.setCodecControl(channel, codecControl);
	}
	
	public static int getCodecControl(int channel, Integer codecControl)
	{
		return AudioEngineAC.getCodecControl(channel, codecControl);
	}

	/* ------------------------------------------------------------------------
	 * 		RTA control
	 * ------------------------------------------------------------------------*/	
	public static int SetRTAConfig (int channel, RTAParamsAC RTAParams)
	{
		// RTA, SILK and OPUS settings each have a set and get pair that shares one params class
		// per codec. Every such call is per channel and takes no lock.
		return AudioEngineAC.SetRTAConfig(channel, RTAParams);
	}
	
	public static int GetRTAConfig (int channel, RTAParamsAC RTAParams)
	{
		return AudioEngineAC.GetRTAConfig(channel, RTAParams);
	}
	
	/* ------------------------------------------------------------------------
	 * 		SILK control
	 * ------------------------------------------------------------------------*/	
	public static int SetSILKConfig (int channel, SILKParamsAC SILKParams)
	{
		return AudioEngineAC.SetSILKConfig(channel, SILKParams);
	}
	
	public static int GetSILKConfig (int channel, SILKParamsAC SILKParams)
	{
		return AudioEngineAC.GetSILKConfig(channel, SILKParams);
	}	
	
	public static int SetSILKRedundancyLevel(int channel, int RedundancyLevel)
	{
		// The level travels as a plain int, forwarded with the channel to the engine's method of
		// the same name.
		return AudioEngineAC.SetSILKRedundancyLevel(channel, RedundancyLevel);
	}

	public static int GetSILKRedundancyLevel(int channel, int RedundancyLevel)
	{
		return AudioEngineAC.GetSILKRedundancyLevel(channel, RedundancyLevel);
	}
	
	/* ------------------------------------------------------------------------
	 * 		OPUS control
	 * ------------------------------------------------------------------------*/	
	public static int SetOPUSConfig(int channel, OPUSParamsAC OPUSParams)
	{
		return AudioEngineAC.SetOPUSConfig(channel, OPUSParams);
	}
	
	public static int GetOPUSConfig(int channel, OPUSParamsAC OPUSParams)
	{
		return AudioEngineAC.GetOPUSConfig(channel, OPUSParams);
	}	
	
	/* ------------------------------------------------------------------------
	 * 		Broken Connection control
	 * ------------------------------------------------------------------------*/
	public static int setBrokenConnection(int channel, boolean enable, BrokenConnectionParamsAC BrokenConnection_Params)
	{
		// The broken-connection feature is switched per channel, while its callback below is
		// registered once with no channel argument.
		return AudioEngineAC.setBrokenConnection(channel, enable, BrokenConnection_Params);
	}

	public static int getBrokenConnection(int channel, Boolean enable, BrokenConnectionParamsAC BrokenConnection_Params)
	{
		return AudioEngineAC.getBrokenConnection(channel, enable, BrokenConnection_Params);
	}	
	
    public static int registerBrokenConnectionWrapperCallback(BrokenConnectionWrapperCallbackAC callback)
	{
		// The matching remove call takes no argument, so it cannot name which callback to drop.
		return AudioEngineAC.registerBrokenConnectionWrapperCallback(callback);
	}

    public static int removeBrokenConnectionWrapperCallback()
	{
		return AudioEngineAC.removeBrokenConnectionWrapperCallback();
	}	
	
	
	/* ------------------------------------------------------------------------
	 * 		External Transport callback control
	 * ------------------------------------------------------------------------*/
    public static int ReceivedRTPPacket (int channel, byte[] data, int length)
    {
    	// Hands a packet from the application's external transport to the channel. length travels
    	// separately from the array and nothing here checks it against data.length.
    	return AudioEngineAC.ReceivedRTPPacket(channel, data, length);
    }

    public static int ReceivedRTCPPacket (int channel, byte[] data, int length)
    {
    	// RTCP counterpart of ReceivedRTPPacket, with the same separate length argument and no
    	// check against data.length.
    	return AudioEngineAC.ReceivedRTCPPacket(channel,data,length);
    }
	
    public static int RegisterExternalTransportWrapperCallback(int channel, ExternalTransportWrapperCallbackAC callback) 
	{
		// Per-channel registration, unlike most callbacks here which take no channel.
		// DeRegisterExternalTransportWrapperCallback takes the same channel id to undo it.
		return AudioEngineAC.RegisterExternalTransportWrapperCallback(channel, callback);
	}

	public static int DeRegisterExternalTransportWrapperCallback(int channel) 
	{
		return AudioEngineAC.DeRegisterExternalTransportWrapperCallback(channel);
	}
	
	public static int setICETransaction(int channel, Integer transactionIndex, TransportAddressAC transportAddress,SocketParamsAC socketParams, boolean externalSocket)
	{
		// Receives the transaction index as an Integer object, while sendICEMessage,
		// setICECandidate and closeICETransaction take it as a plain int.
		return AudioEngineAC.setICETransaction(channel, transactionIndex, transportAddress, socketParams,externalSocket);
	}

	public static int sendICEMessage(int channel, int transactionIndex, short[] message, int messageSizeBytes)
    {
		// message is a short array but messageSizeBytes counts bytes, so ten shorts hold up to
		// twenty bytes. Nothing here checks the two against each other.
		return AudioEngineAC.sendICEMessage(channel,transactionIndex, message, messageSizeBytes);
    }
	
	public static int setICECandidate(int channel, int transactionIndex, int useAsRTP)
	{
		// useAsRTP is an int rather than a boolean and goes to the engine exactly as given.
		return AudioEngineAC.setICECandidate(channel, transactionIndex, useAsRTP);
	}
	
	public static int closeICETransaction(int channel, int transactionIndex, boolean enableCloseSocket)
    {
		// enableCloseSocket is forwarded alongside the channel and the same index used by the
		// other ICE calls.
		return AudioEngineAC.closeICETransaction(channel, transactionIndex, enableCloseSocket);
    }		
   	
    public static int registerICEWrapperCallback(ICEWrapperCallbackAC callback)
	{
		// The ICE callback takes no channel argument, in contrast to the per-channel ICE
		// transactions above.
		return AudioEngineAC.registerICEWrapperCallback(callback);
	}

	public static int removeICEWrapperCallback()
	{
		return AudioEngineAC.removeICEWrapperCallback();
	}	

	
	/* ------------------------------------------------------------------------
	 * 		Audio (callback) Interruption functions
	 * ------------------------------------------------------------------------*/
    public static int setAudioManagementMode(EnumsAC.audioManagementMode mode) 
	{
		// The audio management mode takes no channel, so one setting covers the whole engine.
		return AudioEngineAC.setAudioManagementMode(mode);
	}
	public static int audioInterruptionNotifier(EnumsAC.audioInterruptionState state)
	{
			
		// Passes the application's EnumsAC.audioInterruptionState into the engine; this is the
		// inbound direction, while the callbacks below run the other way.
		return AudioEngineAC.audioInterruptionNotifier(state);
	}
    
    public static int registerAudioInterruptionWrapperCallback(AudioInterruptionWrapperCallbackAC callback)
	{
		// Interruption, routes and route-change callbacks each pair a register with an
		// argument-less remove, and none of these three pairs takes the class lock.
		return AudioEngineAC.registerAudioInterruptionWrapperCallback(callback);
	}

    public static int removeAudioInterruptionWrapperCallback()
	{
		return AudioEngineAC.removeAudioInterruptionWrapperCallback();
	}	
	
    public static int registerAudioRoutesWrapperCallback(AudioRoutesWrapperCallbackAC callback)
	{
		return AudioEngineAC.registerAudioRoutesWrapperCallback(callback);
	}

    public static int removeAudioRoutesWrapperCallback()
	{
		return AudioEngineAC.removeAudioRoutesWrapperCallback();
	}	
    
    /* ------------------------------------------------------------------------
	 *  Sound Devices and Volume Control
	 * ------------------------------------------------------------------------*/	
	public synchronized static int setAudioRoute(EnumsAC.audioRouteState route) {
		// Synchronized, so a route change through this class cannot interleave with Bluetooth,
		// loudspeaker, relative-volume or channel create and destroy calls.
		return AudioEngineAC.setAudioRoute(route);
	}

	public synchronized static int getAudioRoute(int[] route) {
		// The route goes in as an EnumsAC.audioRouteState but can come back only as an int,
		// through route[0].
		return AudioEngineAC.getAudioRoute(route);
	}
   
    public static int registerAudioRouteChangeWrapperCallback(AudioRouteChangeWrapperCallbackAC callback)
	{
		return AudioEngineAC.registerAudioRouteChangeWrapperCallback(callback);
	}

    public static int removeAudioRouteChangeWrapperCallback()
	{
		return AudioEngineAC.removeAudioRouteChangeWrapperCallback();
	}
	
	public static int muteAudio(int channel, boolean muteState)
	{
		// Mute is per channel, while the volume setters below take only a gain and no channel.
		return AudioEngineAC.muteAudio(channel, muteState);
	}

	public static int getMuteAudioState(int channel, boolean[] muteState) 
	{
		return AudioEngineAC.getMuteAudioState(channel, muteState);
	}

	public static int setVolumeTX(int gain) 
	{
		// setVolumeTX and setVolumeRX forward to the engine's digital volume methods, whereas
		// SetAnalogVolumeRX targets the analog path through a separate call.
		return AudioEngineAC.setDigitalVolumeTX(gain);
	}

	public static int getVolumeTX(int[] gain)
	{
		// gain[0] is the only slot a result can use, so pass an array of at least one element.
		return AudioEngineAC.getDigitalVolumeTX(gain);
	}

	public static int setVolumeRX(int gain)
	{
		return AudioEngineAC.setDigitalVolumeRX(gain);
	}

	public static int getVolumeRX(int[] gain)
	{
		return AudioEngineAC.getDigitalVolumeRX(gain);
	}

	public static int SetAnalogVolumeRX(int gain)
	{
		// Nothing here clamps gain, so any limit, such as the one GetMaxAnalogVolumeRX reports, is
		// applied by the engine or the caller.
		return AudioEngineAC.SetAnalogVolumeRX(gain);
	}

	public static int GetAnalogVolumeRX(int[] gain)
	{
		return AudioEngineAC.GetAnalogVolumeRX(gain);
	}

	public static int GetMaxAnalogVolumeRX(int[] gain)
	{
		return AudioEngineAC.GetMaxAnalogVolumeRX(gain);
	}

	public synchronized static int SetRelativeVolumeRX(int VolumeStepDirection)
	{
		// Takes a step direction rather than a gain and holds the class lock, unlike the absolute
		// volume setters above.
		return AudioEngineAC.SetRelativeVolumeRX(VolumeStepDirection);
	}

	public static int setAnalogVolumeUIFlag(boolean enable)
	{
		// Only a flag is set here; this class has no matching getter for it.
		return AudioEngineAC.setAnalogVolumeUIFlag(enable);
	}
	
	public synchronized static int setBluetooth(boolean enable)
	{
		// The Bluetooth and loudspeaker setters both hold the class lock, so toggling one cannot
		// run concurrently with setAudioRoute or the other through this class.
		return AudioEngineAC.setBluetooth(enable);
	}

	// Get bluetooth state (isOn or isOff).
	public synchronized static int getBluetooth(Boolean enable)
	{
		return AudioEngineAC.getBluetooth(enable);
	}
	
	public synchronized static int setLoudspeaker(boolean enable)
	{
		return AudioEngineAC.setLoudspeaker(enable);
	}
	
	public synchronized static int getLoudspeakerMode(boolean[] enable)
	{
		// A result can come back only through enable[0], whereas the Bluetooth getter above takes
		// a Boolean.
		return AudioEngineAC.getLoudspeakerMode(enable);
	}
	
    /* ------------------------------------------------------------------------
	 * 	 Tone sending (DTMF or in-band embedded) and local playing
	 * ------------------------------------------------------------------------*/	
	public static int setToneFeedback(int channel, boolean feedbackStatus)
	{
		// Tone feedback is set per channel, while playTone below plays tones locally with no
		// channel at all.
		return AudioEngineAC.setToneFeedback(channel, feedbackStatus);
	}

	public static int setToneSendMode(int channel, EnumsAC.DtmfMode mode, int DTMFPt)
	{
		// mode and DTMFPt are forwarded together for the channel in one call.
		return AudioEngineAC.setToneSendMode(channel, mode, DTMFPt);
	}

	public static int sendTone(int channel, int toneId, int timeMs)
	{
		// toneId and timeMs pass straight through, and stopSendTone takes the same channel id.
		return AudioEngineAC.sendTone(channel, toneId, timeMs);
	}

	public static int stopSendTone(int channel)
	{
		return AudioEngineAC.stopSendTone(channel);
	}
	
	public static int playTone(int toneId, int timeMs)
	{
		return AudioEngineAC.playTone(toneId, timeMs);
	}

	public static int stopPlayTone()
	{
		return AudioEngineAC.stopPlayTone();
	}

	
	/* ------------------------------------------------------------------------
	 * 			Audio files - Play\Send\Stop
	 * ------------------------------------------------------------------------*/	
    public static int playFile(String path,EnumsAC.FileType fileType, EnumsAC.MixOption mixOption, int playOption)
    {		
    	// Local file play takes no channel, while sendFile below does. Both share FileType,
    	// MixOption and the int playOption.
    	return AudioEngineAC.playFile(path, fileType, mixOption, playOption);
    }

    public static int pausePlayFile(boolean state)
    {		
    	return AudioEngineAC.pausePlayFile(state);
    }

    public static int stopPlayFile()
    {
    	return AudioEngineAC.stopPlayFile();
    }

    public static int isPlayFileActive(Boolean active)
    {
    	return AudioEngineAC.isPlayFileActive(active);
    }    
        
    public static int sendFile(int channel, String path, EnumsAC.FileType fileType, EnumsAC.MixOption mixOption, int playOption)
    {    	
    	return AudioEngineAC.sendFile(channel, path, fileType, mixOption, playOption);
    }

    public static int pauseSendFile(int channel, boolean state)
    {    	
    	return AudioEngineAC.pauseSendFile(channel, state);
    }

    public static int stopSendFile(int channel)
    {    	
    	return AudioEngineAC.stopSendFile(channel);
    }

    public static int isSendFileActive(int channel, Boolean active)
    {    	
    	return AudioEngineAC.isSendFileActive(channel, active);
    } 
    
    
    
    /* ------------------------------------------------------------------------
	 * 		 Record channels
	 * ------------------------------------------------------------------------*/	
	
    public static int startDebugRecording(DebugRecordingParamsAC Recording_Params)
    {    	
    	// Debug recording starts from one params object but is stopped by naming a recordLocation
    	// and a channel.
    	return AudioEngineAC.startDebugRecording(Recording_Params);
    }
    
    public static int stopDebugRecording(int recordLocation, int channel)
    {    	
    	return AudioEngineAC.stopDebugRecording(recordLocation, channel);
    } 
    
    public static int startRecordingCall(RecordingParamsAC Recording_Params)
    {    	
    	// Call recording is started from a RecordingParamsAC, and stopRecordingCall takes no
    	// argument.
    	return AudioEngineAC.startRecordingCall(Recording_Params);
    } 
    
    public static int stopRecordingCall()
    {    	
    	return AudioEngineAC.stopRecordingCall();
    }     
    
    public static int startRecordingPlayout(String path, EnumsAC.FileType fileType, int fileSr, int maxFileSize)
    {    	
    	// Playout and microphone recordings each take a path, file type, fileSr and maxFileSize,
    	// and each has its own argument-less stop.
    	return AudioEngineAC.startRecordingPlayout(path, fileType, fileSr, maxFileSize);
    }     
    
    public static int stopRecordingPlayout()
    {    	
    	return AudioEngineAC.stopRecordingPlayout();
    } 
	
    public static int startRecordingMicrophone(String path, EnumsAC.FileType fileType, int fileSr, int maxFileSize)
    {    	
    	return AudioEngineAC.startRecordingMicrophone(path, fileType, fileSr, maxFileSize);
    }     
    
    public static int stopRecordingMicrophone()
    {    	
    	return AudioEngineAC.stopRecordingMicrophone();
    }     
    
    public static int startRecordingRxRTP(int channel, String path, int maxFileSize)
    {    	
    	// RTP recording is per direction and per channel, taking only a path and maxFileSize, with
    	// no file type or fileSr.
    	return AudioEngineAC.startRecordingRxRTP(channel, path, maxFileSize);
    }     
    
    public static int stopRecordingRxRTP(int channel)
    {    	
    	return AudioEngineAC.stopRecordingRxRTP(channel);
    } 
    
    public static int startRecordingTxRTP(int channel, String path, int maxFileSize)
    {    	
    	return AudioEngineAC.startRecordingTxRTP(channel, path, maxFileSize);
    }     
    
    public static int stopRecordingTxRTP(int channel)
    {    	
    	return AudioEngineAC.stopRecordingTxRTP(channel);
    }     
	
    /* ------------------------------------------------------------------------
	 * 		 SRTP parameters control
	 * ------------------------------------------------------------------------*/	

    public static int SetTxSRTP (int channel, SRTPParamsAC SRTPParams) 
    {
		// Transmit and receive SRTP are configured and stopped separately per channel, each with
		// its own SRTPParamsAC.
		return AudioEngineAC.SetTxSRTP(channel, SRTPParams);		
	}
	
	public static int SetRxSRTP (int channel, SRTPParamsAC SRTPParams)
	{
		return AudioEngineAC.SetRxSRTP(channel, SRTPParams);		
	}
	
	public static int StopTxSRTP (int channel)
	{
		return AudioEngineAC.StopTxSRTP(channel);
	}  
	
	public static int StopRxSRTP (int channel)
	{
		return AudioEngineAC.StopRxSRTP(channel);		
	}      
	
	/* ------------------------------------------------------------------------
	 * 		 Audio modules - VAD and CN, AEC, AGC and Noise Suppressor
	 * ------------------------------------------------------------------------*/	
	
	public static int setEC (boolean enable, ECParamsAC ECParams)
	{
		// EC settings take no channel. VAD, Rx AGC, Rx NS and AJB below take a channel, while EC,
		// Tx AGC and Tx NS do not.
		return AudioEngineAC.setEC(enable, ECParams);		
	}	
	
	public static int getEC (Boolean enable, ECParamsAC ECParams)
	{
		return AudioEngineAC.getEC(enable, ECParams);				
	}

	public static int setVad (int channel, boolean enable, VADParamsAC VADParams)
	{
		// VAD is switched per channel together with its params in one call.
		return AudioEngineAC.setVad(channel, enable, VADParams);				
	}
	
	public static int getVad (int channel, Boolean enable, VADParamsAC VADParams)
	{
		return AudioEngineAC.getVad(channel, enable, VADParams);						
	}
	
	public static int setTxAGC (boolean enable, AGCModeAC AGCMode)
	{
		// Tx AGC takes no channel and Rx AGC takes one. The on/off flag with its AGCModeAC and the
		// AGCParamsAC config go through separate calls.
		return AudioEngineAC.setTxAGC(enable, AGCMode);					
	}	

	public static int getTxAGC (Boolean enable, AGCModeAC AGCMode)
	{
		return AudioEngineAC.getTxAGC(enable, AGCMode);									
	}
	
	public static int setRxAGC (int channel, boolean enable, AGCModeAC AGCMode)	
	{
		return AudioEngineAC.setRxAGC(channel, enable, AGCMode);									
	}
	
	public static int getRxAGC (int channel, Boolean enable, AGCModeAC AGCMode)  
	{
		return AudioEngineAC.getRxAGC(channel, enable, AGCMode);											
	}
	
	public static int setTxAGCConfig (AGCParamsAC AGCParams)
	{	
		// AGCParamsAC starts with a TargetEnergy of 19, so an instance nobody has changed sends
		// 19.
		return AudioEngineAC.setTxAGCConfig(AGCParams);												
	} 
	
	public static int getTxAGCConfig (AGCParamsAC AGCParams)					
	{		
		return AudioEngineAC.getTxAGCConfig(AGCParams);															
	} 
	
	public static int setRxAGCConfig (int channel, AGCParamsAC AGCParams)					
	{					
		return AudioEngineAC.setRxAGCConfig(channel, AGCParams);																		
	} 			
	
	public static int getRxAGCConfig (int channel, AGCParamsAC AGCParams)					
	{					
		return AudioEngineAC.getRxAGCConfig(channel, AGCParams);																				
	} 			
		
	public static int setAJB (int channel, AJBParamsAC AJBParams)					
	{					
		// AJBParamsAC starts at 7, 30 and 1000, so a fresh instance passed here carries those
		// three values to the engine.
		return AudioEngineAC.setAJB(channel, AJBParams);																				
	} 
	
	public static int getAJB (int channel, AJBParamsAC AJBParams)					
	{					
		return AudioEngineAC.getAJB(channel, AJBParams);																				
	} 		
	
	
	/* ------------------------------------------------------------------------
	 * 		 Media Loop Redundancy
	 * ------------------------------------------------------------------------*/	
	
	public static int SetMLRedundancy (int channel, MLRParamsAC MLRParams) 
    {
		// One MLRParamsAC per call, forwarded with the channel unchanged.
		return AudioEngineAC.SetMLRedundancy(channel, MLRParams);
	}
	
	public static int GetMLRedundancy (int channel, MLRParamsAC MLRParams)
	{
		return AudioEngineAC.GetMLRedundancy(channel, MLRParams);
	}
	
	/* ------------------------------------------------------------------------
	 * 		 Noise Suppression
	 * ------------------------------------------------------------------------*/	
	
	public static int SetTxNS (boolean enable, NSParamsAC NSParams)
    {
		// Maps to the engine's lowercase setTxNS. The Rx variants put channel last, unlike most
		// methods here, where it comes first.
		return AudioEngineAC.setTxNS(enable,NSParams);
	}
	
	public static int 	setRxNS (boolean enable, NSParamsAC NSParams, int channel) 									
	{
		return AudioEngineAC.setRxNS(enable, NSParams, channel);																						
	}
	
	public static int 	getTxNS (Boolean enable, NSParamsAC NSParams)				
    {
		return AudioEngineAC.getTxNS(enable, NSParams);
	}
	
	public static int 	getRxNS (Boolean enable, NSParamsAC NSParams, int channel)							
	{
		return AudioEngineAC.getRxNS(enable, NSParams,channel);																										
	}
	
	
    /* ------------------------------------------------------------------------
	 * 		 QoS measurement ACAPI
	 * ------------------------------------------------------------------------*/	
	
    public static int setQoSStatus (int channel,boolean enable)
	{
		// QoS and QoE are each switched on per channel, and their getters take the score as an
		// Integer argument.
		return AudioEngineAC.setQoSStatus(channel,enable);	
	}	
	
	public static int getQoSStatus (int channel,Integer QoSScore)
	{
		return AudioEngineAC.getQoSStatus(channel,QoSScore);	
	}
	
    public static int setQoEStatus (int channel,boolean enable)
	{
		return AudioEngineAC.setQoEStatus(channel,enable);	
	}
	
	public static int getQoEStatus (int channel,Integer QoEScore)
	{
		return AudioEngineAC.getQoEStatus(channel,QoEScore);	
	}

	/* ------------------------------------------------------------------------
	 * 		 Network Statistics
	 * ------------------------------------------------------------------------*/	
	
	
    public static int getNetworkStatistics(int channel, NetworkStatisticsAC NetParams) 
	{
    	// A method that returns only an int can hand statistics back only through the
    	// NetworkStatisticsAC instance passed in.
    	return AudioEngineAC.getNetworkStatistics(channel, NetParams);
	}
	
    public static int SetRTCPXR (int channel, boolean enableReports, boolean enablePackets)
    {
    	// enableReports and enablePackets are two separate flags, forwarded to the engine in that
    	// order.
    	return AudioEngineAC.SetRTCPXR(channel,enableReports,enablePackets);
    }
    
    // RTCP XR Alerts support
    
    public static int SetRTCPXRAlerts (int channel, boolean enable, RtcpXrAlertsParamsAC RTCPXRAlertsParams)
    {
    	// Alerts are enabled per channel here, but their callback below is registered with no
    	// channel.
    	return AudioEngineAC.SetRTCPXRAlerts(channel,enable,RTCPXRAlertsParams);
    }
    
	public static int RegisterRtcpXrAlertWrapperCallback(RtcpXrAlertWrapperCallbackAC callbacks)
	{
		// Alert, report, QoS report and QoE report callbacks each have a register call and an
		// argument-less remove call.
		return AudioEngineAC.RegisterRtcpXrAlertWrapperCallback(callbacks);
	}
	
    public static int RegisterRtcpXrReportWrapperCallback(RtcpXrReportWrapperCallbackAC callbacks)
	{
		return AudioEngineAC.RegisterRtcpXrReportWrapperCallback(callbacks);
	}
    
    public static int RemoveRtcpXrAlertWrapperCallback()
	{
		return AudioEngineAC.RemoveRtcpXrAlertWrapperCallback();
	}
	
    public static int RemoveRtcpXrReportWrapperCrallback()
	{
		return AudioEngineAC.RemoveRtcpXrReportWrapperCallback();
	}

    public static int RegisterQoSReportWrapperCallback(QoSReportWrapperCallbackAC callbacks)
   	{
   		// QoS and QoE report callbacks are registered once, while setQoSStatus and setQoEStatus
   		// switch measurement per channel.
   		return AudioEngineAC.RegisterQoSReportWrapperCallback(callbacks);
   	}
   	
       public static int RemoveQoSReportWrapperCrallback()
   	{
   		return AudioEngineAC.RemoveQoSReportWrapperCallback();
   	}

       public static int RegisterQoEReportWrapperCallback(QoEReportWrapperCallbackAC callbacks)
   	{
   		return AudioEngineAC.RegisterQoEReportWrapperCallback(callbacks);
   	}
   	
       public static int RemoveQoEReportWrapperCrallback()
  	{
  		// Like every method in this class, it returns the engine's int result unchanged.
  		return AudioEngineAC.RemoveQoEReportWrapperCallback();
  	}
}
