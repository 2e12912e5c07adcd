package com.oblezo.ws.manager;

import android.os.Build;

public class DeviceIDGeneratorGBandUp implements DeviceIdGenerator.IDeviceIdGenerator {

    /**
     * A hardware serial number, if available. Alphanumeric only, case-insensitive.
     */
    @Override
    public String generateDeviceID() {
        // Build.SERIAL is "unknown" when the device does not expose a serial, as every app sees it
        // from API level 26 on; the device's Android ID is taken then.
        return Build.UNKNOWN.equals(Build.SERIAL) ? new DeviceIDGeneratorFroyo().generateDeviceID() : Build.SERIAL;
    }
}
