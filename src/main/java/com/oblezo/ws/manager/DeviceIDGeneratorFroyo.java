package com.oblezo.ws.manager;

import android.provider.Settings.Secure;

public class DeviceIDGeneratorFroyo implements DeviceIdGenerator.IDeviceIdGenerator {

    /**
     * Returns the name of the secure setting that holds the Android ID.
     */
    @Override
    public String generateDeviceID() {
        // Nothing is looked up, so no Context is needed.
        return Secure.ANDROID_ID;
    }
}
