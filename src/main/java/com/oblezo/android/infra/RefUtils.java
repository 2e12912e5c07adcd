package com.oblezo.android.infra;

import android.util.Log;

public class RefUtils {
	private final static String TAG = "RefUtils";

	public static boolean getStringBoolean(int id) {
		try {
			String s = AndroidAdapter.getContext().getString(id);
			// must be exactly "1" - other values treated as false
			return "1".equals(s);
		}
		catch (Exception e) {
			Log.w(TAG, "oops "+e);
		}
		return false;
	}
	
	/**
	 * get the url of this package's application in Android Market 
	 */
	public static String getAppMarketURL() {
		String packageName = AndroidAdapter.getContext().getPackageName();
		return "https://market.android.com/details?id="+packageName;
	}
}
