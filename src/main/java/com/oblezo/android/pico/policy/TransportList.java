/*
 * Turns a list of transport names into an array of integer codes and answers whether a given code
 * is in it. The constructor maps each of the first ten names to TT_WIFI, TT_GPRS, TT_3G or TT_ASK,
 * or leaves -1 when a name matches none of them. isTransportInList then scans that array.
 * Construction failures are logged rather than thrown, so the object always exists afterwards.
 */
package com.oblezo.android.pico.policy;

import com.oblezo.mvutil.Log;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class TransportList {

	static final String TAG = "TransportList";
	public static final int TT_WIFI = 0;
	static final int TT_ASK = 3;
	static final int TT_GPRS = 1;
	/**
	 * Entries that match no known name keep the value -1 in their slot.
	 */
	static final int TT_3G = 2;
	
	public int[] array = new int[10];
		
	public TransportList(List<String> mobileList) {
		// If mobileList is null, size() throws before the reassignment below, so this ten-slot
		// array of -1 stays and no known code is found.
		Arrays.fill(array, -1);
		try {
			// The array is sized to the whole list, so any entries past the tenth remain -1.
			array = new int[mobileList.size()];
			Arrays.fill(array, -1);
			Iterator<String> it = mobileList.iterator();
			int i = 0;
			while (it.hasNext() && (i<10)) {
				String transport = it.next();
				// A null entry throws here and lands in the NullPointerException handler, which
				// keeps the slots already filled and leaves -1 in the rest.
				if (transport.equals("WIFI"))
					array[i] = TT_WIFI;
				else if (transport.equals("THIRD_GENERATION"))
					array[i] = TT_3G;
				else if (transport.equals("GPRS"))
					array[i] = TT_GPRS;
				else if (transport.equals("ASK"))
					array[i] = TT_ASK;
				else
					Log.d(TAG, "transport type " + transport + " is invalid");
				i++;
			}
		} catch (NullPointerException e) {
			Log.d(TAG, "transport list is null");
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
	}
	
	public boolean isTransportInList(int transportId) {
		boolean result = true;
		Log.d(TAG, "isTransportInList entered...");
		// Linear scan; an empty list gives a zero-length array, so every lookup returns false.
		for (int i = 0; i < array.length; i++) {
			if (array[i] == transportId) {
				Log.d(TAG, "Transport id " + transportId + " was found");
				return result;
			}
		}
		Log.d(TAG, "transport id " + transportId + " was not found...");
		return false;
	}
}
