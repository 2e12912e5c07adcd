package com.ixlator.android.cmpnsclient.util;

/**
 * The cmpnsclient Base64 helpers: com.oblezo.mvutil.base64.Base64Utility under this package's name.
 */
public abstract class Base64Utility extends com.oblezo.mvutil.base64.Base64Utility {
}
