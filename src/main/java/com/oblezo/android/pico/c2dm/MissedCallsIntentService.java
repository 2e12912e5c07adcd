/*
 * Runs as a wakeful intent service that merges a batch of missed calls into the local calls table.
 * Each MissedCall in the serialized "data" extra is added unless its call ID or its replaces ID is
 * already in the stored preference lists. After the batch, both stored lists are cleared.
 */
package com.oblezo.android.pico.c2dm;

import android.content.Intent;

import com.oblezo.android.infra.intentservice.WakefulIntentService;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.gcm.MissedCall.MissedCall;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.preferences.PrefsArrayWrapper;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

public class MissedCallsIntentService extends WakefulIntentService {
	private static final String TAG = "MissedCallsIntentService";

	public MissedCallsIntentService() {
		super("MissedCallsIntentService");
	}

	@Override
	@SuppressWarnings("unchecked")
	public void doWakefulWork(Intent intent) {
		List<String> storedCallIDs,storedReplaceIDs;
		try {
			if (intent != null) {
				Log.e(TAG, "start missed call DB sync");
				// The unchecked cast assumes the extra is an ArrayList of MissedCall. A missing
				// extra makes the loop throw; the catch below logs the error, and the stored lists
				// are then not cleared.
				ArrayList<MissedCall> missedCallslist = ((ArrayList<MissedCall>) intent
						.getSerializableExtra("data"));
				
				storedCallIDs = PrefsArrayWrapper.getMissedCallCallID().getStringList();
				storedReplaceIDs = PrefsArrayWrapper.getMissedCallReplaceID().getStringList();
				
				for (MissedCall missedCall : missedCallslist) {
					String currentCallID = missedCall.getCallID();
					String currentReplacesID = missedCall.getReplacesID();
					Log.d(TAG, "check missed call with callid: "+currentCallID+" replaceid: "+currentReplacesID);
					// Entries are checked only against the lists read before the loop. A null ID
					// never counts as stored.
					if ((!isValueInList(storedCallIDs,currentCallID))&&(!isValueInList(storedReplaceIDs,currentReplacesID))){
						SyncContact currentcContact = AddressBookUtils.getContactsByPhoneNumber(missedCall.getCallerID());
						// Falls back to the raw caller ID when no contact matches the number or
						// the matched contact has no display name.
						String currentDisplayName = missedCall.getCallerID();
						if (currentcContact != null) {
							if (currentcContact.displayName != null) {
								currentDisplayName = currentcContact.displayName;
							}
						}
						// 3 marks the entry as a missed call
						CallsTable
								.getInstance()
								.addCall(new CallEntry(missedCall.getCallerID(),
										missedCall.getCallTime(), missedCall
												.getCallTime(), PhApp.CALLTYPEMISSED));
						Log.e(TAG,"add missed call caller: "+missedCall.getCallerID());
					}
				}			
				// Reached only after the whole batch has been processed, so the stored IDs filter
				// just this one batch.
				PrefsArrayWrapper.getMissedCallCallID().clear();
				PrefsArrayWrapper.getMissedCallReplaceID().clear();

			}
		} catch (Throwable t) {
			Log.e(TAG, "start activity error", t);
		}
	}
	// private method to find if the string array list has the passed in string
	private static boolean isValueInList(List<String> list, String value) {
		boolean res = false;
		if (value != null) {
			for (String listValue : list) {
				if (listValue.equals(value)) {
					res = true;
					break;
				}
			}
		}
		return res;
	}
}
