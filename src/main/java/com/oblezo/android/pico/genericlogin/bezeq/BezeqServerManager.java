/*
 * A lazily created singleton sends JSON POSTs through BaseJsonManager. Both public calls build a
 * body holding the stored uuid and pass it to post. post sends it to the URL that getUrl builds
 * from the cms string resource, then parses the reply. updatePushToken runs on the caller's thread
 * and returns the parsed reply. The acknowledgement starts a new thread for each call and discards
 * the reply.
 */
package com.oblezo.android.pico.genericlogin.bezeq;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.json.BaseJsonManager;
import com.oblezo.android.infra.json.JsonManagerException;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bezeq's push registration on the CMS (R.string.cms): tells the server the GCM token and the
 * phone's label for this user, and acknowledges commercial push messages the user opened.
 * Requests are JSON POSTs to {cms}/rest/BezeqPushRESTService/updatePushToken and .../pushMessageAck.
 */
public class BezeqServerManager extends BaseJsonManager {

	private static final String TAG = "BezeqServerManager";
	private static final String ENDPOINT = "/rest/BezeqPushRESTService/";

	private static BezeqServerManager instance = null;

	/**
	 * Synchronized so two threads making the first call at once still share one instance.
	 */
	public static synchronized BezeqServerManager getInstance() {
		if (instance == null) {
			instance = new BezeqServerManager();
		}
		return instance;
	}

	private BezeqServerManager() {
		super();
	}

	private String getUrl(String operation) {
		// Joins the cms resource, the fixed service path and the operation name. The resource must
		// therefore have no trailing slash, or the path gets a double slash.
		return AndroidAdapter.getContext().getString(R.string.cms) + ENDPOINT + operation;
	}

	/**
	 * Returns the server's JSON answer, or null when the request fails.
	 */
	public JSONObject updatePushToken(String label, String token) {
		try {
			JSONObject body = new JSONObject();
			body.put("uuid", Prefs.getSPUuid());
			body.put("label", label);
			body.put("pushToken", token);
			body.put("appName", AndroidAdapter.getContext().getPackageName());
			return post(getUrl("updatePushToken"), body);
		} catch (Exception e) {
			Log.e(TAG, "updatePushToken failed", e);
			return null;
		}
	}

	/**
	 * Sends the acknowledgement of a push message on its own thread; failures are only logged.
	 */
	public void sendPushMessageAckThread(final String id) {
		// A separate thread is needed because Android does not allow network calls on the main
		// thread, and the caller does not wait for the answer.
		new Thread(new Runnable() {
			public void run() {
				try {
					JSONObject body = new JSONObject();
					body.put("uuid", Prefs.getSPUuid());
					body.put("messageId", id);
					post(getUrl("pushMessageAck"), body);
				} catch (Exception e) {
					Log.e(TAG, "pushMessageAck failed", e);
				}
			}
		}, "BezeqPushAck").start();
	}

	private JSONObject post(String url, JSONObject body) throws JsonManagerException, JSONException {
		HttpResponse response = performHttpPost(body.toString(), url);
		HttpEntity entity = response.getEntity();
		String reply = null;
		try {
			// A response without an entity counts as an empty reply. A read failure is wrapped in
			// JsonManagerException so callers handle a single exception type.
			reply = (entity == null) ? null : convertStreamToString(entity.getContent());
		} catch (Exception e) {
			throw new JsonManagerException("Can't read the reply", e);
		}
		Log.d(TAG, "reply of " + url + ": " + reply);
		// A blank reply becomes an empty JSONObject rather than null. Text that is not JSON throws
		// JSONException, which updatePushToken then turns into null.
		return (reply == null || reply.trim().length() == 0) ? new JSONObject() : new JSONObject(reply);
	}
}
