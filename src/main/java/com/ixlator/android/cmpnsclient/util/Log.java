package com.ixlator.android.cmpnsclient.util;

/**
 * The cmpnsclient log: the application's com.oblezo.mvutil.Log under this package's name.
 */
public class Log extends com.oblezo.mvutil.Log {
}
