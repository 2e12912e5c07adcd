package com.oblezo.android.media;

import com.oblezo.sdp.util.UsingCodec;

/**
 * The session type defaults to AUDIO.
 */
public abstract class RTPSession{

    public RTPSessionType rtpSessionType = RTPSessionType.AUDIO;

    public enum RTPSessionType {
        AUDIO, VIDEO
    }

    ;

    public enum DuplexMode {
        /**
         * value() gives the numeric mode: SEND 1, RECEIVE 2, BOTH 3.
         */
        SEND(1), RECEIVE(2), BOTH(3);

        int mode;

        DuplexMode(int _mode) {
            mode = _mode;
        }

        public int value() {
            return mode;
        }
    }

    /**
     * init() runs from this constructor, before subclass field initializers, so overrides must not
     * depend on subclass fields.
     */
    public RTPSession() {
        init();
    }

    /**
     * Init objects before start.
     */
    abstract public void init();

    /**
     * send DTMF.
     * @param digit dialed digit.
     * @param isOff2833 indicate if the negotiated DTMF is RFC2833
     */
    abstract public void sendDtmf(int digit, boolean isOff2833);

    /**
     * @param outAudioCodec outcodec parameters
     * @param outDtmf out of band DTMF parameters
     * @param duplexMode duplex mode of the session (SEND/RECEIVE/BOTH)
     * @param multicast multicast/regular session
     */
    abstract public void start(UsingCodec outAudioCodec, UsingCodec outDtmf, DuplexMode duplexMode, boolean multicast);

    /**
     * Close the RTP session.
     */
    abstract public void close();

    /**
     * mute/unmute the session.
     * @param on - true - mute.
     *             false - unmute.
     */
    abstract public void setMute(boolean on);

}
