/*
 * Routes every voice-engine operation to one of two back ends, AudioEngineACAdapter or the natives
 * in AudioEngineGips, by reading the static type field on each call. The expected order is: set
 * the type, call init, create or start a channel, pass the returned channel number into the
 * per-channel calls, then stop, terminate and deinit. AC failures arrive as AudioEngineACException
 * and error turns them into a logged, returned code. GIPS calls return their own codes directly.
 * Some operations exist on one engine only and return 0 or -1, or do nothing, on the other.
 */
package com.oblezo.android.media;

import android.content.Context;

import com.ixlator.android.media.auxiliary.AudioRouteChangeWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.AudioRoutesWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.EnumsAC;
import com.ixlator.android.media.auxiliary.NetworkStatisticsAC;
import com.ixlator.android.media.auxiliary.OPUSParamsAC;
import com.ixlator.android.media.auxiliary.QoSReportWrapperCallbackAC;
import com.oblezo.android.media.service.MVRTCPStatistics;
import com.oblezo.android.media.service.MVSRTPParams;
import com.oblezo.android.media.service.OpusCodecConfiguration;
import com.oblezo.android.media.service.SilkCodecConfiguration;
import com.oblezo.mvutil.Log;

/**
 * Static entry point to the Voice Engine; calls are delegated to AudioEngineACAdapter (AC) or to the
 * GIPS natives in AudioEngineGips (GIPS), chosen by the ve_type setting. Methods returning int give 0
 * on success, otherwise the engine's error code.
 */
public class AudioEngine
{
    private static final String TAG = "AudioEngine";

    /** Length in ms of a DTMF tone sent on a channel. */
    private static final int DTMF_TONE_MS = 200;

    /**
     * These are the values the dispatch switches test. A new value would make every
     * value-returning method below throw IllegalStateException and every void one silently do
     * nothing until it gets a case.
     */
    public enum VeType
    {
        AC, GIPS
    }

    /** Which side of the call a gain applies to. */
    public enum Scope
    {
        /**
         * In this class only MIC is ever passed, by setAGCStatus.
         */
        MIC, SPEAKER
    }

    /**
     * Codec indexes passed to startChannel; the first seven are the GIPS engine's codec numbers.
     */
    private static final String[] MIMES = { null, "PCMA", "PCMU", "G729", "ISAC", "ILBC", "G722", "IPCMWB", "GSM", "SILK", "OPUS", "L16" };

    /**
     * Static and shared process-wide; every call below dispatches on this value, so change it
     * before init and not while channels are open.
     */
    private static VeType type = VeType.AC;

    /**
     * Play state kept for AC. startPlayFile sets it from its result and stopPlayFile clears it, so
     * it reflects only the last start or stop made through this class. For GIPS, isFilePlaying
     * asks the engine instead.
     */
    private static boolean filePlaying;
    /**
     * Set only when type is AC; setChannelNotActive replaces the callback and the timeout together
     * in one call.
     */
    private static RTPChannelNotActive channelNotActiveCallback;
    private static int channelNotActiveTimeout;

    /**
     * Takes effect on the very next call of any method. Nothing already opened on the previous
     * engine is closed or moved over.
     */
    public static void setVeType(VeType veType)
    {
        type = veType;
        Log.i(TAG, "Voice Engine type set to " + type);
    }

    public static VeType getVeType()
    {
        return type;
    }

    /**
     * Slot 0 holds no codec, so only 1 to MIMES.length - 1 (1 to 11) are accepted. For example
     * getMime(10) returns "OPUS", while 0 or 12 throw IllegalArgumentException.
     */
    public static String getMime(int codecIdx)
    {
        if (codecIdx <= 0 || codecIdx >= MIMES.length)
            throw new IllegalArgumentException("Unknown mime for codec index: " + codecIdx);
        return MIMES[codecIdx];
    }

    /**
     * Linear search from index 1, which skips the null slot, using a case-insensitive match, so
     * "opus" and "OPUS" both give 10. A null or unlisted name matches nothing and throws
     * IllegalArgumentException.
     */
    public static int getCodecIndex(String mime)
    {
        for (int i = 1; i < MIMES.length; i++) {
            if (MIMES[i].equalsIgnoreCase(mime))
                return i;
        }
        throw new IllegalArgumentException("Unknown codec for mime name: " + mime);
    }

    /**
     * Shared AC failure path: it logs the code and description, then hands the code back so
     * callers can return it as their own result.
     */
    private static int error(AudioEngineACException e)
    {
        Log.e(TAG, "AC engine error " + e.getErrorCode() + ": " + e.getErrorDescription());
        return e.getErrorCode();
    }

    /**
     * Returns 0 when the AC adapter initialises without an exception, otherwise the AC error code.
     * GIPS gets the app's package name and false, and its return code passes straight through.
     */
    public static int init(Context context)
    {
        switch (type) {
            case AC:
                try {
                    AudioEngineACAdapter.init(context);
                    return 0;
                } catch (AudioEngineACException e) {
                    return error(e);
                }
            case GIPS:
                return AudioEngineGips.init(context, context.getPackageName(), false);
            default:
                throw new IllegalStateException("Unknown Voice Engine type! " + type);
        }
    }

    /**
     * Returns nothing, so an AC error is only logged here.
     */
    public static void deinit()
    {
        switch (type) {
            case AC:
                try {
                    AudioEngineACAdapter.terminateEngine();
                } catch (AudioEngineACException e) {
                    error(e);
                }
                break;
            case GIPS:
                AudioEngineGips.deinit();
                break;
        }
    }

    /** Returns the new channel, or -1. */
    public static int createChannel()
    {
        switch (type) {
            case AC:
                try {
                    return AudioEngineACAdapter.createChannel();
                } catch (AudioEngineACException e) {
                    error(e);
                    return -1;
                }
            // GIPS opens its global channel. terminateChannel later closes it without using the
            // channel number.
            case GIPS:
                return AudioEngineGips.openGlobalChannel();
            default:
                throw new IllegalStateException("Unknown Voice Engine type! " + type);
        }
    }

    /**
     * Only the AC adapter registers a mime and payload type per channel; for GIPS this call does
     * nothing.
     */
    public static void initCodec(int channel, String mime, int payloadType)
    {
        if (type == VeType.AC)
            AudioEngineACAdapter.initCodec(channel, mime, payloadType);
    }

    public static void terminateChannel(int channel)
    {
        switch (type) {
            case AC:
                try {
                    AudioEngineACAdapter.terminateChannel(channel);
                } catch (AudioEngineACException e) {
                    error(e);
                }
                break;
            // The channel argument is ignored; GIPS closes the global channel that createChannel
            // opened.
            case GIPS:
                AudioEngineGips.closeGlobalChannel();
                break;
        }
    }

    /**
     * GIPS has no QoS report, so both register and remove answer 0 there without doing anything.
     */
    public static int registerQoSReportCallback(QoSReportWrapperCallbackAC callback)
    {
        return type == VeType.AC ? AudioEngineACAdapter.registerQoSReportCallback(callback) : 0;
    }

    public static int removeQoSReportCallback()
    {
        return type == VeType.AC ? AudioEngineACAdapter.removeQoSReportCallback() : 0;
    }

    /**
     * GIPS uses these bounds in changeVolume. On AC a failure returns the error code in place of a
     * volume.
     */
    public static int getMaxVolume()
    {
        switch (type) {
            case AC:
                try {
                    return AudioEngineACAdapter.getMaxVolume();
                } catch (AudioEngineACException e) {
                    return error(e);
                }
            case GIPS:
                return AudioEngineGips.getMaxVolume();
            default:
                throw new IllegalStateException("Unknown Voice Engine type! " + type);
        }
    }

    public static int getMinVolume()
    {
        switch (type) {
            case AC:
                try {
                    return AudioEngineACAdapter.getMinVolume();
                } catch (AudioEngineACException e) {
                    return error(e);
                }
            case GIPS:
                return AudioEngineGips.getMinVolume();
            default:
                throw new IllegalStateException("Unknown Voice Engine type! " + type);
        }
    }

    /** The volume is global; the channel is not used. */
    public static int getVolume(int channel)
    {
        switch (type) {
            case AC:
                try {
                    return AudioEngineACAdapter.getAnalogGain();
                } catch (AudioEngineACException e) {
                    return error(e);
                }
            case GIPS:
                return AudioEngineGips.getVolume();
            default:
                throw new IllegalStateException("Unknown Voice Engine type! " + type);
        }
    }

    /**
     * On AC this sets the analog gain, which is the same value getVolume reads back.
     */
    public static int setVolume(int volume)
    {
        switch (type) {
            case AC:
                try {
                    AudioEngineACAdapter.setAnalogGain(volume);
                    return 0;
                } catch (AudioEngineACException e) {
                    return error(e);
                }
            case GIPS:
                return AudioEngineGips.setVolume(volume);
            default:
                throw new IllegalStateException("Unknown Voice Engine type! " + type);
        }
    }

    /** direction 1 raises the volume one step, 0 lowers it. */
    public static int changeVolume(int direction)
    {
        switch (type) {
            case AC:
                try {
                    AudioEngineACAdapter.changeVolume(direction);
                    return 0;
                } catch (AudioEngineACException e) {
                    return error(e);
                }
            case GIPS:
                // GIPS steps by one here, and any direction other than 1 lowers the volume. With
                // volume 5 and a range of 0 to 10, direction 1 gives 6, which is set. At 10 the
                // result would be 11, past the max, so nothing is set and 0 is returned.
                int volume = AudioEngineGips.getVolume() + (direction == 1 ? 1 : -1);
                if (volume < AudioEngineGips.getMinVolume() || volume > AudioEngineGips.getMaxVolume())
                    return 0;
                return AudioEngineGips.setVolume(volume);
            default:
                throw new IllegalStateException("Unknown Voice Engine type! " + type);
        }
    }

    /**
     * Sets DSCP marking on both engines; no AC exception is caught on this path.
     */
    public static void setTOS(boolean enable, int dscp)
    {
        switch (type) {
            case AC:
                AudioEngineACAdapter.setTOS(enable, dscp);
                break;
            case GIPS:
                AudioEngineGips.setTOS(enable, dscp);
                break;
        }
    }

    /**
     * AC applies VAD to the given channel, while the GIPS call takes no channel at all.
     */
    public static void setVADStatus(int channel, boolean enable, int mode, boolean disableDTX)
    {
        switch (type) {
            case AC:
                try {
                    AudioEngineACAdapter.setVADStatus(channel, enable, mode, disableDTX);
                } catch (AudioEngineACException e) {
                    error(e);
                }
                break;
            case GIPS:
                AudioEngineGips.setVADStatus(enable, mode, disableDTX);
                break;
        }
    }

    public static void setNSStatus(boolean enable, int mode)
    {
        switch (type) {
            case AC:
                try {
                    AudioEngineACAdapter.setNSStatus(enable, mode);
                } catch (AudioEngineACException e) {
                    error(e);
                }
                break;
            case GIPS:
                AudioEngineGips.setNSStatus(enable, mode);
                break;
        }
    }

    /**
     * AC applies AGC to the microphone side only, through Scope.MIC.
     */
    public static void setAGCStatus(boolean enable, int mode)
    {
        switch (type) {
            case AC:
                try {
                    AudioEngineACAdapter.setAGCStatus(enable, mode, Scope.MIC);
                } catch (AudioEngineACException e) {
                    error(e);
                }
                break;
            case GIPS:
                AudioEngineGips.setAGCStatus(enable, mode);
                break;
        }
    }

    /**
     * AC takes only the on/off flag; mode, aesMode and aesAttn reach GIPS only.
     */
    public static void setECStatus(boolean enable, int mode, int aesMode, int aesAttn)
    {
        switch (type) {
            case AC:
                AudioEngineACAdapter.setECStatus(enable);
                break;
            case GIPS:
                AudioEngineGips.setECStatus(enable, mode, aesMode, aesAttn);
                break;
        }
    }

    public static boolean isFilePlaying()
    {
        return type == VeType.GIPS ? AudioEngineGips.isFilePlaying() : filePlaying;
    }

    /**
     * An AC failure is logged and reported as false.
     */
    public static boolean isLoudspeaker()
    {
        switch (type) {
            case AC:
                try {
                    return AudioEngineACAdapter.isLoudspeaker();
                } catch (AudioEngineACException e) {
                    error(e);
                    return false;
                }
            case GIPS:
                return AudioEngineGips.isLoudspeaker();
            default:
                throw new IllegalStateException("Unknown Voice Engine type! " + type);
        }
    }

    /** Plays a DTMF tone locally. */
    public static int playDtmf(int event, int lengthMs)
    {
        switch (type) {
            case AC:
                try {
                    AudioEngineACAdapter.playTone(event, lengthMs);
                    return 0;
                } catch (AudioEngineACException e) {
                    return error(e);
                }
            case GIPS:
                // GIPS plays the event with its own length; lengthMs is used only by AC.
                return AudioEngineGips.playDtmf(event);
            default:
                throw new IllegalStateException("Unknown Voice Engine type! " + type);
        }
    }

    /**
     * Sends a DTMF event on the channel; AC sends it out of band (RFC 2833 events) when outOfBand, else in
     * band; GIPS gets the flag as its playback argument.
     */
    public static int sendDtmf(int channel, int event, boolean outOfBand)
    {
        switch (type) {
            case AC:
                try {
                    // The AC tone length is always DTMF_TONE_MS (200 ms), whatever length a caller
                    // might want.
                    AudioEngineACAdapter.sendTone(channel, event, DTMF_TONE_MS, outOfBand);
                    return 0;
                } catch (AudioEngineACException e) {
                    return error(e);
                }
            case GIPS:
                return AudioEngineGips.sendDtmf(channel, event, outOfBand);
            default:
                throw new IllegalStateException("Unknown Voice Engine type! " + type);
        }
    }

    /** Only GIPS has a global encryption switch; AC encrypts per channel through SRTP. */
    public static int setEncryption(boolean enable)
    {
        return type == VeType.GIPS ? AudioEngineGips.setEncryption(enable) : 0;
    }

    /** Only GIPS needs ISAC switched on; AC takes it from the channel's codec list. */
    public static int useCodecISAC(boolean enable)
    {
        return type == VeType.GIPS ? AudioEngineGips.useCodecISAC(enable) : 0;
    }

    public static int setHold(int channel, boolean hold)
    {
        switch (type) {
            case AC:
                try {
                    AudioEngineACAdapter.setHold(channel, hold);
                    return 0;
                } catch (AudioEngineACException e) {
                    return error(e);
                }
            case GIPS:
                return AudioEngineGips.setHold(channel, hold);
            default:
                throw new IllegalStateException("Unknown Voice Engine type! " + type);
        }
    }

    public static int setLoudspeaker(boolean enable)
    {
        switch (type) {
            case AC:
                try {
                    AudioEngineACAdapter.setLoudspeaker(enable);
                    return 0;
                } catch (AudioEngineACException e) {
                    return error(e);
                }
            case GIPS:
                return AudioEngineGips.setLoudspeaker(enable);
            default:
                throw new IllegalStateException("Unknown Voice Engine type! " + type);
        }
    }

    public static int setMute(int channel, boolean enable)
    {
        switch (type) {
            case AC:
                try {
                    AudioEngineACAdapter.muteAudioChannel(channel, enable);
                    return 0;
                } catch (AudioEngineACException e) {
                    return error(e);
                }
            case GIPS:
                return AudioEngineGips.setMute(channel, enable);
            default:
                throw new IllegalStateException("Unknown Voice Engine type! " + type);
        }
    }

    /** Returns the started channel, or -1. */
    public static int startChannel(String remoteHost, int remotePort, int localPort, int sendCodec, short sendPt,
                                   boolean useOutDtmf2833, int outDtmfPt, short ptime, boolean vadcng)
    {
        // The arguments pass unchanged and in the same order to either engine. sendCodec is a
        // MIMES index, for example 10 for OPUS or 1 for PCMA.
        switch (type) {
            case AC:
                try {
                    return AudioEngineACAdapter.startChannel(remoteHost, remotePort, localPort, sendCodec, sendPt, useOutDtmf2833, outDtmfPt, ptime, vadcng);
                } catch (AudioEngineACException e) {
                    error(e);
                    return -1;
                }
            case GIPS:
                return AudioEngineGips.startChannel(remoteHost, remotePort, localPort, sendCodec, sendPt, useOutDtmf2833, outDtmfPt, ptime, vadcng);
            default:
                throw new IllegalStateException("Unknown Voice Engine type! " + type);
        }
    }

    public static int stopChannel(int channel)
    {
        switch (type) {
            case AC:
                try {
                    AudioEngineACAdapter.stopChannel(channel);
                    return 0;
                } catch (AudioEngineACException e) {
                    return error(e);
                }
            case GIPS:
                return AudioEngineGips.stopChannel(channel);
            default:
                throw new IllegalStateException("Unknown Voice Engine type! " + type);
        }
    }

    /**
     * format and mixOption are EnumsAC.FileType and EnumsAC.MixOption names; repeat is the play
     * option (-1 loops).
     */
    public static int startPlayFile(String file, String format, String mixOption, int repeat)
    {
        int ret;
        switch (type) {
            case AC:
                try {
                    // valueOf needs exact constant names and throws IllegalArgumentException, or
                    // NullPointerException for null, which the catch here does not take. A bad
                    // name therefore propagates to the caller and leaves filePlaying unchanged.
                    AudioEngineACAdapter.playFile(file, EnumsAC.FileType.valueOf(format), EnumsAC.MixOption.valueOf(mixOption), repeat);
                    ret = 0;
                } catch (AudioEngineACException e) {
                    ret = error(e);
                }
                break;
            case GIPS:
                // GIPS only knows loop or no loop: any nonzero repeat, for example -1, loops, and
                // 0 plays once.
                ret = AudioEngineGips.startPlayFile(file, repeat != 0);
                break;
            default:
                throw new IllegalStateException("Unknown Voice Engine type! " + type);
        }
        // Marks playing only on success, so a failed start also clears a flag left by an earlier
        // successful one.
        filePlaying = ret == 0;
        return ret;
    }

    public static int stopPlayFile()
    {
        // The flag is cleared before the engine is called, so it reads false even when the stop
        // itself fails.
        filePlaying = false;
        switch (type) {
            case AC:
                try {
                    AudioEngineACAdapter.stopPlayFile();
                    return 0;
                } catch (AudioEngineACException e) {
                    return error(e);
                }
            case GIPS:
                return AudioEngineGips.stopPlayFile();
            default:
                throw new IllegalStateException("Unknown Voice Engine type! " + type);
        }
    }

    public static int getNetworkStatistics(int channel, MVRTCPStatistics stat)
    {
        switch (type) {
            case AC:
                // AC fills a fresh NetworkStatisticsAC and copies its fields into the caller's
                // stat whatever ret is, so stat must be non-null on this path. GIPS fills stat
                // itself.
                NetworkStatisticsAC net = new NetworkStatisticsAC();
                int ret = AudioEngineACAdapter.getNetworkStatistics(channel, net);
                stat.fractionLost = net.getFractionLost();
                stat.cumulativeLost = net.getCumLost();
                stat.jitterSamples = net.getJitter();
                stat.rttMs = net.getRoundTrip();
                stat.packetsSent = net.getTransmitPacketCount();
                stat.bytesSent = net.getTransmitOctetCount();
                stat.packetsReceived = net.getReceivePacketCount();
                stat.bytesReceived = net.getReceiveOctetCount();
                return ret;
            case GIPS:
                return AudioEngineGips.getNetworkStatistics(channel, stat);
            default:
                throw new IllegalStateException("Unknown Voice Engine type! " + type);
        }
    }

    public static void setChannelNotActive(int timeout, RTPChannelNotActive callback)
    {
        if (type == VeType.GIPS) {
            AudioEngineGips.setChannelNotActive(timeout, callback);
        } else {
            // AC keeps the pair in this class's static fields, replacing any earlier pair.
            channelNotActiveTimeout = timeout;
            channelNotActiveCallback = callback;
        }
    }

    /** Local mixing: the channel is mixed with every other channel in the conference. */
    public static void addToConference(int channel)
    {
        // Conference mixing exists only on AC; on GIPS this call and removeFromConference do
        // nothing.
        if (type == VeType.AC)
            AudioEngineACAdapter.addToConference(channel);
    }

    public static void removeFromConference(int channel)
    {
        if (type == VeType.AC)
            AudioEngineACAdapter.removeFromConference(channel);
    }

    public static int setLocalSRTP(int channel, MVSRTPParams params)
    {
        // SRTP is handled per channel on AC only. GIPS gets -1 from all four SRTP calls, with
        // nothing changed.
        return type == VeType.AC ? AudioEngineACAdapter.setLocalSRTP(channel, params) : -1;
    }

    public static int setRemoteSRTP(int channel, MVSRTPParams params)
    {
        return type == VeType.AC ? AudioEngineACAdapter.setRemoteSRTP(channel, params) : -1;
    }

    public static int stopLocalSRTP(int channel)
    {
        return type == VeType.AC ? AudioEngineACAdapter.stopLocalSRTP(channel) : -1;
    }

    public static int stopRemoteSRTP(int channel)
    {
        return type == VeType.AC ? AudioEngineACAdapter.stopRemoteSRTP(channel) : -1;
    }

    public static void setSilkNBPayloadType(int payloadType)
    {
        // Unlike most calls, these SILK payload setters go to the AC adapter whatever type is set.
        AudioEngineACAdapter.setSilkNBPayloadType(payloadType);
    }

    public static void setSilkWBPayloadType(int payloadType)
    {
        AudioEngineACAdapter.setSilkWBPayloadType(payloadType);
    }

    public static int setLogLevel(int logLevel)
    {
        // Always returns 0; the level reaches only the AC adapter.
        if (type == VeType.AC)
            AudioEngineACAdapter.setLogLevel(logLevel);
        return 0;
    }

    public static int setUseIncomingRTP(int channel, boolean use)
    {
        // Always returns 0, and on GIPS nothing is changed.
        if (type == VeType.AC)
            AudioEngineACAdapter.setUseIncomingRTP(channel, use);
        return 0;
    }

    public static int registerAudioRoutesCallback(AudioRoutesWrapperCallbackAC callback)
    {
        // GIPS has no route callbacks, so all four register and unregister calls give -1 there.
        return type == VeType.AC ? AudioEngineACAdapter.registerAudioRoutesCallback(callback) : -1;
    }

    public static int unregisterAudioRoutesCallback()
    {
        return type == VeType.AC ? AudioEngineACAdapter.unregisterAudioRoutesCallback() : -1;
    }

    public static int registerAudioRouteChangeWrapperCallback(AudioRouteChangeWrapperCallbackAC callback)
    {
        return type == VeType.AC ? AudioEngineACAdapter.registerAudioRouteChangeWrapperCallback(callback) : -1;
    }

    public static int unregisterAudioRouteChangeWrapperCallback()
    {
        return type == VeType.AC ? AudioEngineACAdapter.unregisterAudioRouteChangeWrapperCallback() : -1;
    }

    /** 0 receiver, 1 speaker, 2 bluetooth; -1 when unknown. */
    public static int getCurrentAudioRoute()
    {
        return type == VeType.AC ? AudioEngineACAdapter.getCurrentAudioRoute() : -1;
    }

    public static int setAudioRoute(int route)
    {
        // GIPS can only switch the loudspeaker: route 1 turns it on, 0 or 2 turn it off, and its
        // result is returned.
        if (type == VeType.AC)
            return AudioEngineACAdapter.setAudioRoute(route);
        return AudioEngineGips.setLoudspeaker(route == 1);
    }

    public static void setSilkConfiguration(SilkCodecConfiguration silkParams)
    {
        // Forwarded to the AC adapter whatever type is set.
        AudioEngineACAdapter.setSilkParams(silkParams);
    }

    public static OPUSParamsAC getOpusConfiguration(int channel)
    {
        // Calls AC whatever type is set. On failure the error is logged and a new OPUSParamsAC is
        // returned, so this path never gives null.
        try {
            return AudioEngineACAdapter.getOpusParams(channel);
        } catch (AudioEngineACException e) {
            error(e);
            return new OPUSParamsAC();
        }
    }

    public static void setOpusConfiguration(OpusCodecConfiguration opusParams)
    {
        AudioEngineACAdapter.setOpusParams(opusParams);
    }

    public static int setCodecControl(int channel, boolean enable)
    {
        // GIPS has no codec control and gets -1.
        return type == VeType.AC ? AudioEngineACAdapter.setCodecControl(channel, enable) : -1;
    }
}
