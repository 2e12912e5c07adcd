/*
 * A BaseAdapter over a domain list owned by the caller. The colour resource is resolved once in
 * the constructor. getView paints the row at selectedPosition in that colour and every other row
 * transparent. setSelectedPosition does not notify, so the caller must call notifyDataSetChanged
 * for the highlight to move.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.data.DomainListObject;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.R;

import java.util.ArrayList;

/**
 * The SBB domain list: one row per domain name, the chosen row painted in the given colour.
 */
public class SBBDomainSelectionAdapter extends BaseAdapter {

	private final Context context;
	private ArrayList<DomainListObject> domains;
	private final int selectedColor;
	/**
	 * -1 means no row is highlighted.
	 */
	private int selectedPosition = -1;

	public SBBDomainSelectionAdapter(Context context, ArrayList<DomainListObject> domains, int selectedColorRes) {
		this.context = context;
		this.domains = domains;
		// Resolved once, so the colour value is fixed for the adapter's lifetime.
		this.selectedColor = context.getResources().getColor(selectedColorRes);
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	@Override
	public int getCount() {
		return domains.size();
	}

	@Override
	public Object getItem(int position) {
		return domains.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(BasePicoActivity.getCorrectLayout(R.layout.simple_text_row), null);
		}
		TextView domainTv = (TextView) convertView.findViewById(R.id.simple_text_row_tv);
		domainTv.setText(domains.get(position).getDomainName());
		// Other rows are set to transparent explicitly, because a recycled view keeps the colour
		// from its earlier position.
		convertView.setBackgroundColor(position == selectedPosition ? selectedColor : Color.TRANSPARENT);
		return convertView;
	}
}
