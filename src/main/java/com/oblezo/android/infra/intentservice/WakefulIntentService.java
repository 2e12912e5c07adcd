/*
 * Keeps the device awake while intents are handled. Callers take a shared, reference-counted
 * partial wake lock through acquireStaticLock before starting the service. onHandleIntent then
 * releases that lock once per intent, after doWakefulWork finishes or throws.
 */
package com.oblezo.android.infra.intentservice;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.oblezo.mvutil.Log;

/**
 * An IntentService that releases a shared partial wake lock after handling each intent.
 */
public abstract class WakefulIntentService extends IntentService {
    private static final String TAG = "MVWakefull";

    /**
     * Created lazily and shared by every subclass in the process.
     */
    private static PowerManager.WakeLock lockStatic = null;

    public WakefulIntentService(String name) {
        super(name);
    }

    public static void acquireStaticLock(Context context) {
        Log.d(TAG, "acquire PARTIAL_WAKE_LOCK");
        getLock(context).acquire();
    }

    /**
     * Synchronized so that concurrent first calls create a single lock. Reference counting means
     * each acquire needs one matching release.
     */
    synchronized private static PowerManager.WakeLock getLock(Context context) {
        if (lockStatic == null) {
            PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            lockStatic = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            lockStatic.setReferenceCounted(true);
        }
        return lockStatic;
    }

    abstract public void doWakefulWork(Intent intent);

    @Override
    final protected void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            try {
                // A release with no matching acquire throws. The exception is caught and logged so
                // it does not escape the handler.
                getLock(this).release();
                Log.d(TAG, "release PARTIAL_WAKE_LOCK");
            } catch (Exception e) {
                Log.e(TAG, "Oops", e);
            }
        }
    }
}
