// Stand-in for the AppsFlyer SDK (install/event attribution analytics, old static API) that
// pico.data.ExternalStatisticsManager calls. The analytics service is not rebuilt: calls are logged
// and nothing is sent anywhere.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {

    private static final String TAG = "AppsFlyerLib";

    public static void sendTracking(Context context, String appsFlyerKey) {
        Log.d(TAG, "sendTracking (not sent) key=" + appsFlyerKey);
    }

    public static void sendTrackingWithEvent(Context context, String appsFlyerKey, String eventName, String eventValue) {
        // eventValue is ignored, not even logged.
        Log.d(TAG, "sendTrackingWithEvent (not sent) key=" + appsFlyerKey + " event=" + eventName);
    }
}
