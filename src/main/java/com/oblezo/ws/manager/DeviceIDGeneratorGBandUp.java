package com.oblezo.ws.manager;

import android.os.Build;

public class DeviceIDGeneratorGBandUp implements DeviceIdGenerator.IDeviceIdGenerator {

    /**
     * A hardware serial number, if available. Alphanumeric only, case-insensitive.
     */
    @Override
    public String generateDeviceID() {
        // Build.SERIAL can be "unknown" when the device does not expose a serial.
        return Build.SERIAL;
    }
}
