package com.ixlator.android.cmmsclient.util;

/**
 * The cmmsclient device helpers: com.oblezo.mvutil.device.DeviceUtils under this package's name.
 */
public class DeviceUtils extends com.oblezo.mvutil.device.DeviceUtils {
}
