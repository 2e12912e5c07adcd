// Stand-in for the Facebook SDK 3.x class com.facebook.Settings (install attribution) that
// pico.data.ExternalStatisticsManager calls. The ad/analytics service is not rebuilt: the call is
// logged and nothing is sent anywhere.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class Settings {

    public static void publishInstallAsync(Context context, String applicationId) {
        Log.d("FacebookSettings", "publishInstallAsync (not sent) appId=" + applicationId);
    }
}
