package com.ixlator.android.cmmsclient.util;

/**
 * The cmmsclient log: the application's com.oblezo.mvutil.Log under this package's name.
 */
public class Log extends com.oblezo.mvutil.Log {
}
