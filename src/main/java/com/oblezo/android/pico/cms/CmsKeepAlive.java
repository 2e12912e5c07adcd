/*
 * Runs a periodic background heartbeat to the CMS through CmsWrapper.keepAlive and hands each
 * outcome to a registered KeepAliveResult callback. The two-argument constructor fills a shared
 * static instance that getInstance returns. startTimer schedules a Timer task whose first delay
 * and repeat interval both equal keepAlivePeriod seconds, and stopTimer cancels it so startTimer
 * can create a fresh one. Each tick checks the local and device connection policies, makes one
 * keepAlive call, and if that yields null waits a resubmit interval and tries once more before
 * reporting the result, null included.
 */
package com.oblezo.android.pico.cms;

import android.content.Context;
import android.net.ConnectivityManager;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.intentservice.ConnectivityService;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.manager.CmsAttributeWrapper;
import com.oblezo.ws.manager.CmsWrapper;

import java.util.Timer;
import java.util.TimerTask;

public class CmsKeepAlive {
    private static final String TAG = "CmsKeepAlive";
    /**
     * Null until the first two-argument constructor runs, so getInstance can return null. Later
     * two-argument constructions overwrite its period and callback instead of replacing it.
     */
    private static CmsKeepAlive instance = null;
    private static final int DEFAULT_KEEP_ALIVE_RESUBMIT_INTERVAL_SEC = 5;
    /**
     * Seconds to sleep before the second keepAlive attempt. It is replaced by the CMS attribute
     * whenever that is not -1, and the last such value carries over to later ticks.
     */
    private int cmsKeepAliveResubmitInterval = DEFAULT_KEEP_ALIVE_RESUBMIT_INTERVAL_SEC;

    // constructors
    public CmsKeepAlive() {
    }

    public CmsKeepAlive(int keepAlivePeriod, KeepAliveResult keepAliveResult) {
        if (instance == null) {
            instance = this;
        }
        // Assignment goes through the shared instance, so when one already exists, this new
        // object's own fields stay unset and the existing instance takes the new period and
        // callback.
        this.instance.keepAlivePeriod = keepAlivePeriod;
        this.instance.keepAliveResult = keepAliveResult;
    }

    // timer variables
    private int keepAlivePeriod; // in sec
    private Timer keepAliveTimer;

    // keep alive result interface
    private KeepAliveResult keepAliveResult;

    public interface KeepAliveResult {
        public void onKeepAliveResult(BKeepAliveResultWrapper keepAliveResultWrapper);
    }

    // getters
    public synchronized static CmsKeepAlive getInstance() {
        return instance;
    }

    /**
     * True from startTimer until stopTimer, whether or not a tick has run yet.
     */
    public boolean iskeepAliveActive() {
        return keepAliveTimer != null;
    }

    // public methods
    public void stopTimer() {
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
            keepAliveTimer.purge();
            // Clearing the reference lets a later startTimer build a new Timer, since a cancelled
            // Timer cannot schedule again.
            keepAliveTimer = null;
        }
    }

    public void startTimer() {
        // Converts seconds to milliseconds for Timer, e.g. 30 gives 30000 ms for both the initial
        // delay and the period; the multiplication is done in int before widening to long.
        long connectionTimerPeriodSec = keepAlivePeriod * 1000;
        // An existing timer makes this call do nothing, so repeated calls never schedule two
        // tasks.
        if (keepAliveTimer == null) {
            keepAliveTimer = new Timer();
            keepAliveTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Proceeds when no local connection policy is enabled, or when the stored
                        // policy is satisfied.
                        if (!ConnectionManager.isLocalConnectionPolicyEnabled() || ConnectionManager.checkLocalConnectionPolicy
                                (Prefs.getLocalConnectionPolicy())) {
                            ConnectivityManager cm = (ConnectivityManager) AndroidAdapter.getContext().getSystemService
                                    (Context
                                            .CONNECTIVITY_SERVICE);
                            if (ConnectivityService.checkConnectionPolicy(cm)) {
                                BKeepAliveResultWrapper keepAliveResultWrapper = CmsWrapper.keepAlive();
                                if (keepAliveResultWrapper == null) {
                                    // second try
                                    try {
                                        cmsKeepAliveResubmitInterval = CmsAttributeWrapper.getInstance()
                                                .getCmsKeepAliveResubmitInterval() == -1 ?
                                                cmsKeepAliveResubmitInterval : CmsAttributeWrapper.getInstance()
                                                .getCmsKeepAliveResubmitInterval();
                                        // E.g. an attribute value of 10 sleeps 10000 ms on the
                                        // Timer thread, which also delays later ticks.
                                        Thread.sleep(cmsKeepAliveResubmitInterval * 1000);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    keepAliveResultWrapper = CmsWrapper.keepAlive();
                                }
                                // Receives null when both attempts returned nothing, so the
                                // callback must handle null.
                                keepAliveResult.onKeepAliveResult(keepAliveResultWrapper);
                            }
                        }
                    } catch (Exception e) {
                        // Swallowing here keeps the Timer thread alive; an uncaught exception from
                        // a TimerTask would end the Timer and stop all future ticks.
                        e.printStackTrace();
                    }
                }
            }, connectionTimerPeriodSec, connectionTimerPeriodSec);
        }
    }

}
