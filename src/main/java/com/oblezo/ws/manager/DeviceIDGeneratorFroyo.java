package com.oblezo.ws.manager;

import android.content.Context;
import android.provider.Settings.Secure;

public class DeviceIDGeneratorFroyo implements DeviceIdGenerator.IDeviceIdGenerator {

    /**
     * Returns the device's Android ID, read from the secure settings.
     */
    @Override
    public String generateDeviceID(Context context) {
        return Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
    }
}
