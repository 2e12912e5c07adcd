/*
 * Handles a stored commercial message when this receiver fires. It reads the message object saved
 * as JSON in Prefs2 and clears the stored copy so the same message is handled only once. For the
 * BEZEQ type it sends an acknowledgement carrying the message id. It then opens the message URL in
 * a viewer, or launches SplashActivity when there is no URL.
 */
package com.oblezo.android.pico.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.oblezo.android.notification.CommercialMessageObject;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.genericlogin.bezeq.BezeqServerManager;
import com.oblezo.android.pico.preferences.Prefs2;

public class CommercialMessageReceiver extends BroadcastReceiver {
	private static final String TAG="CommercialMessageUtils";

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d(TAG, "broadcastReceiver ");

		CommercialMessageObject CommercialMessageObject = (CommercialMessageObject) Prefs2.getClassJson(Prefs2.PEF.COMMERCIAL_MESSAGE);
		Log.d(TAG, "broadcastReceiver CommercialMessageObject: " + CommercialMessageObject);
		// With no stored message the broadcast is ignored, and neither the splash screen nor a
		// viewer is opened.
		if (CommercialMessageObject == null)
			return;

		//remove the commercial message object from the data base
		Prefs2.setClassJson(Prefs2.PEF.COMMERCIAL_MESSAGE,null);

		// Only BEZEQ messages are acknowledged; every other type reaches the empty default and
		// goes straight to the launch step.
		switch (CommercialMessageObject.getCommercialMessageType())
		{
			case BEZEQ:
				BezeqServerManager.getInstance().sendPushMessageAckThread(CommercialMessageObject.getId());
				break;

			default:
		}


		// Both null and empty URLs fall back to the splash screen.
		if(CommercialMessageObject.getUrl()!=null && !CommercialMessageObject.getUrl().equals(""))
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(CommercialMessageObject.getUrl()));
			// NEW_TASK is needed for starting an activity from a receiver context.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
		else
		{
			Intent initIntent = new Intent(context, SplashActivity.class);
			initIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(initIntent);
		}

	}
}
