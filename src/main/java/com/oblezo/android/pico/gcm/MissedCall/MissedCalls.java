/*
 * Fetches missed-call records for a stored SIP user from a server and broadcasts them inside the
 * app. startSyncMissedCalls enforces a minimum gap between syncs: it either runs syncMissedCalls
 * at once or starts a thread that first sleeps for the remaining time. The sync thread calls
 * getCallInfo, turns each CallDetails into a MissedCall, broadcasts non-empty results, records the
 * sync time and clears the static threadRunning flag that the start method checks to skip
 * overlapping requests. Username, gap and last sync time are kept in Prefs2.
 */
package com.oblezo.android.pico.gcm.MissedCall;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoDetails;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;
import com.oblezo.ws.manager.CmsWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MissedCalls
{


    private static final String TAG = "MissedCalls";
    /**
     * Set by startSyncMissedCalls and cleared only at the end of the sync thread, so it also stays
     * true through a pending timer wait.
     */
    private static boolean threadRunning = false;
    /**
     * Gap in seconds; replaced by the stored preference on each start unless that reads -1.
     */
    private static int  minDurationSyncGapSec = 600;

    /**
     * Stores the username and gap before starting, because both the start check and getCallInfo
     * read them back from Prefs2.
     */
    public static void initMissedCallParams(final Context context , String sipUserName, int minMissedCallDurationGap)
    {
        Prefs2.setString(Prefs2.PF.MISSED_CALL_USERNAME, sipUserName);
        Prefs2.setInt(Prefs2.PF.MISSED_CALL_MIN_DURATION_GAP, minMissedCallDurationGap);
        startSyncMissedCalls(context);
    }



    public static  void startSyncMissedCalls(final Context context)
    {
        Log.d(TAG, "check missed call sync");

        if (threadRunning)
        {
            Log.d(TAG, "missed call sync timer already active");
            return;
        }
        threadRunning = true;
        int val = Prefs2.getInt(Prefs2.PF.MISSED_CALL_MIN_DURATION_GAP);

        // -1 is taken as no stored gap, so the current value (600 at first) is kept.
        if ( val == -1)
        {
            val = minDurationSyncGapSec;
        }
        minDurationSyncGapSec = val;
        long lastSync = Prefs2.getLong(Prefs2.PF.MISSED_CALL_LAST_TIME_SYNC);
        // Example: lastSync 1,000,000 ms with a 600 s gap gives 1,600,000; at a current time of
        // 1,300,000 the timer waits 300,000 ms.
        final long nextAllowedSync = lastSync + minDurationSyncGapSec * 1000;
        long currentTime = new Date().getTime();
        if (nextAllowedSync > currentTime)
        {
            final long durationTime = nextAllowedSync - currentTime;
            //need to wait with task
            Log.d(TAG, "missed call sync on timeout,  activate timer for: " + durationTime);
            startSyncTimer(context,durationTime);
        }
        else
        {
            syncMissedCalls(context);
        }
        Log.d(TAG, "end check missed call sync");
    }

    private static void startSyncTimer(final Context context, final long durationTime)
    {
        // Sleeps on a separate thread so the caller returns at once; an interrupted sleep is
        // printed and the sync then runs early.
        Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Thread.sleep(durationTime);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    syncMissedCalls(context);
                }
            });
        thread.start();
    }

    /**
     * Starts a new thread on every call and does not check threadRunning itself, it only clears it
     * when done.
     */
    public static void syncMissedCalls (final Context context)
    {

        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(TAG,"run missed call sync");

                CallDetails[] callDetails;
                callDetails = getCallInfo(context);
                ArrayList<MissedCall> missedCalls = new ArrayList<MissedCall>();
                // null means no stored username or a failed fetch; an empty array adds nothing and
                // so leads to no broadcast.
                if (callDetails != null)
                {
                    for (CallDetails details: callDetails)
                    {
                        Log.d(TAG, "add missed call ");
                        missedCalls.add(new MissedCall(details.getCaller(),
                                    details.getCaller(),
                                    details.getGmtTime(), details.getCallId(), details.getReplaces()));
                    }
                }
                if (missedCalls.size() > 0 )
                {
                    try
                    {
                        Intent intent = new Intent();
                        intent.setAction("com.ixlator.android.cmpns.action.MISSED_CALL");
                        // Limiting the Intent to this app's package keeps other apps from
                        // receiving it; the ArrayList extra is Serializable, which is why
                        // MissedCall is too.
                        intent.setPackage(context.getPackageName());
                        intent.putExtra("data", missedCalls);
                        context.sendBroadcast(intent);
                    }
                    catch (Exception e)
                    {
                        Log.e("CmpnsService", "Oops", e);
                    }
                }
                // Written after every attempt, including empty or failed ones, so the next start
                // waits a full gap from now.
                Prefs2.setLong(Prefs2.PF.MISSED_CALL_LAST_TIME_SYNC,new Date().getTime());
                threadRunning = false;

            }
        });
        thread.start();
    }





    /**
     * Returns null when no username is stored or a step throws; otherwise one CallDetails per
     * server entry in server order, possibly an empty array. It registers with GCM when needed so
     * a registration token can go with the request, and sets up whichever backend the cmms_enable
     * flag selects before querying it.
     */
    private static  CallDetails[] getCallInfo(Context context)
    {
        CallDetails[] res = null;
        try
        {
            String userName = Prefs2.getString(Prefs2.PF.MISSED_CALL_USERNAME);
            if (userName == null)
            {
                Log.d(TAG,"userName is null");
            }
            else
            {
                CallInfoResultWrapper callInfoResultWrapper;
                if (!GCMWrapper.getInstance().isRegistered())
                {
                    Log.d(TAG,"gcm is not initialized");

                    GCMWrapper.getInstance().initGCM(context.getString(R.string.c2dm_sender_id));
                }
                String token = GCMWrapper.getInstance().getRegistrationId();

                if (PicoUtils.getStringBoolean(R.string.cmms_enable))
                {
                    BaseCmmsLoginActivity.initCMMS(AndroidAdapter.getContext(), true);
                }
                else
                {
                    if (!CmsWrapper.isInitialized())
                    {
                        LoginManager.initCmsWrapper();
                    }
                }

                try
                {
                    if (PicoUtils.getStringBoolean(R.string.cmms_enable))
                    {
                        callInfoResultWrapper = CmmsApi.getCallInfo(token, userName);
                    }
                    else
                    {
                        callInfoResultWrapper = CmsWrapper.getCallInfo(context, token, userName);

                    }

                    try
                    {
                        // The server list size fixes the array length; each entry's four fields
                        // are then copied through the setters.
                        CallDetails[] callDetails = new CallDetails[callInfoResultWrapper.getCallInfo().size()];
                        for (int i = 0; i < callDetails.length; i++ )
                        {
                            CallInfoDetails callInfoDetails = callInfoResultWrapper.getCallInfo().get(i);
                            callDetails[i] = new CallDetails();
                            callDetails[i].setCaller(callInfoDetails.getCaller());
                            callDetails[i].setCallId(callInfoDetails.getCallId());
                            callDetails[i].setGmtTime(callInfoDetails.getGmtTime());
                            callDetails[i].setReplaces(callInfoDetails.getReplaces());
                        }
                        res = callDetails;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                catch (Throwable t)
                {
                    Log.e(TAG, "Cannot perform getConfiguration Cmpns API", t);
                }
            }

        }
        catch (Exception e)
        {
            Log.e(TAG,"Unable to properly logoff the service", e);
        }
        return res;
    }


    /**
     * Adds the zone offset plus the DST offset in effect now, not at the given time. Example: a +2
     * h zone with 1 h DST adds 10,800,000 ms.
     */
    private static long convertGmtToLocalTime(long gmtTime)
    {
        Calendar cal = Calendar.getInstance();
        int zoneOffsetTime = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        long localTime = gmtTime + (long)zoneOffsetTime;
        return localTime;
    }

    /**
     * Formats epoch milliseconds as hour and minute on a 24-hour clock in the device's time zone.
     */
    public static String getFormatedTime(long userDate)
    {
        String format = "kk:mm";
        return (String) DateFormat.format(format, userDate);
    }


}
