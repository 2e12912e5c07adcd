package com.oblezo.sdp.util;

/**
 * Codec kinds passed to OfferAnswerUtil.searchSupportedCodec; SDPUtil tries standard first, then
 * crypto.
 */
public enum CodecType {
    standard,
    tcp,
    crypto
}
