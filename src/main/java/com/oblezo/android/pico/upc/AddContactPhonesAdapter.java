/*
 * Binds a list of contact phone numbers to a given ListView when the wrapper is constructed. The
 * private adapter renders each number as a row showing its type label and the number itself, and
 * it reads its rows from the same list that is kept in the public field.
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

public class AddContactPhonesAdapter {
	private final PhoneRowAdapter adapter;
	public final ListView listView;
	public final List<NativeContactAdapter.PhoneNumber> phoneNumbers;
	public AddContactPhonesAdapter(Activity activity,ListView listView,List<NativeContactAdapter.PhoneNumber> phoneNumbers) {	
		this.listView = listView;
		// The adapter is attached to the ListView during construction, so the list is on screen
		// without further calls.
		adapter = new PhoneRowAdapter(activity, R.layout.upc_phone_row, phoneNumbers, listView);
		this.phoneNumbers = phoneNumbers;
		listView.setAdapter(adapter);
	}
	
	private static class PhoneRowAdapter extends ArrayAdapter<NativeContactAdapter.PhoneNumber> {

		private final List<NativeContactAdapter.PhoneNumber> items;
		private final Context context;
		private final int textViewResourceId;

		public PhoneRowAdapter(Context context, int textViewResourceId,List<NativeContactAdapter.PhoneNumber> items ,ListView listView) {
			super(context, textViewResourceId, items);

			this.context = context;
			this.items = items;

			this.textViewResourceId = textViewResourceId;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: convertView is reused when the ListView offers one and inflated
			// without a parent otherwise. Either way, both text views are overwritten for the
			// given position.
			View view = convertView;
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(textViewResourceId, null);
			}
						
			NativeContactAdapter.PhoneNumber number = items.get(position);
			TextView phoneTypeTv = (TextView) view.findViewById(R.id.phone_type_tv);
			phoneTypeTv.setText(number.type);
			TextView phoneNumberTv = (TextView) view.findViewById(R.id.phone_number_tv);
			phoneNumberTv.setText(number.number);
			
			return view;
		}
	}
}
