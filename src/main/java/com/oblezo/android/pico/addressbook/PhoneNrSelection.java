/*
 * Delivers a number chosen from a contact. Inside the start tab it places a call directly;
 * otherwise it returns the number as an activity result and finishes the activity.
 */
package com.oblezo.android.pico.addressbook;

import android.app.Activity;
import android.content.Intent;

import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.login.PicoStartTab;

public class PhoneNrSelection {

	public interface PhoneNrSelectionInterface {
		public void createSelectPhoneNrDialog(final Activity activity, final SyncContact contact);
	}

	public static void returnPhoneNrSelected(Activity activity, SyncContact contact, String selectedPhoneNr, int resultCode) {
		// An empty number means the selection was cancelled, so in the tab case no call is made.
		// The result path still returns "" with the given code.
		if(activity.getParent() instanceof PicoStartTab) {
			if (!selectedPhoneNr.equals("")) {
				PicoUtils.startCalling((PicoStartTab)activity.getParent(), selectedPhoneNr, true);
			}
		}
		else {
			Intent intent = new Intent();
			intent.putExtra("phone_number", selectedPhoneNr);
			// The result goes to the parent activity when one exists, because an embedded child's
			// own result would not reach the caller.
			Activity returnActivity = activity.getParent();
			if (returnActivity == null) {
				returnActivity = activity;			
			}
			returnActivity.setResult(resultCode, intent);
			activity.finish();	
		}
	}		
}
