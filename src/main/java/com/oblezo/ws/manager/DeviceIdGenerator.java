package com.oblezo.ws.manager;

import android.os.Build;

public class DeviceIdGenerator {

    /**
     * Device ID: below API level 9 the generator based on
     * {@link android.provider.Settings.Secure#ANDROID_ID} is used, from API level 9
     * on the one based on {@link android.os.Build#SERIAL}.
     */
    public static String generateDeviceID() {

        IDeviceIdGenerator deviceIdGenerator;
        // Build.VERSION.SDK is the API level as a string. A new generator is created on each call.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.GINGERBREAD) {
            deviceIdGenerator = new DeviceIDGeneratorFroyo();
        } else {
            deviceIdGenerator = new DeviceIDGeneratorGBandUp();
        }
        return deviceIdGenerator.generateDeviceID();
    }

    public interface IDeviceIdGenerator {

        String generateDeviceID();
    }
}
