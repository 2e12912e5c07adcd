/*
 * Hands out one shared PrefsArrayManager for each of two fixed preference file names. Each manager
 * is created lazily on first request, and synchronized getters keep two threads from creating two
 * managers for the same file.
 */
package com.oblezo.android.pico.preferences;

public class PrefsArrayWrapper{

	public static final String MISSED_CALL_CALL_ID = "missed_call_call_id";
	public static final String MISSED_CALL_REPLACE_ID = "missed_call_replace_id";

	private static PrefsArrayManager missedCallCallID = null;
	private static PrefsArrayManager missedCallReplaceID = null;
	
	public static synchronized PrefsArrayManager getMissedCallCallID()
	{
		if(missedCallCallID == null)
			missedCallCallID = new PrefsArrayManager(MISSED_CALL_CALL_ID);
		return missedCallCallID;
	}
	
	public static synchronized PrefsArrayManager getMissedCallReplaceID()
	{
		if(missedCallReplaceID == null)
			missedCallReplaceID = new PrefsArrayManager(MISSED_CALL_REPLACE_ID);
		return missedCallReplaceID;
	}
}
