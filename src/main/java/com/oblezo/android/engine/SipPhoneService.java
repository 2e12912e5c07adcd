/*
 * Android Service that does start-up and recovery work in onCreate and SIP teardown in onDestroy.
 * On creation it opens the splash screen when Prefs has a pending restart flag, and it clears that
 * flag. If LoginManager reports the CRUSHED state, it also rebuilds the phone app and logs in
 * silently. It does not support binding.
 */
package com.oblezo.android.engine;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.media.AudioEngine;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;

public class SipPhoneService extends Service {
    static final String TAG = "Service";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "service started, pid=" + android.os.Process.myPid());

        // The flag is read once and cleared straight after, so only the first creation after it
        // was set opens the splash screen. FLAG_ACTIVITY_NEW_TASK is needed because the activity
        // is started from a Service context.
        if(Prefs.getRestartMode())
        {
            Intent intent = new Intent(AndroidAdapter.getContext(), SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        Prefs.setRestartMode(false);

        switch(LoginManager.getAppState())
        {
            case CRUSHED:
                Log.d(TAG, "start crash state");
                NotificationUtils.getInstance().setRegisterState(false);
                // Moving the state to ACTIVE before recovery runs means a later onCreate takes the
                // default branch unless something sets CRUSHED again.
                LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
                startAppAfterCrash();
                Log.d(TAG, "end crash state");

                break;
            default:
                break;
        }

    }

    private void startAppAfterCrash()
    {
        // AudioEngine.VeType.valueOf throws IllegalArgumentException if the resource string is not
        // exactly the name of a constant.
        String veTypeStr =
                getString(R.string.ve_type);
        PhApp.veType = AudioEngine.VeType.valueOf(veTypeStr);

        LoginManager.performGetToken();
        // loginMethod is SILENT_LOGIN only while init and loginStateChanged run, then switches to
        // PICO_LOGIN, so only code reached during those calls sees the silent mode.
        LoginManager.loginMethod = LoginClassification.LoginMethod.SILENT_LOGIN;
        PhApp.setGuiHandler();
        PhApp.init();
        MVPhoneCommands.loginStateChanged(0,0);
        PhApp.appInit=true;
        LoginManager.loginMethod = LoginClassification.LoginMethod.PICO_LOGIN;
        NotificationUtils.getInstance().setRegisterState(MVPhoneCommands.isRegistered());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "service destroyed");
        try {
            // A SipException here is only logged, so the rest of onDestroy still completes.
            MVPhoneCommands.setNet(null,null, null,null);
        } catch (SipException e) {
            Log.e(TAG, "close listen points error", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "service bind" + intent);

        // Returning null lets clients start the service but not bind to it.
        return null;
    }
}
