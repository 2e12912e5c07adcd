/*
 * On first use, a background thread writes default engine preferences to the "ACConfig" store and
 * reports the app's package name plus a hashed device id by HTTP POST. sendInstallEvent drives
 * this, sendEvent builds the request URLs with generateDeviceId, and the "isinitialized" flag is
 * set only after a post succeeds, so a failed report is retried on a later call.
 */
package com.oblezo.android.media.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.oblezo.android.media.security.HttpManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SDKManager {

	public static void sendInstallEvent(final Context context) {
		// Returns at once; the preference writes and the network call run on a new thread.
		Thread t = new Thread(new Runnable() {
			public void run() {
				//check if we sent this info before
				SharedPreferences spNew = context.getSharedPreferences("ACConfig", Context.MODE_PRIVATE);
				if (!spNew.getBoolean("isinitialized", false)) {
					SharedPreferences.Editor editNew = spNew.edit();
					editNew.putString("version", "3.16.4");
					editNew.putBoolean("engine_is_master", true);
					editNew.putInt("noise_suppression", 2);
					editNew.putBoolean("show_volume_ui", true);
					// Committed before sending, so the defaults persist even when both posts fail.
					editNew.commit();

					boolean sendSuccess = sendEvent(context);

					// Without this flag the whole block, defaults included, runs again on the next
					// call.
					if(sendSuccess) {
						editNew.putBoolean("isinitialized", true);
						editNew.commit();
					}
				}
			}
		});
		t.start();
	}

	private static String generateDeviceId(final Context context) {
		// The id is an uppercase hex MD5 of the build fields followed by ANDROID_ID, always 32
		// characters.
		String m_szLongID = "BB" 	+ Build.BOARD
				+ Build.BRAND 		+ Build.CPU_ABI
				+ Build.DEVICE 		+ Build.DISPLAY
				+ Build.HOST		+ Build.ID
				+ Build.MANUFACTURER+ Build.MODEL
				+ Build.PRODUCT		+ Build.TAGS
				+ Build.TYPE		+ Build.USER ;
		String m_szAndroidID = "";
		try {
			// Any failure is swallowed and the value stays empty, so the hash covers only the
			// build fields.
			m_szAndroidID = Settings.Secure.getString(
					context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch(Throwable e) {
		}

		m_szLongID += m_szAndroidID;

		MessageDigest m = null;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		m.update(m_szLongID.getBytes(), 0, m_szLongID.length());
		byte p_md5Data[] = m.digest();

		String m_szUniqueID = new String();
		for (int i=0;i<p_md5Data.length;i++) {
			// The mask turns a negative byte into 0..255, e.g. -1 becomes 255 and renders "ff"
			// instead of "ffffffff".
			int b =  (0xFF & p_md5Data[i]);
			// Pads single digits: byte 10 gives "0a", later uppercased to "0A".
			if (b <= 0xF)
				m_szUniqueID+="0";
			m_szUniqueID+=Integer.toHexString(b);
		}
		m_szUniqueID = m_szUniqueID.toUpperCase();
		return m_szUniqueID;
	}

	private static boolean sendEvent(final Context context) {

		HttpManager man = new HttpManager();
		String baseUrl1 = "https://sdk-monitor.example/v1.0/SDKMonitoring/logSdkActivation?applicationName=";
		String baseUrl2 = "https://203.0.113.10/v1.0/SDKMonitoring/logSdkActivation?applicationName=";

		String applicationame = context.getPackageName();		
		String deviceId = generateDeviceId(context);

		String url = baseUrl1+applicationame+"&deviceId="+deviceId;
		// Posts with no body and a 15000 ms timeout; the second URL is tried only if the first
		// post fails.
		boolean success = man.performHttpPost(url, null, 15000);
		if(!success) {
			url = baseUrl2+applicationame+"&deviceId="+deviceId;
			success = man.performHttpPost(url, null, 15000);
		}

		return success;
	}
}
