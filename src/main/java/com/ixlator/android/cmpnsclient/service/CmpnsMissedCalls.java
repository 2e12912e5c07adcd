/*
 * Keeps missed-call fetches from the server at least a configured gap apart. startSyncMissedCalls
 * compares the stored time of the last sync with the gap. If it is too soon, it starts one
 * sleeping thread that syncs when the gap ends; otherwise it syncs right away. Each sync runs on
 * its own thread, fetches call details for the stored SIP user name through CmpnsApi, turns them
 * into MissedCall objects and passes a non-empty list to CmpnsService, then stores the current
 * time as the last sync. initMissedCallParams must have stored a user name first, or each sync
 * finds nothing.
 */
package com.ixlator.android.cmpnsclient.service;

import android.content.Context;
import android.text.format.DateFormat;

import com.ixlator.android.cmpnsclient.Prefs;
import com.ixlator.android.cmpnsclient.data.CallDetails;
import com.ixlator.android.cmpnsclient.data.CmpnsApi;
import com.ixlator.android.cmpnsclient.data.MissedCall;
import com.ixlator.android.cmpnsclient.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CmpnsMissedCalls {
	private static final String TAG = "CmpnsMissedCalls";
	/**
	 * Gap in seconds. Each check overwrites it with the stored preference unless that is -1, so
	 * the last non-default value stays in use for later checks.
	 */
	private static int minDurationSyncGapSec = 600; //10 mins
	/**
	 * Set only while a delayed sync is pending, so repeat checks return at once; an immediate sync
	 * does not set it.
	 */
	private static boolean threadRunning = false;
	
    public static void initMissedCallParams(Context context, String sipUserName, int minMissedCallDurationGap)
    {
    	   Prefs prefs = new Prefs(context);
    	  
    	   prefs.setSipUserName(sipUserName);
    	   prefs.setMinMissedCallDurationGap(minMissedCallDurationGap);
    	   
    }
    
    public static void startSyncMissedCalls(Context context)
    {
    	Prefs prefs = new Prefs(context);
    
    	Log.d(TAG, "check missed call sync");
    	
 
    	if(threadRunning)
    	{
    		Log.d(TAG, "missed call sync timer already active");
    		return;
    	}
    	
    	int val = prefs.getMinMissedCallDurationGap();
    	
    	if(val == -1)
    		val = minDurationSyncGapSec;
    	minDurationSyncGapSec = val;
    	
    	long lastSync = prefs.getLastTimeMissedCalleSync();
    	
    	// Example: with a gap of 600 s, a last sync at T ms and now at T+240000, nextAllowedSync
    	// is T+600000, so a timer of 360000 ms is started.
    	long nextAllowedSync = lastSync + (minDurationSyncGapSec * 1000);
    	
    	long currentTime = new Date().getTime();
    	
    	if(nextAllowedSync > currentTime)
    	{
    		long durationTime = nextAllowedSync -  currentTime;
    		Log.d(TAG, "missed call sync on timeout,  activate timer for: " + durationTime);
    		startSyncTimer(context, durationTime);
    	}
    	else
    	{
    		
    		syncMissedCalls(context);
    		
    	}
    			
    	Log.d(TAG, "end check missed call sync");
    	
    }
    
    private static void startSyncTimer(final Context context, final long durationTime)
    {
    	threadRunning = true;
    	
    	Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {

				try 
				{
					// An interrupted sleep is only logged; the sync below still runs, just early.
					Thread.sleep(durationTime);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				
				syncMissedCalls(context);
				// Cleared once syncMissedCalls has started its worker thread, not when the fetch
				// completes.
				threadRunning = false;
				
			}
		});
    	
    	thread.start();
    }
    
    public static void syncMissedCalls(final Context context)
    {
    	Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Prefs prefs = new Prefs(context);
				
				Log.d(TAG, "run missed call sync");
				
				CallDetails[] callDetails = getCallInfo(context);
				
				ArrayList<MissedCall> missedCalls = new ArrayList<MissedCall>();
		    	
				if(callDetails != null)
				{
					for (CallDetails callDetails2 : callDetails) {
						Log.d(TAG, "add missed call ");
						// The caller value fills both of the first two MissedCall arguments.
						MissedCall missedCall = new MissedCall(callDetails2.getCaller(),callDetails2.getCaller(), callDetails2.getGmtTime(), callDetails2.getCallId(), callDetails2.getReplaces());
						missedCalls.add(missedCall);
							
					}
				}
				
		    	if(missedCalls.size() > 0)
		    	{
		    		// Only reached with at least one missed call, so an empty or failed fetch
		    		// sends nothing.
		    		CmpnsService.startReceiverOnMissedCall(context, missedCalls);
		    	}
		    	
		    	
		    	// Recorded even when the fetch returned nothing or failed, so the next check still
		    	// waits a full gap.
		    	prefs.setLastTimeMissedCalleSync(new Date().getTime());
				
			}
		});
    	
    	thread.start();
    }
    
	/**
	 * Returns null when no SIP user name is stored or when the API call throws; errors are logged,
	 * not rethrown.
	 */
	private static CallDetails[] getCallInfo(Context context) 
	{

		String userName = null;
		CallDetails[] res =  null;

		
		try {
			Prefs prefs = new Prefs(context);

			
			userName = prefs.getSipUserName();

			if(userName == null)
			{
				Log.d(TAG, "userName is null");
				return null;
			}
			
			String registrationID = prefs.getDeviceRegistrationID();

			// Perform CMPNS API
			try {
				
    			// CmpnsApi keeps a shared static context, which is set from this one only when
    			// none was set before.
    			if(CmpnsApi.getContext() == null)
					CmpnsApi.setContext(context);

				res = CmpnsApi.getCallInfo(context, registrationID, userName);

			} catch (Throwable tr) {
				Log.e(TAG, "Cannot perform getConfiguration Cmpns API", tr);
			}

		} catch (Exception e) {
			Log.e(TAG, "Unable to properly logoff the service", e);
		}
		
		return res;
		
	}
	
	/**
	 * Adds the zone and daylight-saving offsets in effect now, not at gmtTime, to the given
	 * millisecond time. In a zone at UTC+2 with no DST, 3600000 becomes 10800000.
	 */
	private static long convertGmtToLocalTime(long gmtTime)
	{
		Calendar cal = Calendar.getInstance();
		 
		// value was originally in UTC
		long localGmtOffset = gmtTime;
		 
		 int zoneOffsetTime = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		 
		 long localTime = localGmtOffset + zoneOffsetTime;
		 
		 return localTime;
	}
	
	/**
	 * Formats a millisecond time as hours and minutes on a 24-hour clock in the device time zone,
	 * giving text such as "14:05".
	 */
	public static String getFormatedTime(long userDate)
	{
		String format = "kk:mm";
        return (String)DateFormat.format(format,   userDate);
	}

}
