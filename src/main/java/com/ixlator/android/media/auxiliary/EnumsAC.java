package com.ixlator.android.media.auxiliary;

public class EnumsAC {

    /**
     * The {@code EnumsAC.RecordLocation} specifies recording locations which can be set by user
     */
    public enum RecordLocation {
        RECORD_MIC ((short) 0),                 /** sound from microphone */
        RECORD_TX_RC_OUT ((short) 1),           /** sound after voice detection, gain, mute
                                                    (during SendSoundProcessing procedure) */
        RECORD_TX_ANA_OUT_H_BAND ((short) 2),   /** sound after analog AGC (high band) */
        RECORD_TX_ANA_OUT_L_BAND ((short) 3),   /** sound after analog AGC (low band) */
        RECORD_TX_AEC_OUT_H_BAND ((short) 4),   /** sound after AEC (high band) */
        RECORD_TX_AEC_OUT_L_BAND ((short) 5),   /** sound after AEC (low band) */
        RECORD_TX_NS_OUT_H_BAND ((short) 6),    /** sound after  NS (high band) */
        RECORD_TX_NS_OUT_L_BAND ((short) 7),    /** sound after  NS (low band) */
        RECORD_TX_AGC_OUT_H_BAND ((short) 8),   /** sound after digital AGC (high band) */
        RECORD_TX_AGC_OUT_L_BAND ((short) 9),   /** sound after digital AGC (low band) */
        RECORD_TX_SYN_OUT ((short)  10),        /** sound after mixing with whisper (during SendSoundProcessing procedure) */
        RECORD_TX_MIXER_IN ((short)  11),       /** sound from CHS after resampling and before transfer to mixer */
        RECORD_TX_RTP ((short)  12),            /** sound before encoder */
        RECORD_RX_RTP ((short)  13),            /** sound after decoder */
        RECORD_RX_DEC_OUT ((short)  14),        /** sound after PLC */
        RECORD_RX_ANA_OUT_H_BAND ((short)  15), /** sound after analog AGC (high band) */
        RECORD_RX_ANA_OUT_L_BAND ((short)  16), /** sound after analog AGC (low band) */
        RECORD_RX_NS_OUT_H_BAND ((short)  17),  /** sound after NS (high band) */
        RECORD_RX_NS_OUT_L_BAND ((short)  18),  /** sound after NS (low band) */
        RECORD_RX_AGC_OUT_H_BAND ((short)  19), /** sound after digital AGC (high band) */
        RECORD_RX_AGC_OUT_L_BAND ((short)  20), /** sound after digital AGC (low band) */
        RECORD_RX_SYN_OUT ((short)  21),        /** sound after mixing with whisper (during RecvSoundProcessing procedure) */
        RECORD_RX_RC_IN ((short)  22),          /** sound before voice detection, gain */
        RECORD_PLAYOUT ((short)  23),           /** just before playout (after mixing)*/
        RECORD_CALL ((short)  24),              /** combination of TX RC_OUT and RX RC_IN */
        RECORD_DYNAMIC_16KHZ_STREAM ((short)  25),          /** resampled to 16KHz LeftChannel: RECORD_TX_RTP, RightChannel: RECORD_RX_RTP */
        RECORD_DYNAMIC_32KHZ_STREAM ((short)  26),          /**  resampled to 32KHz LeftChannel: RECORD_TX_RTP, RightChannel: RECORD_RX_RTP */
        RECORD_MIC_LPF ((short)  27),           /** mic signal after applying LPF configured for VE_TX_LPF */
        RECORD_PLAYOUT_LPF ((short)  28);       /** playout signal before applying LPF configured for VE_RX_LPF */

        private final short value;

        RecordLocation(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }


    /**
     * The {@code EnumsAC.MixOption} specifies Mix options that can be set during PlaySound API.
     */
    public enum MixOption {
        MUTE_VOICE ((short) 0),         /** Play the file to the outside world and do not play voice in the far end */
        MIX_WITH_VOICE ((short) 1),     /** Mix the file with the original voice from the user in the far end */
        WHISPER_VOICE ((short) 2),      /** Mute the microphone and play the file to the user 
                                                    (whisper) in the far end*/
        WHISPER_FILE ((short) 3);       /** Mix the file with the far end voice and play it to the 
                                                    user in the far end */

        private final short value;

        MixOption(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Enums {@code EnumsAC.FileType} specifies supported formats(encoding and number of samples per second) for 
     * Record\Play - sound file, and corresponding Mix operations
     */
    public enum FileType {
        PCM_8k_16bit ((short) 0),
        PCM_16k_16bit ((short) 1),
        PCM_32k_16bit ((short) 2),
        PCM_44_1k_16bit ((short) 3),
        PCM_48k_16bit ((short) 4),
        WAVE_PCM_8k_16bit ((short) 5),
        WAVE_PCM_16k_16bit ((short) 6),
        WAVE_PCM_32k_16bit ((short) 7),
        WAVE_ALAW_8k_8bit ((short) 8),
        WAVE_ALAW_16k_8bit ((short) 9),
        WAVE_ALAW_32k_8bit ((short) 10),
        WAVE_MULAW_8k_8bit ((short) 11),
        WAVE_MULAW_16k_8bit ((short) 12),
        WAVE_MULAW_32k_8bit ((short) 13),
        WAV ((short) 14);

        private final short value;

        FileType(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Specifies All supported DTMF modes to send DTMF digits
     */
    public enum DtmfMode {
        OUTOFBAND(0),
        INBAND(1);

        private final int value;

        DtmfMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Specifies All supported Hold modes
     */
    public enum HoldMode {
        HOLD_SND_AND_RCV(0),    // Hold - send inactive and receive inactive
        HOLD_SND_ONLY(1),       // Hold - send only
        HOLD_RCV_ONLY(2),       // Hold - receive only
        HOLD_INACTIVE(3);       // Hold - send inactive and receive inactive

        private final int value;

        HoldMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Specifies All supported NsLevel modes
     */
    public enum NS_Level {
        NS_LOW_SUPPRESSION(0),
        NS_MODERATE_SUPRESSION(1),
        NS_HIGH_SUPPRESSION(2),
        NS_VERY_HIGH_SUPPRESSION(3);

        private final int value;

        NS_Level(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Specifies All supported Codec Control modes
     */
    public enum CodecControl {
        CODEC_CONTROL_MANUAL (0),
        CODEC_CONTROL_AUTO (1);

        private final int value;

        CodecControl(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Specifies All supported Opus bandwidth modes
     */
    public enum OpusBandwidth
    {
        OPUS_BANDWIDTH_NARROWBAND   (0),    /* 4kHz bandpass         */
        OPUS_BANDWIDTH_MEDIUMBAND   (1),    /* 6kHz bandpass         */
        OPUS_BANDWIDTH_WIDEBAND     (2),    /* 8kHz bandpass         */
        OPUS_BANDWIDTH_SUPERWIDEBAND(3),    /* 12kHz bandpass        */
        OPUS_BANDWIDTH_FULLBAND     (4);    /* 20kHz bandpass        */

        private final int value;

        OpusBandwidth(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Specifies All supported Opus application modes
     */
    public enum OpusApplication
    {
        OPUS_APPLICATION_VOIP                   (0),
        OPUS_APPLICATION_AUDIO                  (1),
        OPUS_APPLICATION_RESTRICTED_LOWDELAY    (2);

        private final int value;

        OpusApplication(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Specifies All supported Opus channels modes
     */
    public enum OpusChannels
    {
        OPUS_FORCED_CHANNELS_AUTO       (0),    /* codec decides automatically; may switch mid-stream */
        OPUS_FORCED_CHANNELS_MONO       (1),
        OPUS_FORCED_CHANNELS_STEREO     (2);

        private final int value;

        OpusChannels(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Specifies All supported Changes of the Audio Management mode
     */
    public enum audioManagementMode
    {
        VE_AUDIO_SLAVE(0),  /**     Audio management is set to Slave mode. Audio devices (Playout, Recording)
                                    are not initiated during start send or start receive.
                                    During toggle speaker mode the audio manager does not perform any actions
                                    on the appropriate audio settings changes.                                      */

        VE_AUDIO_MASTER(1); /**     Audio management is set to Master mode. Audio devices (Playout, Recording)
                                    can be initiated during start send/receive.
                                    During toggle speaker mode the audio manager sets speaker phone as sound
                                    device and adjusts the volume to be the best matched to the other sounds.       */
        private final int value;

        audioManagementMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Specifies All supported audio interruption modes
     */
    public enum audioInterruptionState
    {
        BEGIN_INTERRUPTION(0),  /**     There was an audio interruption, and service is no longer active     */

        END_INTERRUPTION(1);    /**     There was an audio interruption, and service can be resumed         */

        private final int value;

        audioInterruptionState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Specifies All supported audio route states
     */
    public enum audioRouteState
    {
        AUDIO_ROUTE_RECEIVER(0),    /**     Audio route is earphones      */
        AUDIO_ROUTE_SPEAKER(1),     /**     Audio route is speakers       */
        AUDIO_ROUTE_BT(2),          /**     Audio route is BT earphones   */
        AUDIO_ROUTE_UNDEFINED(3);   /**     Audio route is undefined      */

        private final int value;

        audioRouteState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum LogLevel {
        AC_LOG_LEVEL_NONE (0),
        AC_LOG_LEVEL_ASSERT (1),
        AC_LOG_LEVEL_ERROR (2),
        AC_LOG_LEVEL_WARN (3),
        AC_LOG_LEVEL_INFO (4),
        AC_LOG_LEVEL_DEBUG (5),
        AC_LOG_LEVEL_VERBOSE (6);

        private final int value;

        LogLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
