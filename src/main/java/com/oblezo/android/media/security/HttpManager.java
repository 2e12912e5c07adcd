/*
 * Sends one blocking HTTP(S) POST per call and reduces the outcome to a success flag, logging any
 * failure.
 */
package com.oblezo.android.media.security;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.oblezo.mvutil.Log;

/**
 * Plain HTTP(S) client for the SDK monitoring calls.
 */
public class HttpManager {

	private static final String TAG = "HttpManager";

	/**
	 * POSTs body (UTF-8; none when null) to url with timeoutMs as connect and read timeout.
	 * Returns true when the server answers with a 2xx status.
	 */
	public boolean performHttpPost(String url, String body, int timeoutMs) {
		// Declared outside the try so the finally block can disconnect it on every path.
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(timeoutMs);
			connection.setReadTimeout(timeoutMs);
			connection.setDoOutput(true);
			// The stream is opened and closed even without a body, so a null body sends an empty
			// POST.
			OutputStream out = connection.getOutputStream();
			if (body != null)
				out.write(body.getBytes("UTF-8"));
			out.close();
			// Waits for the reply within the read timeout. For example 204 counts as success,
			// while 301 or 404 count as failure.
			int code = connection.getResponseCode();
			return code >= 200 && code < 300;
		} catch (Exception e) {
			// Any exception, such as a malformed url or a timeout, is logged and returned as
			// false.
			Log.e(TAG, "POST to " + url + " failed", e);
			return false;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
