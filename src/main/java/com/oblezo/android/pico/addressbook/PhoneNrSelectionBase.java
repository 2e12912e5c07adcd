/*
 * Builds a dialog that lists a contact's distinct, non-empty phone numbers as selectable rows.
 * Every exit, whether a tapped row or radio button, the cancel button or dialog cancellation, goes
 * through returnPhoneNr. That method dismisses any shown dialog and passes the number, with ""
 * meaning none chosen, to returnPhoneNrSelected. The contact and dialog are held in fields between
 * creation and selection, so one instance serves one dialog at a time.
 */
package com.oblezo.android.pico.addressbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncPhonesTable;

import java.util.List;

public class PhoneNrSelectionBase extends PhoneNrSelection implements PhoneNrSelection.PhoneNrSelectionInterface {

	private int resultCode;
	/**
	 * Non-null only while a dialog is showing, and cleared on selection so a later dismiss is not
	 * repeated.
	 */
	private Dialog currentDialog;
	private SyncContact contact;

	public PhoneNrSelectionBase(int resultCode) {
		this.resultCode = resultCode;
	}

	@Override
	public void createSelectPhoneNrDialog(final Activity activity, final SyncContact contact) {
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

		alertDialog.setTitle(contact.displayName);

		// retain the contact address book data for later
		this.contact = contact;
		
		LayoutInflater mInflater = LayoutInflater.from(activity);
		View mainView = mInflater.inflate(R.layout.select_phone_number, null);

		LinearLayout numbersLayout = (LinearLayout) mainView.findViewById(R.id.select_favorite_list_layout);
		LinearLayout homeLayout = null;
		TextView type = null;
		TextView numberTv = null;
		RadioButton homeBtn = null;

		numbersLayout.removeAllViews();
		
		LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int count = 0;
		// first valid number, used when there is no need for a dialog
		String firstNumber = null;
		List<SyncPhonesTable.SyncPhone> syncPhones = contact.getPhones();
		for (SyncPhonesTable.SyncPhone phoneNumber: syncPhones) {
			// Null entries and null or empty numbers get no row and are not counted.
			if((phoneNumber == null) || (phoneNumber.getNumber() == null) || (phoneNumber.getNumber().equals("")))
			{
				// check next phone number
				continue;
			}
			
			// Compare against every earlier non-null entry of syncPhones, up to the current one.
			boolean nextPhone = false;
			// Scans earlier entries up to the current one by reference identity. With phones [A
			// "555", B "555"], B matches A and gets no row.
			for (int i = 0; syncPhones.get(i) != phoneNumber; ++i){
				if ((syncPhones.get(i) != null) && phoneNumber.getNumber().equals(syncPhones.get(i).getNumber())) {
					nextPhone = true;
					break;
				}
			}
			
			// The count is taken before the duplicate skip, so [A "555", B "555"] gives count 2
			// with one row, and the dialog is shown.
			++count;
			if (nextPhone) {
				continue;
			}
						
			final String number = phoneNumber.getNumber();
			if (firstNumber == null) {
				firstNumber = number;
			}
			homeLayout = (LinearLayout) vi.inflate(R.layout.select_number_row, null);
			type = (TextView) homeLayout.findViewById(R.id.select_number_type);
			type.setText(phoneNumber.getType());
			
			numberTv = (TextView) homeLayout.findViewById(R.id.select_number_tv);
			numberTv.setText(phoneNumber.getNumber());
			
			homeBtn = (RadioButton) homeLayout.findViewById(R.id.select_number_btn);
			homeBtn.setChecked(false);
			
			View.OnClickListener homeListener = new View.OnClickListener() {
				public void onClick(View v) {
					returnPhoneNr(activity, number, resultCode);
				}
			};
			
			homeBtn.setOnClickListener(homeListener);
			
			homeLayout.setOnClickListener(homeListener);
			numbersLayout.addView(homeLayout);
			
			// The cancel listener is set once per listed row and each one is identical. It is
			// never set when no row is added.
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					returnPhoneNr(activity, "", resultCode);
				}
			});			
		}

		Button cancelBtn = (Button) mainView.findViewById(R.id.select_favorite_cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				returnPhoneNr(activity, "", resultCode);
			}
		});

		TextView t = (TextView) mainView.findViewById(R.id.select_phone_nr_not_found);
		// With count 0, the dialog shows only the not-found message and the cancel button.
		if(count == 0)
		{
			// no valid phone number given in address book
			t.setVisibility(View.VISIBLE);
		}
		else
		{
			t.setVisibility(View.GONE);
		}

		// dialog is unnecessary in case of a single number
		if (count == 1 ) {
			returnPhoneNr(activity, firstNumber, resultCode);
		} else {
		
			alertDialog.setView(mainView);
	
			currentDialog = alertDialog.create();
			currentDialog.show();
		}
	}

	private void returnPhoneNr(Activity activity, String selectedPhoneNr, int resultCode) {
		if (currentDialog != null) {
			currentDialog.dismiss();
			currentDialog = null;
		}

		returnPhoneNrSelected(activity, contact, selectedPhoneNr, resultCode);
	}
}
