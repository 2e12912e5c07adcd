/*
 * Declares the Java side of a native voice engine loaded from GIPSVEAndroidJavaWrapper. Its static
 * native methods cover init and teardown, channel start and stop, file playback, DTMF, and VAD,
 * EC, AGC and NS settings. They also cover TOS, volume, mute, hold, loudspeaker and RTCP
 * statistics. A few Java helpers sit on top: fixed volume bounds, a stored dead-channel callback
 * and timeout, a startChannel overload that sets VAD first, and a statistics wrapper.
 */
package com.oblezo.android.media;

import android.content.Context;

import com.oblezo.mvutil.Log;

class AudioEngineGips {
    /**
     * Integer codes grouped by prefix; in the NS_, AGC_ and EC_ groups 0 is UNCHANGED and 1 is
     * DEFAULT.
     */
    private static final int CHANNEL_SEND    = 1;
    private static final int CHANNEL_RECEIVE = 2;
    private static final int CHANNEL_SENDRECV= 3;
    private static final int NS_UNCHANGED =           0;
    private static final int NS_DEFAULT =             1;
    private static final int NS_CONFERENCE =          2;
    private static final int NS_LOW_SUPPRESSION =     3;
    private static final int NS_MODERATE_SUPPRESSION= 4;
    private static final int NS_HIGH_SUPPRESSION=     5;
    private static final int NS_VERY_HIGH_SUPPRESSION=6;
    private static final int AGC_UNCHANGED =          0;
    private static final int AGC_DEFAULT =            1;
    private static final int AGC_ADAPTIVE_ANALOG=     2;
    private static final int AGC_ADAPTIVE_DIGITAL=    3;
    private static final int AGC_FIXED_DIGITAL=       4;
    private static final int EC_UNCHANGED =           0;
    private static final int EC_DEFAULT =             1;
    private static final int EC_CONFERENCE =          2;
    private static final int EC_AEC =                 3;
    private static final int EC_AES =                 4;
    private static final int EC_AECM =                5;
    private static final int EC_NEC_IAD =             6;
    private static final int AES_DEFAULT =            0;
    private static final int AES_NORMAL =             1;
    private static final int AES_HIGH =               2;
    private static final int AES_ATTENUATE =          3;
    private static final int AES_NORMAL_SOFT_TRANS =  4;
    private static final int AES_HIGH_SOFT_TRANS =    5;
    private static final int AES_ATTENUATE_SOFT_TRANS=6;
    /**
     * VAD_CONVENTIONAL is the mode the Java startChannel overload passes to setVADStatus.
     */
    private static final int VAD_CONVENTIONAL=        0;
    private static final int VAD_AGGRESSIVE_LOW =     1;
    private static final int VAD_AGGRESSIVE_MID =     2;
    private static final int VAD_AGGRESSIVE_HIGH =    3;
    private static final int CODEC_PCMA = 1;
    private static final int CODEC_PCMU = 2;
    private static final int CODEC_G729 = 3;
    private static final int CODEC_ISAC = 4;
    private static final int CODEC_ILBC = 5;
    private static final int CODEC_G722 = 6;
    private static final int CODEC_IPCMWB=7;

    private static final String  TAG = "GIPS_VE";

    // Load the native GIPS library
    static {
    	// A load failure is logged and the Error swallowed, so the class still initializes, but
    	// any native call then throws UnsatisfiedLinkError.
    	Log.d(TAG, "Loading GIPS");
    	try {
    		System.loadLibrary("GIPSVEAndroidJavaWrapper");
    	} catch (Error e) {
    		Log.e(TAG, "Cannot load the GIPS Audio Engine library !!!", e);
    	}
    }
    
    native static int deinit();
    
    native static boolean isLoudspeaker();
    
    native static int init(Context ctx, String name, boolean compress);
    /**
     * Eight-argument native form; the nine-argument Java overload below passes short sendPt and
     * ptime, which widen to int here.
     */
    native static int startChannel(String remoteHost, int remotePort, int localPort, int sendCodec, int sendPt, boolean useOutDtmf2833, int outDtmfPt, int ptime);
    /**
     * The Ext form adds an explicit channel and local host; the Sec form further adds SRTP key and
     * salt strings.
     */
    native static int startChannelExt(int channel, String remoteHost, String localHost, int remotePort, int localPort, int sendCodec, int sendPt, boolean useOutDtmf2833, int outDtmfPt, int ptime);
    native static int startChannelSec(int channel, String remoteHost, String localHost, int remotePort, int localPort, int sendCodec, int sendPt, boolean useOutDtmf2833, int outDtmfPt, int ptime, String srtpKey, String srtpSalt);
    
    native static int startPlayFile(String file, boolean loop);
    native static int stopPlayFile();
    native static boolean isFilePlaying();
    native static int useCodecISAC(boolean enable);
    native static int openGlobalChannel();
    native static int setEncryption(boolean enable);
    native static int getGlobalChannel();
    native static int getAudioChannel();
    native static void closeGlobalChannel();
    native static void setVADStatus(boolean enable, int mode, boolean disableDTX);
    native static void setECStatus(boolean enable, int mode, int type, int delay);
    native static void setAGCStatus(boolean enable, int mode);
    native static int playDtmf(int event);
    native static int sendDtmf(int channel, int event, boolean playback);
    native static void setNSStatus(boolean enable, int mode);
    native static void setTOS(boolean enable, int serviceType);
    native static int preparePlay();
    native static int unpreparePlay();
    native static int getVolume();
    native static int getRTCPStatistics(int audioChannel, RTCPStatistics networkStatistics);
    native static int setHold(int channel, boolean setOnHold);
    native static int setVolume(int volumeIndex);
    native static int setLoudspeaker(boolean enable);
    native static int setMute(int channel, boolean enable);
    native static int stopChannel(int channel);
    
    /**
     * Fixed volume bounds of 0 to 255, answered in Java without asking the native engine.
     */
    static int getMaxVolume() {
        return 255;
    }
     
    static int getMinVolume() {
        return 0;
    }
     
    /**
     * Java-side state only: setChannelNotActive stores these and returns 0 without making a native
     * call.
     */
    private static RTPChannelNotActive channelNotActiveCallback;
    private static int channelNotActiveTimeout;
     
    static int setChannelNotActive(int timeout, RTPChannelNotActive callback) {
        channelNotActiveTimeout  = timeout;
        channelNotActiveCallback = callback;
        return 0;
    }
     
    /**
     * Applies VAD first, on or off per vadcng, with conventional mode and DTX not disabled, so the
     * setting is in place when the channel opens. With eight arguments the call below resolves to
     * the native startChannel, and its result is returned.
     */
    static int startChannel(String remoteHost, int remotePort, int localPort, int sendCodec, short sendPt, 
                            boolean useOutDtmf2833, int outDtmfPt, short ptime, boolean vadcng) {
        setVADStatus(vadcng, AudioEngineGips.VAD_CONVENTIONAL, false);
        return startChannel(remoteHost, remotePort, localPort, sendCodec, sendPt, useOutDtmf2833, outDtmfPt, ptime);
    }

    /**
     * Delegates to getRTCPStatistics with the same channel and statistics object and returns its
     * int result unchanged.
     */
    public static int getNetworkStatistics(int channel, RTCPStatistics networkStats){
        return getRTCPStatistics(channel, networkStats);
    }
}
