/*
 * Wraps a ListView from an Activity's layout together with an ArrayAdapter of country rows, each
 * holding a name, a dialing code and a flag image. The outer class and the inner adapter share one
 * ArrayList, so rows added or cleared through the outer class are the ones the adapter renders.
 * After each change the adapter is set on the ListView again so it rebuilds its rows.
 */
package com.oblezo.android.pico.listadapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.CountrySelectionRow;

import java.util.ArrayList;

public class UPCCountrySelectionAdapter {	
	
	public ListView listView;
	
	private ArrayList<CountrySelectionRow> countrySelectionList = null;
	private CountrySelectionAdapter m_adapter;
	private Context context = null;

	public  UPCCountrySelectionAdapter(Context _context,int thisListViewID,int thisRowViewID) {				
		// The context must be an Activity whose current layout holds a ListView with this id;
		// otherwise the cast or the lookup fails.
		listView = (ListView) ((Activity)_context).findViewById(thisListViewID);
		countrySelectionList = new ArrayList<CountrySelectionRow>();
		this.context = _context;
		m_adapter = new CountrySelectionAdapter(context,thisRowViewID,countrySelectionList);
		listView.setAdapter(m_adapter);
	}
	
	public void addListRow(String countryName, String ISDDialingCode, int countryImage){
		CountrySelectionRow countrySelectionRow = new CountrySelectionRow(countryName, ISDDialingCode, countryImage);
		countrySelectionList.add(countrySelectionRow);
		// Setting the same adapter again makes the ListView redraw from the updated shared list.
		listView.setAdapter(m_adapter);
	}

	public void clearList() {
		countrySelectionList.clear();
		listView.setAdapter(m_adapter);
	}
	
	/**
	 * Returns the row at the index; an index outside the list throws IndexOutOfBoundsException.
	 */
	public CountrySelectionRow getUserNameByIndex(int Index) {
		return countrySelectionList.get(Index);
	}
	
	private class CountrySelectionAdapter extends ArrayAdapter<CountrySelectionRow> {
		private ArrayList<CountrySelectionRow> items;
		private Context context;
		private int textViewResourceId = 0;
		
		
		/**
		 * The resource id here is a row layout, inflated by getView and also handed to
		 * ArrayAdapter.
		 */
		public CountrySelectionAdapter(Context context, int textViewResourceId, ArrayList<CountrySelectionRow> items) {
			super(context, textViewResourceId, items);		
			this.context = context;			
			this.items = items;
			this.textViewResourceId = textViewResourceId;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(textViewResourceId, null);
			}
			
			CountrySelectionRow countrySelectionRow = items.get(position);
			
			// A null row leaves a recycled view showing its previous content.
			if (countrySelectionRow != null) {
				TextView tt = (TextView) v.findViewById(R.id.upc_phone_number_selection_row_textview);
				ImageView ii = (ImageView) v.findViewById(R.id.upc_country_selection_row_iv);				
				tt.setText(countrySelectionRow.getCountryName());
				// The flag drawable is resolved through the global context from AndroidAdapter,
				// not this adapter's context.
				ii.setBackgroundDrawable(AndroidAdapter.getContext().getResources().getDrawable(countrySelectionRow.getCountryImage()));
			}
			
			return v;

		}
	}
}
