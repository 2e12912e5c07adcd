/*
 * Bridges Android's AlarmManager to the wake-up scheduler. setAlarm arms a single device-waking
 * alarm that broadcasts back to this receiver. When it fires, onReceive runs the scheduler's due
 * jobs, either through AlarmService or directly. cancel drops both the armed alarm and all queued
 * wake-up jobs.
 */
package com.oblezo.android.infra;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oblezo.android.infra.intentservice.AlarmService;
import com.oblezo.mvutil.Log;

public class AlarmReceiver extends BroadcastReceiver {

    final static String TAG = "MVAlarm";
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (AndroidAdapter.useIntentService()) {
                context.startService(new Intent(context, AlarmService.class));
            } else {
                // Runs the due jobs on the broadcast thread when the intent-service mode is off.
                AlarmScheduledExecutorService.getSelf().doExecute();
            }
        } catch (Exception ex) {
            Log.e(TAG, "exception in alarm", ex);
        }
    }

    protected static void setAlarm(long relativeTimeMilleSec) {
        Context context = AndroidAdapter.getContext();
        Intent intent = new Intent(context, AlarmReceiver.class);
        // The same request code and intent are used on every call, so the PendingIntents are equal
        // and arming a new alarm replaces the one already set.
        PendingIntent pintent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The delay is converted to wall-clock time, and RTC_WAKEUP fires the alarm even while the
        // device sleeps; for example, 30000 ms means now plus 30 seconds.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+relativeTimeMilleSec, pintent);
    }
    
    public static void cancel() {
        Context context = AndroidAdapter.getContext();
        Intent intent = new Intent(context, AlarmReceiver.class);
        // This PendingIntent must match the one built in setAlarm for AlarmManager.cancel to find
        // the armed alarm.
        PendingIntent pintent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pintent);
        AlarmScheduledExecutorService.getSelf().clearQueue();
    }
}
