/*
 * Copies a set of strings into a Vector and answers whether a given number equals one of them,
 * logging the outcome of each lookup.
 */
package com.oblezo.android.pico.policy;

import com.oblezo.mvutil.Log;

import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class WhiteList {

	static final String TAG = "WhiteList";
	private Vector list = new Vector();

	public WhiteList(Set<String> mobileList) {
		// A null set throws on iterator(), which is caught, so the list stays empty and every
		// lookup returns false.
		try {
			Iterator<String> it = mobileList.iterator();
			while (it.hasNext()) {
				String value = it.next();
				list.addElement(value);
			}
		}catch (NullPointerException e) {
			Log.d(TAG,"white list is null");
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
	}

	public boolean isNumberInList(String number) {
		boolean result = false;
		// Linear scan with equals; a null number never matches.
		for (int i=0; i<list.size(); i++)
			if (list.elementAt(i).equals(number)) {
				Log.d(TAG,"number " + number + " found in white list");
				result = true;
				break;
			}
		if (!result)
			Log.d(TAG,"number " + number + " not found in white list");
		return result;
	}
}
