package com.ixlator.android.media.auxiliary;

/**
 * This structure will be used for sending the SRTP parameters from the MediaCrypto provider by Method ApplySRTPMasterKey
 *
 */
public class SRTPParamsAC
{
    /**
     * SRTP master key
     */
    public char key [];
    /**
     * Indicates the RTP authentication
     */
    public boolean RTPAuthentication;
    /**
     * Indicates the RTP encryption
     */
    public boolean RTPEncryption;
    /**
     * Indicates the RTCP authentication
     */
    public boolean RTCPAuthentication;
    /**
     * Indicates the RTCP encryption
     */
    public boolean RTCPEncryption;
    /**
     * Indicates the RTP digest size
     */
    public int DigestSize;
    /**
     * Indicates the key derivation rate power
     */
    public int KeyDerivationRatePower;
    /**
     * Indicates the sSRTP status
     */
    public boolean SSRTP;

    public SRTPParamsAC()
    {
        this.key = new char[0];
        this.RTPAuthentication = false;
        this.RTPEncryption = false;
        this.RTCPAuthentication = false;
        this.RTCPEncryption = false;
        this.DigestSize = 10;
        this.KeyDerivationRatePower = 0;
        this.SSRTP = false;
    }
}
