/*
 * Runs the alarm executor's pending work on the IntentService worker thread. The base class
 * releases the shared wake lock afterwards, whether the work returns or throws.
 */
package com.oblezo.android.infra.intentservice;

import android.content.Intent;

import com.oblezo.android.infra.AlarmScheduledExecutorService;

/**
 * A wakeful service that runs the pending work of the alarm scheduled executor.
 */
public class AlarmService extends WakefulIntentService {

    static final String TAG = "MVAlarmService";

    public AlarmService() {
        super(TAG);
    }

    @Override
    public void doWakefulWork(Intent intent) {
        AlarmScheduledExecutorService.getSelf().doExecute();
    }
}
