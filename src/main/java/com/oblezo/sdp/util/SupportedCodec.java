/*
 * Describes one codec an application offers: mime name, clock rate, channels, preferred payload
 * type, fmtp text and whether it is mandatory, one extra attribute, ptime, and an extension object
 * that makes the codec a TCP or crypto variant. Mime, clock rate and channels can be parsed from a
 * full mime string through OfferAnswerUtil, and toString and getFullMimeName rebuild that form.
 * setTCP and setCrypto each replace the extension whole, so at most one kind is held at a time.
 * getType, the TCP and crypto getters and equals all branch on the extension's runtime class.
 */
package com.oblezo.sdp.util;

/**
 * This class describes the specific codecs required/desired by an application to finish a call with other recipient.
 * Application creates one or more SupportedCodec instances with required params.
 */
public class SupportedCodec {

    String mime;
    int clockRate;
    int channels;
    int preferredPt;
    String fmtp;
    /**
     * Defaults to true, so fmtp is treated as optional unless a constructor or setOptionalFmtp
     * says otherwise.
     */
    boolean isOptionalFmtp = true;

    String attrName;
    String attrValue;

    /**
     * null for a standard codec, otherwise a Tcp or Crypto instance.
     */
    Object extension;
    /**
     * 0 means no ptime, and toString then omits it.
     */
    int ptime;

    /**
     * Tcp and Crypto extensions are copied into new objects, so later updateCryptoKey or
     * updateCryptoSuites calls on the copy leave the source untouched. If the source has neither,
     * extension stays null.
     */
    public SupportedCodec(final SupportedCodec o) {
        this.mime = o.mime;
        this.clockRate = o.clockRate;
        this.channels = o.channels;
        this.preferredPt = o.preferredPt;
        this.fmtp = o.fmtp;
        this.isOptionalFmtp = o.isOptionalFmtp;
        this.attrName = o.attrName;
        this.attrValue = o.attrValue;
        this.ptime = o.ptime;
        if (o.isTCP()) {
            extension = new Tcp((Tcp) o.extension);
        } else if (o.isCrypto()) {
            extension = new Crypto((Crypto) o.extension);
        }
    }


    /**
     * @param mime  - mime type
     * @param clockRate  - clock rate
     * @param channels - number of channels
     * @param preferredPt - The proposed payload type.
     * @param fmtp - fmtp parameters for this codec
     * @param isOptionalFmtp - false if fmtp is mandatory.
     */
    public SupportedCodec(final String mime, final int clockRate, final int channels, final int preferredPt, final String fmtp, final boolean isOptionalFmtp) {
        // Mime is stored as given here, whereas setMime and setFullMime normalise it through
        // getStandardMimeName.
        this.mime = mime;
        this.clockRate = clockRate;
        this.channels = channels;
        this.preferredPt = preferredPt;
        this.fmtp = fmtp;
        this.isOptionalFmtp = isOptionalFmtp;
    }

    public SupportedCodec(final String mime, final int clockRate, final int channels, final int preferredPt) {
        this(mime, clockRate, channels, preferredPt, null, true);
    }

    /**
     * This constructor sets:
     * @param fullMime this mime will be split to mime (ex: "H263"), clockRate (ex: 90000), channels(ex: 1) and setFmtp.
     * For ex: "xxx/90000/1;fmtp=CIF=1"
     * @param preferredPt - required payload type
     */
    public SupportedCodec(final String fullMime, final int preferredPt) {
        // Name, clock rate and channels are all parsed from the same string. A null name or a
        // clock rate of 0 rejects the string.
        this(OfferAnswerUtil.getStandardMimeName(fullMime), OfferAnswerUtil.getClockRate(fullMime), OfferAnswerUtil.getChannels(fullMime), preferredPt);
        if (mime == null || clockRate == 0) {
            throw new IllegalArgumentException("wrong full mime:" + fullMime);
        }
        final String param = OfferAnswerUtil.getParam(fullMime);
        if (param != null) {
            // The prefixes are 5 characters for "fmtp=" and 11 for "fmtp[must]=", so a param
            // "fmtp[must]=CIF=1" stores fmtp "CIF=1" marked mandatory. Any other param is ignored.
            if (param.startsWith("fmtp=")) {
                final String value = param.substring(5);
                setFmtp(value);
                setOptionalFmtp(true);
            } else if (param.startsWith("fmtp[must]=")) {
                final String value = param.substring(11);
                setFmtp(value);
                setOptionalFmtp(false);
            }
        }
    }

    public String toString() {
        final StringBuffer sb = new StringBuffer();
        // Channels are shown only when not 1, so PCMU at 8000 Hz with 1 channel and pt 0 prints as
        // "PCMU/8000 <0> ".
        sb.append(mime).append('/').append(clockRate);
        if (channels != 1) { sb.append('/').append(channels); }
        sb.append(" <").append(preferredPt).append("> ");
        // The fmtp prefix uses the same syntax the full-mime constructor parses, with mandatory
        // fmtp written as ";fmtp[must]=".
        if (fmtp != null) {
            if (isOptionalFmtp) {
                sb.append(";fmtp=");
            } else {
                sb.append(";fmtp[must]=");
            }
            sb.append(fmtp);
        }
        if (attrName != null) {
            sb.append("a=").append(attrName).append(':').append(attrValue);
        }
        if (ptime != 0) { sb.append(" ptime=").append(ptime); }
        if (isTCP()) {
            sb.append("TCP setup=").append(getTCPSetup().name());
            sb.append(isNewTcpConnection() ? " new": " existing");
        }
        if (isCrypto()) {
            sb.append(" crypto");
        }
        return sb.toString();
    }

    public String getMime() {
        return mime;
    }

    public int getClockRate() {
        return clockRate;
    }

    public int getChannels() {
        return channels;
    }

    public int getPreferredPt() {
        return preferredPt;
    }

    public int getPTime() {
        return ptime;
    }

    public String getFullMimeName() {
        final StringBuffer sb = new StringBuffer();
        sb.append(mime).append('/').append(clockRate);
        // Channels of 0 or 1 are left out here, unlike toString, which shows 0.
        if (channels > 1) { sb.append('/').append(channels); }
        return sb.toString();
    }

    public String getFmtp() {
        return fmtp;
    }

    public boolean isOptionalFmtp() {
        return isOptionalFmtp;
    }

    public CodecType getType() {
        final CodecType type;
        // Checks run in the order standard, TCP, crypto. An extension of any other class raises
        // IllegalStateException.
        if (isStandard()) {
            type = CodecType.standard;
        } else if (isTCP()) {
            type = CodecType.tcp;
        } else if (isCrypto()) {
            type = CodecType.crypto;
        } else {
            throw new IllegalStateException("unknown codec type " + extension.getClass().getName());
        }
        return type;
    }

    public boolean isStandard() {
        return extension == null;
    }

    public boolean isTCP() {
        return extension instanceof Tcp;
    }

    public boolean isCrypto() {
        return extension instanceof Crypto;
    }

    public TCPSetup getTCPSetup() {
        // For non-TCP codecs this returns null, and isNewTcpConnection returns false, so callers
        // need not check isTCP first.
        return isTCP() ? ((Tcp) extension).tcpSetup: null;
    }

    public boolean isNewTcpConnection() {
        return isTCP() ? ((Tcp) extension).newTcpConnection: false;
    }

    public String getCryptoKey() {
        return isCrypto() ? ((Crypto) extension).key: null;
    }

    public CryptoAttr.Suite[] getCryptoSuites() {
        return isCrypto() ? ((Crypto) extension).suites: null;
    }

    public void setMime(final String mime) {
        this.mime = OfferAnswerUtil.getStandardMimeName(mime);
    }

    public void setClockRate(final int clockRate) {
        this.clockRate = clockRate;
    }

    public void setChannels(final int channels) {
        this.channels = channels;
    }

    public void setFullMime(final String fullMime) {
        this.mime = OfferAnswerUtil.getStandardMimeName(fullMime);
        this.clockRate = OfferAnswerUtil.getClockRate(fullMime);
        this.channels = OfferAnswerUtil.getChannels(fullMime);
    }

    public void setPreferredPt(final int pt) {
        this.preferredPt = pt;
    }

    public void setFmtp(final String fmtp) {
        this.fmtp = fmtp;
    }

    public void setAttribute(final String name, final String value) {
        attrName = name;
        attrValue = value;
    }

    public boolean hasAttribute() {
        return attrName != null;
    }

    public String getAttributeName() {
        return attrName;
    }

    public String getAttributeValue() {
        return attrValue;
    }

    public void setOptionalFmtp(final boolean set) {
        this.isOptionalFmtp = set;
    }

    public void setPTime(final int ptime) {
        this.ptime = ptime;
    }
    /**
     * Replaces any existing extension, including a Crypto one.
     */
    public void setTCP(final TCPSetup tcpSetup, final boolean newTcpConnection) {
        final Tcp tcp = new Tcp();
        tcp.tcpSetup = tcpSetup;
        tcp.newTcpConnection = newTcpConnection;
        this.extension = tcp;
    }

    /**
     * Passing nulls makes the Crypto constructor fill in its default key and suites.
     */
    public void setCrypto() {
        setCrypto(null, null);
    }

    public void setCrypto(final String key, final CryptoAttr.Suite[] suites) {
        this.extension = new Crypto(key, suites);
    }

    /**
     * Mutates the existing Crypto object in place, and throws IllegalStateException unless
     * setCrypto was called first.
     */
    public void updateCryptoKey(final String key) {
        if (!isCrypto()) {
            throw new IllegalStateException("extension must be Crypto");
        }
        ((Crypto) extension).key = key;
    }

    public void updateCryptoSuites(final CryptoAttr.Suite[] suites) {
        if (!isCrypto()) {
            throw new IllegalStateException("extension must be Crypto");
        }
        ((Crypto) extension).suites = suites;
    }

    public static class Crypto {
        String key;
        CryptoAttr.Suite[] suites;
        /**
         * A null key is replaced by a fixed default string, and null suites by a one-element array
         * holding AES_CM_128_HMAC_SHA1_32.
         */
        Crypto(final String key, final CryptoAttr.Suite[] suites) {
            final String s = key == null ? "xxxxxx": key;
            final CryptoAttr.Suite[] suites1 = suites == null
                    ? new CryptoAttr.Suite[] {CryptoAttr.Suite.AES_CM_128_HMAC_SHA1_32}
                    : suites;
            this.key = s;
            this.suites = suites1;
        }
        /**
         * The suites array is copied element by element so the two objects do not share it. This
         * requires o.suites to be non-null.
         */
        Crypto(final Crypto o) {
            this.key = o.key;
            this.suites = new CryptoAttr.Suite[o.suites.length];
            System.arraycopy(o.suites, 0, suites, 0, suites.length);
        }
    }

    public static class Tcp {
        public TCPSetup tcpSetup;
        public boolean newTcpConnection;
        Tcp() {
        }
        Tcp(final Tcp o) {
            this.tcpSetup = o.tcpSetup;
            this.newTcpConnection = o.newTcpConnection;
        }
    }

    /**
     * Compares clock rate, payload type, ptime, mime and extension kind only. Channels, fmtp, the
     * extra attribute and TCP or crypto details are ignored, so codecs differing only in those are
     * equal.
     */
    public boolean equals(final Object o) {
        boolean result = true;
        if (this != o) {
            if (o != null && getClass() == o.getClass()) {
                final SupportedCodec that = (SupportedCodec) o;
                if (clockRate != that.clockRate) {
                    result = false;
                } else if (preferredPt != that.preferredPt) {
                    result = false;
                } else if (ptime != that.ptime) {
                    result = false;
                } else if (mime != null ? !mime.equals(that.mime): that.mime != null) {
                    result = false;
                } else if (isTCP() != that.isTCP()) {
                    result = false;
                } else if (isCrypto() != that.isCrypto()) {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Hashes only fields that equals also compares, so equal codecs always get equal hashes.
     */
    public int hashCode() {
        int result = mime != null ? mime.hashCode(): 0;
        result = 31 * result + clockRate;
        result = 31 * result + preferredPt;
        result = 31 * result + ptime;
        return result;
    }
}
