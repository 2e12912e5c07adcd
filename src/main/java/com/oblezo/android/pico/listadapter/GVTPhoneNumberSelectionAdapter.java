/*
 * The constructor needs the Context to be the Activity that already contains the ListView, because
 * it casts it and looks the view up there. An inner ArrayAdapter is bound to the list this object
 * owns. addListRow appends a row and setSelectedPosition marks one, each followed by
 * notifyDataSetChanged so getView redraws. The inner adapter reads selectedPosition from the outer
 * instance.
 */
package com.oblezo.android.pico.listadapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.PhoneNumberSelectionRow;

import java.util.ArrayList;

/**
 * Not an adapter itself: it looks up a ListView in the given Activity and feeds it phone number
 * rows through an inner ArrayAdapter, marking the chosen row as selected.
 */
public class GVTPhoneNumberSelectionAdapter {

	public ListView listView;

	private ArrayList<PhoneNumberSelectionRow> phoneNumberList = null;
	private PhoneNumberSelectionAdapter m_adapter;
	/**
	 * -1 means no row is selected; no position equals it, so every row draws unselected.
	 */
	private int selectedPosition = -1;

	public GVTPhoneNumberSelectionAdapter(Context context, int thisListViewID, int thisRowViewID) {
		listView = (ListView) ((Activity) context).findViewById(thisListViewID);
		phoneNumberList = new ArrayList<PhoneNumberSelectionRow>();
		// The adapter is given this same list object, so rows added later appear after a notify
		// without setting the adapter again.
		m_adapter = new PhoneNumberSelectionAdapter(context, thisRowViewID, phoneNumberList);
		listView.setAdapter(m_adapter);
	}

	public void addListRow(String phoneNumber) {
		phoneNumberList.add(new PhoneNumberSelectionRow(phoneNumber));
		m_adapter.notifyDataSetChanged();
	}

	public void setSelectedPosition(int position) {
		// No range check: a position outside the list simply leaves every row unselected.
		selectedPosition = position;
		m_adapter.notifyDataSetChanged();
	}

	private class PhoneNumberSelectionAdapter extends ArrayAdapter<PhoneNumberSelectionRow> {
		private Context context;
		private int rowLayoutId;

		public PhoneNumberSelectionAdapter(Context context, int rowLayoutId, ArrayList<PhoneNumberSelectionRow> items) {
			super(context, rowLayoutId, items);
			this.context = context;
			this.rowLayoutId = rowLayoutId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(rowLayoutId, null);
			}
			// The row layout passed to the constructor must contain this text view, or tt is null.
			TextView tt = (TextView) v.findViewById(R.id.upc_phone_number_selection_row_textview);
			tt.setText(getItem(position).getPhoneNumber());
			// Sets the row's selected state, which its state-list drawables can show.
			v.setSelected(position == selectedPosition);
			return v;
		}
	}
}
