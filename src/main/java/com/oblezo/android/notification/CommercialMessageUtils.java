/*
 * Turns the fields of a commercial push into a CommercialMessageObject, saves it as JSON under one
 * preference key and then posts its notification, always in that order.
 */
package com.oblezo.android.notification;

import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;

/**
 * Builds a commercial message from a push, stores it for CommercialMessageReceiver and shows its
 * notification.
 */
public class CommercialMessageUtils {
	private static final String TAG = "CommercialMessageUtils";

	public static CommercialMessageObject createCommercialMessage(CommercialMessageObject.CommercialMessageType type,
			String id, String action, String body, String title, String url) {
		// The body argument becomes the object's msg field.
		CommercialMessageObject commercialMessage = new CommercialMessageObject(type, id, action, body, title, url);
		Log.d(TAG, "createCommercialMessage: " + commercialMessage);
		// Saving comes before the notification is posted, so the stored message is already in
		// place when the notification appears.
		Prefs2.setClassJson(Prefs2.PEF.COMMERCIAL_MESSAGE, commercialMessage);
		NotificationUtils.getInstance().addNotificationCommercialPopup(commercialMessage);
		return commercialMessage;
	}
}
