package com.oblezo.mvutil.base64;

/**
 * Static helpers that wrap Base64DecoderStream and Base64EncoderStream over in-memory byte arrays;
 * the same helpers as the REST client's V6 Base64Utility.
 */
public abstract class Base64Utility extends com.rest.android.cmsclient.util.V6.Base64Utility {
}
