package com.ixlator.android.cmpnsclient.util;

/**
 * The cmpnsclient device helpers: com.oblezo.mvutil.device.DeviceUtils under this package's name.
 */
public class DeviceUtils extends com.oblezo.mvutil.device.DeviceUtils {
}
