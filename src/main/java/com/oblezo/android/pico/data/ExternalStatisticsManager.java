/*
 * Sends install and registration events to Facebook and AppsFlyer. Persisted preferences make each
 * step happen only once, and a step is skipped when its app id resource is empty.
 */
package com.oblezo.android.pico.data;

import com.appsflyer.AppsFlyerLib;
import com.facebook.Settings;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;

public class ExternalStatisticsManager {

    private static final String TAG = "ExternalStatisticsManager";

    public static void sendFacebookstatistic() {
        String fiid = AndroidAdapter.getContext().getString(R.string.facebook_app_id);
        // The flag is set only after publishing, so an empty id leaves it unset and a later call
        // can still publish.
        if (!Prefs2.getBoolean(Prefs2.PF.INIT_FACEBOOK_PUBLISH) && fiid != null && !fiid.equals("")) {
            Log.d(TAG, "facebook");
            Settings.publishInstallAsync(AndroidAdapter.getContext(), fiid);
            Prefs2.setBoolean(Prefs2.PF.INIT_FACEBOOK_PUBLISH, true);
        }
    }

    public static void sendAppsflyerstatistic(int appsflyerState, String tel) {
        // Runs only when the stored stage equals the requested one: -1 sends install tracking and
        // stores 0, and 0 sends the registration event with the number and stores 1. For example,
        // a stored -1 with a request for 0 does nothing, and any other stage value does nothing.
        if (Prefs2.getInt(Prefs2.PF.APPSFLYER_STATE) == appsflyerState) {
            String appsflyer = AndroidAdapter.getContext().getString(R.string.apps_flyer_app_id);
            if (appsflyer == null || appsflyer.equals("")) {
                return;
            }
            // Logs the stage counted from one, so stage -1 shows as 0.
            Log.d(TAG, "AppsFlyerLib stage: " + (appsflyerState + 1));
            switch (appsflyerState) {
                case -1:
                    AppsFlyerLib.sendTracking(AndroidAdapter.getContext(), appsflyer);
                    Prefs2.setInt(Prefs2.PF.APPSFLYER_STATE, (appsflyerState + 1));
                    break;
                case 0:
                    AppsFlyerLib.sendTrackingWithEvent(AndroidAdapter.getContext(), appsflyer, "registration", tel);
                    Prefs2.setInt(Prefs2.PF.APPSFLYER_STATE, (appsflyerState + 1));
                    break;
            }
        }
    }
}
