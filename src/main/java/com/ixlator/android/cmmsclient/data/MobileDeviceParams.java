/*
 * Collects the device description once, at construction. The caller supplies language, version and
 * application fields; the OS release and brand/model come from Build, and the IMEI, IMSI and line
 * number from TelephonyManager. All fields are final, so the object reflects the device state at
 * the time it was built. toJsonObject writes every field under its own name, and toJsonString
 * wraps it without a checked exception.
 */
package com.ixlator.android.cmmsclient.data;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device and application description sent with signup, login and call info: language,
 * application version and provider/vendor, OS, device model and the SIM identities (the IMSI is
 * left out when noImsi is set).
 */
public class MobileDeviceParams extends BaseJsonObject implements Jsonable {

    private final String language;
    private final int majorVersion;
    private final int minorVersion;
    private final int patchVersion;
    private final String applicationProvider;
    private final String applicationVendor;
    private final String osIdentifier;
    private final String osVersion;
    private final String deviceModel;
    private final String imei;
    private final String imsi;
    private final String msisdn;

    public MobileDeviceParams(Context context, String language, int majorVersion, int minorVersion, int patchVersion,
        String applicationProvider, String applicationVendor, String osIdentifier, boolean noImsi) {
        this.language = language;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.patchVersion = patchVersion;
        this.applicationProvider = applicationProvider;
        this.applicationVendor = applicationVendor;
        this.osIdentifier = osIdentifier;
        // Build values are read once here; deviceModel joins brand and model with a single space.
        this.osVersion = Build.VERSION.RELEASE;
        this.deviceModel = Build.BRAND + " " + Build.MODEL;
        String deviceImei = null;
        String deviceImsi = null;
        String line = null;
        // Any exception while reading telephony, such as a missing permission or a null
        // TelephonyManager, leaves the identities not yet read as null.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceImei = tm.getDeviceId();
            // With noImsi the subscriber id is never requested, so imsi ends up as an empty
            // string.
            deviceImsi = noImsi ? null : tm.getSubscriberId();
            line = tm.getLine1Number();
        } catch (Exception e) {
            // no telephony identities readable
        }
        // Nulls become empty strings so the JSON always carries the imei, imsi and msisdn keys,
        // which a null put would drop.
        this.imei = deviceImei == null ? "" : deviceImei;
        this.imsi = deviceImsi == null ? "" : deviceImsi;
        this.msisdn = line == null ? "" : line;
    }

    public String getLanguage() {
        return language;
    }

    public String getImei() {
        return imei;
    }

    public String getImsi() {
        return imsi;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("language", language);
        json.put("majorVersion", majorVersion);
        json.put("minorVersion", minorVersion);
        json.put("patchVersion", patchVersion);
        json.put("applicationProvider", applicationProvider);
        json.put("applicationVendor", applicationVendor);
        json.put("osIdentifier", osIdentifier);
        json.put("osVersion", osVersion);
        json.put("deviceModel", deviceModel);
        json.put("imei", imei);
        json.put("imsi", imsi);
        json.put("msisdn", msisdn);
        return json;
    }

    /**
     * Only puts of strings and numbers, so this never fails; callers use it without a JSONException
     * handler.
     */
    @Override
    public String toJsonString() {
        try {
            return toJsonObject().toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // Leaves out the device identities and the OS version.
        return "MobileDeviceParams{language=" + language + ", version=" + majorVersion + "." + minorVersion + "."
            + patchVersion + ", provider=" + applicationProvider + ", vendor=" + applicationVendor + ", os="
            + osIdentifier + ", model=" + deviceModel + "}";
    }
}
