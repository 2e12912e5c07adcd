package com.oblezo.android.pico.paltel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists region codes, each shown as the country's display name with its calling code, e.g. "IL"
 * becomes "Israel (+972)".
 */
public class PaltelCountryCodeListAdapter extends BaseAdapter {

	private List<String> codes = new ArrayList<String>();
    private final Context context;

    /**
     * Create the adapter specifying the context (which is used to inflate the row view)
     * And the list of items to show
     * @param context
     * @param list
     */
    public PaltelCountryCodeListAdapter(Context context, List<String> list) {
        this.context = context;
        codes = list;
    }
	
	@Override
	public int getCount() {
		return codes.size();
	}
	
	@Override
	public Object getItem(int position) {
		return codes.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, so IDs are not stable if the list changes.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String code = codes.get(position);
        /**
         * Create the item if it doesn't exist.
         * Else use the existing one
         */
        if (null == convertView) {
            /**
             * Create the item
             */
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated without a parent, so layout params from the parent are not
            // applied.
            convertView = inflater.inflate(BasePicoActivity.getCorrectLayout(R.layout.simple_text_row), null);
            
        }
        /**
         * set the item's name
         */
		Locale locale = new Locale("", code);
        TextView countryTv = (TextView) convertView.findViewById(R.id.simple_text_row_tv);
        // An unknown region code gives calling code 0, shown as "(+0)".
        countryTv.setText(locale.getDisplayCountry() + " (+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(code) + ")");
        
        /**
         * return the item (now with the new values...)
         */
        return convertView;
	}

}
