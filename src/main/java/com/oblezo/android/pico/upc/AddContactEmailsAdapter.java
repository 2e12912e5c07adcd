/*
 * Binds a list of contact emails to a given ListView as soon as the wrapper is constructed,
 * drawing each row with the phone-row layout. The inner adapter hands the same list to
 * ArrayAdapter and reads its rows from it, so the public emails field and the rows on screen share
 * one list.
 */
package com.oblezo.android.pico.upc;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;
import com.oblezo.android.pico.R;

import java.util.List;

public class AddContactEmailsAdapter {
	private final EmailRowAdapter adapter;
	public final ListView listView;
	public final List<NativeContactAdapter.Email> emails;
	public AddContactEmailsAdapter(Activity activity,ListView listView,List<NativeContactAdapter.Email> emails) {	
		this.listView = listView;
		// The phone row layout is reused for emails, so the email type goes in the phone-type view
		// and the address in the number view.
		adapter = new EmailRowAdapter(activity, R.layout.upc_phone_row, emails, listView);
		this.emails = emails;
		listView.setAdapter(adapter);
	}
	
	private static class EmailRowAdapter extends ArrayAdapter<NativeContactAdapter.Email> {

		private final List<NativeContactAdapter.Email> items;
		private final Context context;
		private final int textViewResourceId;

		public EmailRowAdapter(Context context, int textViewResourceId,List<NativeContactAdapter.Email> items ,ListView listView) {
			super(context, textViewResourceId, items);

			this.context = context;
			this.items = items;

			this.textViewResourceId = textViewResourceId;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row from the ListView is reused as is, and a new one is inflated only
			// when none is offered; both paths then refill its two text views.
			View view = convertView;
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(textViewResourceId, null);
			}
						
			NativeContactAdapter.Email email = items.get(position);
			TextView phoneTypeTv = (TextView) view.findViewById(R.id.phone_type_tv);
			phoneTypeTv.setText(email.type);
			TextView phoneNumberTv = (TextView) view.findViewById(R.id.phone_number_tv);
			phoneNumberTv.setText(email.email);
			
			return view;
		}
	}
}
