/*
 * Sends an app invitation through SMS or email, using an invitation text read from string
 * resources once, when the lazily created single instance is first obtained. Each send method
 * builds an intent and starts it from the adapter's context with FLAG_ACTIVITY_NEW_TASK, which
 * lets the start work from a context that is not an activity. The no-argument overloads pass null,
 * which opens the composer with no recipients.
 */
package com.oblezo.android.pico.distribution;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;

import java.util.List;

public class ViralDistributionHandler{
	
	private String text;
	
	private static ViralDistributionHandler instance;

	private ViralDistributionHandler() {
		Context context = AndroidAdapter.getContext();
		// The text is read only here, so it stays the same for the life of the instance.
		text = context.getString(R.string.app_invite_text);
	}

	public static ViralDistributionHandler getInstance() {
		if (instance == null) {
			instance = new ViralDistributionHandler();
		}
		return instance;
	}

	public void sendSMS() {
		sendSMS(null);
	}

	public void sendSMS(List<String> contacts) {
		Intent intentSMS = null;
		if (contacts != null) {
			// Each number gets a trailing separator: ["111","222"] gives "smsto:111;222;", while
			// an empty list leaves just "smsto:" and so no recipients.
			String address = "smsto:";
			for (String phone : contacts) {
				address += phone + ";";
			}
			Uri destinationUri = Uri.parse(address);
			intentSMS = new Intent(Intent.ACTION_SENDTO, destinationUri);
		} else {
			// With null contacts, the generic "sms:" view lets the user pick recipients in the
			// messaging app.
			intentSMS = new Intent(Intent.ACTION_VIEW);
			intentSMS.setData(Uri.parse("sms:"));
		}
		intentSMS.putExtra("sms_body", text);
		intentSMS.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AndroidAdapter.getContext().startActivity(intentSMS);
	}
	
	public void sendEmail() {
		sendEmail(null);
	}

	public void sendEmail(List<String> contacts) {
		Intent intentUrl = new Intent(android.content.Intent.ACTION_SEND);
		intentUrl.setType("text/plain");
		intentUrl.putExtra(android.content.Intent.EXTRA_TEXT, text);
		
		if (contacts != null) {
			// EXTRA_EMAIL expects a String array, so the list is copied into one sized to match.
			intentUrl.putExtra(android.content.Intent.EXTRA_EMAIL,
					contacts.toArray(new String[contacts.size()]));
		}
		
		intentUrl.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AndroidAdapter.getContext().startActivity(intentUrl);
	}
}
