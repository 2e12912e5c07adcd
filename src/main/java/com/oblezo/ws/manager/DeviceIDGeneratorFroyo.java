package com.oblezo.ws.manager;

import android.provider.Settings.Secure;

import com.oblezo.android.infra.AndroidAdapter;

public class DeviceIDGeneratorFroyo implements DeviceIdGenerator.IDeviceIdGenerator {

    /**
     * Returns the device's Android ID, read from the secure settings.
     */
    @Override
    public String generateDeviceID() {
        return Secure.getString(AndroidAdapter.getContext().getContentResolver(), Secure.ANDROID_ID);
    }
}
