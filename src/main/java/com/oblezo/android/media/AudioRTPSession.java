/*
 * Drives one audio call leg through a remote audio engine service obtained from
 * AudioEngineConnection. start picks codec settings from the negotiated SDP codec, opens an engine
 * channel, and optionally installs SRTP keys and subscribes to QoS reports; close tears these down
 * in reverse order. The channel field holds the engine's channel id, which is -1 after a failure
 * or a close, and each per-channel engine call uses it. Device audio state (vibrate, ringer,
 * routing) is switched by setAudioInCall and restored by setAudioNormal, guarded by the static
 * audioInCall flag shared by all sessions. Engine calls that fail or find no service are logged
 * rather than thrown.
 */
package com.oblezo.android.media;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.RemoteException;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.media.service.IAudioEngineService;
import com.oblezo.android.media.service.IQosCallback;
import com.oblezo.android.media.service.MVSRTPParams;
import com.oblezo.android.media.service.OpusCodecConfiguration;
import com.oblezo.android.media.service.SilkCodecConfiguration;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;
import com.oblezo.sdp.util.CryptoAttr;
import com.oblezo.sdp.util.OpusFmtpParam;
import com.oblezo.sdp.util.UsingCodec;

import java.util.List;

public class AudioRTPSession extends RTPSession {
    private static final String TAG = "RTP";

    /**
     * Single UI listener shared by every session; QoS scores from any channel are forwarded to it,
     * and while it is null reports are only logged.
     */
    private static IQosCallback uiQosCallback = null;
    /**
     * Engine channel id returned by startChannel; -1 after a failed start or after close, and
     * passed to every per-channel engine call in this class.
     */
    public int channel;
    /**
     * Set true by start only when an outgoing telephone-event codec is negotiated; sendDtmf(int)
     * passes it on as the out-of-band flag.
     */
    private boolean useOutDtmf2833;
    /**
     * True only after both local and remote SRTP parameters were accepted by the engine; close
     * checks it to decide whether to call stopSrtp.
     */
    private boolean isSrtp = false;

    /**
     * Static so the device audio switch happens once however many sessions exist; setAudioInCall
     * and setAudioNormal each act only when the flag holds the opposite value.
     */
    public static boolean audioInCall = false;

    /**
     * Binder stub handed to the engine in start; it reads uiQosCallback at report time, so a
     * listener registered after the channel started still receives scores.
     */
    private IQosCallback channelQosCallback = new IQosCallback.Stub() {

        @Override
        public void QoSReportWrapperCallback(int channel, int QoSScore) throws RemoteException {
            Log.d(TAG, "AudioRTPSession: QoSReportWrapperCallback: " + QoSScore);
            if (uiQosCallback != null) {
                uiQosCallback.QoSReportWrapperCallback(channel, QoSScore);
            }
        }
    };

    /**
     * Replaces any earlier listener; only one is kept.
     */
    public static void registerChannelQualityOfServiceCallback(IQosCallback callback) {
        uiQosCallback = callback;
    }

    /**
     * Clears the listener whatever argument is passed; the argument is not compared with the
     * stored one.
     */
    public static void unregisterChannelQualityOfServiceCallback(IQosCallback callback) {
        uiQosCallback = null;
    }



    /**
     * Lets callers holding an untyped reference close a session; null or an object of any other
     * type is ignored.
     */
    public static void close(Object AudioRTPSessionObject) {
        if (AudioRTPSessionObject != null && AudioRTPSessionObject instanceof AudioRTPSession) {
            ((AudioRTPSession) AudioRTPSessionObject).close();
        }
    }

    /**
     * Saves the current ringer and notification vibrate settings in Prefs, turns both off, forces
     * normal ringer mode and routes audio to the earpiece. A second call while audioInCall is
     * already true does nothing, so the saved values are not overwritten with the already-off
     * ones.
     */
    public synchronized void setAudioInCall() {

        if (audioInCall == false) {
            audioInCall = true;
            AudioManager audioManager = (AudioManager) AndroidAdapter.getContext().getSystemService(Context.AUDIO_SERVICE);
            int vRing = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
            int vNotification = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);

            // save last setting to restore after call is ended
            Prefs.setLastVibrateTypeRingerSettings(vRing);
            Prefs.setLastVibrateTypeNotificationSettings(vNotification);

            // change default setting to be none vibrate, normal ringer mode
            audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
            audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF);
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            // Build.VERSION.SDK is the API level as a string; only levels below 5 get the explicit
            // in-call mode here.
            if (Integer.parseInt(Build.VERSION.SDK) < 5) {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }

            // When a call is on, the route has to be set first to be able
            // to switch the audio to the speaker later.
            // The output is routed to the earpiece.
            audioManager.setRouting(AudioManager.MODE_NORMAL, AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
            audioManager.setRouting(AudioManager.MODE_IN_CALL, AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);

        }
    }

    /**
     * Writes back the vibrate settings saved by setAudioInCall. It runs only when audioInCall is
     * true, so calling it twice, or without an earlier setAudioInCall, leaves the device
     * untouched.
     */
    public synchronized void setAudioNormal() {
        if (audioInCall == true) {
            audioInCall = false;
            AudioManager audioManager = (AudioManager) AndroidAdapter.getContext().getSystemService(Context.AUDIO_SERVICE);
            // End of call restore vibrate state in case it was changed.
            // For ring and event

            int vRing = Prefs.getLastVibrateTypeRingerSettings();
            int vNotification = Prefs.getLastVibrateTypeNotificationSettings();

            audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, vRing);
            audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, vNotification);

            if (Integer.parseInt(Build.VERSION.SDK) < 5) {
                // end of call, back to normal mode
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }
    }

    /******************************************************************************************************
     * Send a DTMF digit on the channel through the audio engine service.
     ******************************************************************************************************/

    @Override
    public void sendDtmf(int dtmf, boolean outofBand) {
        // Throwable is caught so that a dead service or a native error during DTMF never reaches
        // the caller; the failure is only logged.
        try {
            IAudioEngineService audioEngine = AudioEngineConnection.getService();
            if (audioEngine != null) {
                audioEngine.sendDtmf(channel, dtmf, outofBand);
            } else {
                Log.e(TAG, "Cannot send the DTMF. The Audio service is not running.");
            }

        } catch (Throwable e) {
            Log.e(TAG, "Cannot send the DTMF!", e);
        }
    }


    /**
     * Uses the out-of-band flag chosen by start, which is false if start never saw a DTMF codec.
     */
    public void sendDtmf(int dtmf) {
        sendDtmf(dtmf, useOutDtmf2833);
    }


    /**
     * Steps: pick the DTMF payload type, map the MIME to an engine codec index, apply
     * codec-specific settings, and start the channel. On -1 it stops channels 0 and 1 and retries
     * once, then enables adaptive control and QoS reports. inAudioCodecs is not read.
     */
    public synchronized void start(UsingCodec outAudioCodec, UsingCodec outDtmf, List inAudioCodecs) {

        // Payload type 101 is used when no telephone-event codec was negotiated; otherwise the
        // negotiated send PT replaces it. For example, a send PT of 96 gives dtmfPT 96.
        int dtmfPT = 101;
        if (outDtmf != null) {
            useOutDtmf2833 = true;
            dtmfPT = outDtmf.getSendPt();
        }

        int codex_index;
        String codexMime = outAudioCodec.getMime();

        try {
            // An unknown MIME aborts before the engine is touched, so channel keeps its previous
            // value.
            codex_index = AudioEngine.getCodecIndex(codexMime);
        } catch (Exception e) {
            Log.e(TAG, "Could not get codex index for " + codexMime, e);
            return;
        }

        // Passed to startChannel as the VAD/comfort-noise switch; only the G729 and OPUS branches
        // can turn it on.
        boolean enableCNG = false;

        try {

            IAudioEngineService audioEngine = AudioEngineConnection.getService();

            if (audioEngine == null) {
                Log.w(TAG, "The Audio Engine Service is unavailable (crashed?!)");
            }

            if (audioEngine != null) {

                // G729 need to configure VAD when SILENCE_SUPPRESSION is
                // enabled
                // when silence is detected the Annexb indicates to encode the
                // payload in silence frame
                if (codexMime.contains("G729")) {
                    enableCNG = setG729(outAudioCodec);
                    Log.d(TAG, "Setting VAD to " + enableCNG + "  with G729");

                } else if (codexMime.contains("SILK")) {
                    // SILK pushes its encoder parameters to the engine but leaves enableCNG false.
                    setSilk(audioEngine, outAudioCodec);

                } else if (codexMime.contains("OPUS")) {
                    enableCNG = setOpus(audioEngine, outAudioCodec);
                    Log.d(TAG, "Setting VAD to " + enableCNG + "  with OPUS");
                }

                Log.d(TAG, "--->>> Calling startChannel with " + outAudioCodec.toString());
                channel = audioEngine.startChannel(outAudioCodec.getRemoteHost(), outAudioCodec.getRemotePort(), outAudioCodec.getLocalPort(), codex_index, outAudioCodec.getSendPt(), useOutDtmf2833, dtmfPT, outAudioCodec.getSendPTime(), enableCNG);
                // A freshly started channel is plain RTP until setSRTP succeeds.
                isSrtp = false;
                Log.d(TAG, "--->>> Channel " + channel + " started");

            }

            // if failed need to close the channels and start again
            if (channel == -1 && audioEngine != null) {
                // Stops engine channels 0 and 1 and retries once with identical arguments; if the
                // retry also returns -1, the failure is only logged below.
                Log.e(TAG, "startChannel returned -1, close channel and retry");
                audioEngine.stopChannel(0);
                audioEngine.stopChannel(1);
                channel = audioEngine.startChannel(outAudioCodec.getRemoteHost(), outAudioCodec.getRemotePort(), outAudioCodec.getLocalPort(), codex_index, outAudioCodec.getSendPt(), useOutDtmf2833, dtmfPT, outAudioCodec.getSendPTime(), enableCNG);
            }

        } catch (Exception e) {
            Log.e(TAG, "cannot start channel", e);
            // Any exception here, including a RemoteException from a crashed service, leaves the
            // session marked as having no channel.
            channel = -1;
            return;
        }

        if (channel == -1) {
            Log.e(TAG, "start channel failed");
        } else {//register to Qos callback
            IAudioEngineService audioEngine = AudioEngineConnection.getService();
            if (audioEngine != null) {
                try {
                    // Adaptive codec control is set only for SILK and OPUS, using the
                    // enable_adaptive_codec resource.
                    if (codexMime.contains("SILK") || codexMime.contains("OPUS")) {
                        audioEngine.setCodecControl(channel, PicoUtils.getStringBoolean(R.string.enable_adaptive_codec));
                    }
                    // From here on, channelQosCallback receives this channel's scores until close
                    // removes it.
                    audioEngine.registerQoSReportCallback(channelQosCallback, channel);
                } catch (RemoteException e) {
                    Log.d(TAG, "oops: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Reads the engine's current OPUS configuration and overrides it with what the remote fmtp
     * asks for. It then writes the configuration back and returns whether DTX was requested, which
     * becomes the CNG flag for startChannel.
     */
    private boolean setOpus(IAudioEngineService audioEngine, UsingCodec outAudioCodec) throws RemoteException {
        boolean enableCNG = false;
        //Opus fmtp
        String remoteFmtp = outAudioCodec.getRemoteFmtp();
        // maxplaybackrate maps to a bandwidth index from 0 to 4 using the upper bounds 8000,
        // 12000, 16000 and 24000 Hz; for example, 16000 gives 2 and 48000 gives 4. For cbr,
        // useinbandfec and usedtx, a value of -1 leaves the engine's existing setting unchanged.
        OpusFmtpParam opusFmtpParam = new OpusFmtpParam(remoteFmtp);

        //opus:
        OpusCodecConfiguration opusConf = audioEngine.getOpusCodecConfiguration(0);

        //1st priority set by fmtp
        if (opusFmtpParam.maxplaybackrate<=8000)
            opusConf.maxBandWidth = 0;
        else if (opusFmtpParam.maxplaybackrate <= 12000)
            opusConf.maxBandWidth = 1;
        else if (opusFmtpParam.maxplaybackrate <= 16000)
            opusConf.maxBandWidth = 2;
        else if (opusFmtpParam.maxplaybackrate <= 24000)
            opusConf.maxBandWidth = 3;
        else
            opusConf.maxBandWidth = 4;

        //2nd priority set by fmtp
        if (opusFmtpParam.cbr != -1)
            opusConf.cbr = (opusFmtpParam.cbr == 1);

        //3rd priority set by fmtp
        if (opusFmtpParam.useinbandfec != -1)
            opusConf.inbandFEC = (opusFmtpParam.useinbandfec == 1);

        //4th priority set by fmtp
        if (opusFmtpParam.usedtx != -1) {
            // usedtx=1 turns on VAD/CNG for the channel; 0 or -1 keeps it off, since enableCNG
            // starts false.
            if (opusFmtpParam.usedtx == 1)
                enableCNG = true;
            else
                enableCNG = false;
        }

        // The configuration read from index 0 is written back whole, so any field not touched
        // above keeps the engine's value.
        audioEngine.setOpusCodecConfiguration(opusConf);

        return enableCNG;
    }

    /**
     * Chooses wideband or narrowband SILK settings from string resources. A clock rate of exactly
     * 16000 selects the wideband set, and any other rate selects the narrowband set.
     */
    private void setSilk(IAudioEngineService audioEngine, UsingCodec outAudioCodec) throws RemoteException {
        // silk_wb for 16000
        SilkCodecConfiguration silkCodecConfiguration = new SilkCodecConfiguration();
        if (outAudioCodec.getClockRate() == 16000) {
            silkCodecConfiguration.EncoderInternalSamplingRate = PicoUtils.getStringInteger(R.string.codec_silk_wb_encoder_internal_sampling_rate);
            silkCodecConfiguration.ForwardErrorCorrectionEnable = PicoUtils.getStringBoolean(R.string.codec_silk_wb_forward_error_correction_enable);
            silkCodecConfiguration.MaxAverageBitrate = PicoUtils.getStringInteger(R.string.codec_silk_wb_max_average_bitrate);
        } else {// silk_nb
            silkCodecConfiguration.EncoderInternalSamplingRate = PicoUtils.getStringInteger(R.string.codec_silk_nb_encoder_internal_sampling_rate);
            silkCodecConfiguration.ForwardErrorCorrectionEnable = PicoUtils.getStringBoolean(R.string.codec_silk_nb_forward_error_correction_enable);
            silkCodecConfiguration.MaxAverageBitrate = PicoUtils.getStringInteger(R.string.codec_silk_nb_max_average_bitrate);
        }

        audioEngine.setSilkCodecConfiguration(silkCodecConfiguration);
    }

    /**
     * Comfort noise stays on unless either side's fmtp contains annexb=no, and a null fmtp counts
     * as not refusing. For example, local null with remote annexb=yes gives true, while local
     * annexb=no gives false.
     */
    private boolean setG729(UsingCodec outAudioCodec) {
        boolean enableCNG;
        String remoteFmtp = outAudioCodec.getRemoteFmtp();
        String localFmtp = outAudioCodec.getLocalFmtp();

        // && binds tighter than ||, so each side's null check guards only its own contains call.
        if (localFmtp != null && localFmtp.contains("annexb=no") || remoteFmtp != null && remoteFmtp.contains("annexb=no"))
            enableCNG = false;
        else {
            enableCNG = true;
        }
        return enableCNG;
    }

    /**
     * Teardown order is: remove the QoS callback, stop SRTP, stop the engine channel, then restore
     * device audio. If stopChannel throws, the method returns early and setAudioNormal is skipped.
     * If the service is gone or channel is already -1, the audio state is still restored.
     */
    @Override
    public synchronized void close() {


        IAudioEngineService audioEngine = AudioEngineConnection.getService();

        //unregister to Qos callback
        if (audioEngine != null) {
            try {
                // Runs even when channel is already -1; a RemoteException is logged and teardown
                // continues.
                audioEngine.removeQoSReportCallback(channel);
            } catch (RemoteException e) {
                Log.d(TAG, "oops: " + e.getMessage());
            }
        }

        // SRTP is stopped while channel still holds the live id, because the stopChannel step
        // below resets it to -1.
        if (isSrtp)
            stopSrtp();

        try {
            if (audioEngine != null && channel != -1) {
                Log.d(TAG, "Calling stopChannel on " + channel);
                audioEngine.stopChannel(channel);
                // Marks the session closed so that a second close skips stopChannel.
                channel = -1;

            } else
                Log.w(TAG, "The Audio Engine Service is unavailable (crashed?)");

        } catch (Exception e) {
            Log.e(TAG, "stop channel failed", e);
            return;
        }

        setAudioNormal();
    }

    /**
     * Stops encryption in both directions. isSrtp is cleared only if both engine calls succeed, so
     * a failure leaves it set.
     */
    private void stopSrtp() {
        IAudioEngineService audioEngine = AudioEngineConnection.getService();

        if (audioEngine == null) {
            Log.w(TAG, "The Audio Engine Service is unavailable (crashed?!)");
        } else {

            try {
                audioEngine.stopLocalSRTP(channel);
                audioEngine.stopRemoteSRTP(channel);
                isSrtp = false;
            } catch (RemoteException e) {
                Log.d(TAG, "Remote excetonp: service crashed?");

            }
        }
    }


    /**
     * Sets the mute state on this session's channel in the engine; failures are logged and not
     * rethrown.
     */
    @Override
    public void setMute(boolean on) {
        try {
            Log.d(TAG, "setMute channel=" + channel + " mute=" + on);

            IAudioEngineService audioEngine = AudioEngineConnection.getService();
            if (audioEngine != null) {
                audioEngine.setMute(channel, on);
            } else {
                Log.e(TAG, "Cannot mute/unmute. The Audio service is not running.");
            }

        } catch (Exception e) {
            Log.e(TAG, "Could not set mute", e);
        }
    }


    /**
     * Passes the level to the engine without a channel id; no range check is done here.
     */
    public void setVolume(int newVolume) {

        try {
            Log.d(TAG, "setVolume " + newVolume);
            IAudioEngineService audioEngine = AudioEngineConnection.getService();
            if (audioEngine != null) {
                audioEngine.setVolume(newVolume);
            } else {
                Log.w(TAG, "The Audio Engine Service is unavailable (crashed?)");
            }

        } catch (Exception e) {
            Log.e(TAG, "Could not use setVolume", e);

        }
    }


    /**
     * Returns the engine's volume for this channel, or -1 when the service is missing or the call
     * throws; the initial 0 is never returned as a fallback.
     */
    public int getVolume() {
        try {
            Log.d(TAG, "get current volume ");
            int currVolume = 0;
            IAudioEngineService audioEngine = AudioEngineConnection.getService();
            if (audioEngine != null) {
                currVolume = audioEngine.getVolume(channel);

                return currVolume;
            } else {
                Log.w(TAG, "The Audio Engine Service is unavailable (crashed?)");
            }

        } catch (Exception e) {
            Log.e(TAG, "Could not use setVolume", e);

        }
        return -1;
    }


    /**
     * RTPSession's constructor calls init before this class's field initializers run, so any field
     * assigned here would be reset afterwards; the body is empty.
     */
    @Override
    public void init() {
    }




    /**
     * duplexMode and multicast are not used. The codec path runs first, and SRTP keys are
     * installed only when the codec is marked as encrypted, using the channel that start just
     * assigned.
     */
    @Override
    public void start(UsingCodec outAudioCodec, UsingCodec outCodec, DuplexMode duplexMode, boolean multicast) {

        start(outAudioCodec, outCodec, null);
        if (outAudioCodec.isCrypto()) {
            setSRTP(channel, outAudioCodec);
        }
    }


    /**
     * Adds this session's channel to the engine's conference mix; failures are only logged.
     */
    public void addToConference() {
        try {
            Log.d(TAG, "addToConference");
            IAudioEngineService audioEngine = AudioEngineConnection.getService();
            if (audioEngine != null) {
                audioEngine.addToConference(channel);
            } else {
                Log.w(TAG, "The Audio Engine Service is unavailable (crashed?)");
            }

        } catch (Exception e) {
            Log.e(TAG, "Could not use setVolume", e);

        }
    }

    /**
     * Counterpart of addToConference for the same channel id.
     */
    public void removeFromConference() {
        try {
            Log.d(TAG, "addToConference");
            IAudioEngineService audioEngine = AudioEngineConnection.getService();
            if (audioEngine != null) {
                audioEngine.removeFromConference(channel);
            } else {
                Log.w(TAG, "The Audio Engine Service is unavailable (crashed?)");
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not use setVolume", e);

        }
    }

    /**
     * Installs SRTP parameters for both directions only when local and remote crypto attributes
     * with key params are present and neither suite is rejected. Any missing piece is logged, and
     * the channel stays unencrypted.
     */
    private void setSRTP(int channel, UsingCodec outAudioCodec) {
        // digest (authentication tag) sizes of the local and remote suites
        int localcryptoAlgorithm = 0;
        int remotecryptoAlgorithm = 0;

        if (outAudioCodec != null && outAudioCodec.isCrypto()) {
            if (outAudioCodec.getCryptoLocal() != null && outAudioCodec.getCryptoLocal().getKeyParam() != null) {
                if (outAudioCodec.getCryptoRemote() != null && outAudioCodec.getCryptoRemote().getKeyParam() != null) {

                    // The key-and-salt bytes are copied into the engine parameters below as they
                    // are.
                    byte[] localKeyMaterial = outAudioCodec.getCryptoLocal().getKeyParam().getKeySaltBytes();
                    byte[] remoteKeyMaterial = outAudioCodec.getCryptoRemote().getKeyParam().getKeySaltBytes();

                    CryptoAttr.Suite localSuite = outAudioCodec.getCryptoLocal().getSuite();

                    //set local
                    switch (localSuite) {
                        case UNKNOWN_SUITE:
                            Log.e(TAG, "Unknown local SRTP encryption: UNKNOWN_SUITE ");
                            return;
                        // The suite suffix is the tag length in bits, stored here in bytes: 32
                        // bits gives 4 and 80 bits gives 10.
                        case AES_CM_128_HMAC_SHA1_32:
                            localcryptoAlgorithm = 4;
                            break;
                        case AES_CM_128_HMAC_SHA1_80:
                            localcryptoAlgorithm = 10;
                            break;
                        case F8_128_HMAC_SHA1_80:
                            Log.e(TAG, "Unknown local SRTP encryption: F8_128_HMAC_SHA1_80 ");
                            return;
                        // Any other suite leaves the size at 0 and setup continues.
                        default:
                            break;
                    }

                    CryptoAttr.Suite remoteSuite = outAudioCodec.getCryptoRemote().getSuite();

                    //set remote
                    switch (remoteSuite) {
                        case UNKNOWN_SUITE:
                            Log.e(TAG, "Unknown remote SRTP encryption: UNKNOWN_SUITE ");
                            return;
                        case AES_CM_128_HMAC_SHA1_32:
                            remotecryptoAlgorithm = 4;
                            break;
                        case AES_CM_128_HMAC_SHA1_80:
                            remotecryptoAlgorithm = 10;
                            break;
                        case F8_128_HMAC_SHA1_80:
                            Log.e(TAG, "Unknown remote SRTP encryption: F8_128_HMAC_SHA1_80 ");
                            return;
                        default:
                            break;
                    }

                    outAudioCodec.getCryptoLocal().getKeyParam().getLifetime();
                    outAudioCodec.getCryptoRemote().getKeyParam().getLifetime();

                    IAudioEngineService audioEngine = AudioEngineConnection.getService();

                    if (audioEngine != null) {
                        // inSrtpParams carry the local key and outSrtpParams the remote key; they
                        // go to setLocalSRTP and setRemoteSRTP respectively.
                        MVSRTPParams inSrtpParams = new MVSRTPParams();

                        char[] localKeyMaterialAsStringArray = new char[localKeyMaterial.length];
                        // & 255 keeps each byte unsigned, so every char lies in 0 to 255; for
                        // example, byte -1 becomes char 255 rather than 65535.
                        for (int i = 0; i < localKeyMaterial.length; i++) {
                            localKeyMaterialAsStringArray[i] = (char) (localKeyMaterial[i] & 255);
                        }

                        inSrtpParams.key = localKeyMaterialAsStringArray;
                        inSrtpParams.DigestSize = localcryptoAlgorithm;
                        // With a 4-byte tag, RTCP authentication is turned off, and any other size
                        // turns it on; RTP and RTCP encryption and RTP authentication are set on
                        // in this block either way.
                        if (localcryptoAlgorithm == 4) {
                            inSrtpParams.RTCPAuthentication = false;
                        } else {
                            inSrtpParams.RTCPAuthentication = true;
                        }
                        inSrtpParams.RTCPEncryption = true;
                        inSrtpParams.RTPAuthentication = true;
                        inSrtpParams.RTPEncryption = true;
                        inSrtpParams.SSRTP = false;
                        inSrtpParams.KeyDerivationRatePower = 0;
                        Log.d("BBB", "remoteKey.length = " + remoteKeyMaterial.length);

                        char[] remoteKeyMaterialAsStringArray = new char[remoteKeyMaterial.length];
                        for (int i = 0; i < remoteKeyMaterial.length; i++) {
                            remoteKeyMaterialAsStringArray[i] = (char) (remoteKeyMaterial[i] & 255);
                        }

                        MVSRTPParams outSrtpParams = new MVSRTPParams();
                        outSrtpParams.key = remoteKeyMaterialAsStringArray;
                        outSrtpParams.DigestSize = remotecryptoAlgorithm;
                        outSrtpParams.DigestSize = remotecryptoAlgorithm;
                        if (remotecryptoAlgorithm == 4) {
                            outSrtpParams.RTCPAuthentication = false;
                        } else {
                            outSrtpParams.RTCPAuthentication = true;
                        }
                        outSrtpParams.RTCPEncryption = true;
                        outSrtpParams.RTPAuthentication = true;
                        outSrtpParams.RTPEncryption = true;
                        outSrtpParams.SSRTP = false;
                        outSrtpParams.KeyDerivationRatePower = 0;

                        Log.d("BBB", "local srtp in mbphonecommands: " + inSrtpParams.toString());
                        Log.d("BBB", "remote srtp in mbphonecommands: " + outSrtpParams.toString());

                        try {
                            audioEngine.setLocalSRTP(channel, inSrtpParams);
                            audioEngine.setRemoteSRTP(channel, outSrtpParams);
                            // Set only after both calls succeed, so close stops SRTP only when it
                            // was fully installed.
                            isSrtp = true;

                        } catch (RemoteException e) {
                            Log.d(TAG, "Remote excetonp: service crashed?");
                        }
                    } else {
                        Log.w(TAG, "The Audio Engine Service is unavailable (crashed?!)");

                    }

                } else {
                    Log.d(TAG, "remote crypto is not set");
                }
            } else {
                Log.d(TAG, "local crypto is not set");
            }
        } else {
            Log.d(TAG, "crypto is not set");
        }
    }
}
