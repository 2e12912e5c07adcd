/*
 * Shows address book contacts, each with a checkbox, so the user can pick several. setSearchFilter
 * rebuilds filterList from contactList, and the row, count and item methods all read filterList,
 * so positions refer to the filtered list. Ticking a box writes the selected flag onto the contact
 * object itself, which lets getSelectedContacts read the choices back from contactList. Each row
 * shows the name, number, a photo by photo id, and an extra icon when the contact has the app.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.infra.photoloader.PhotoLoderNative;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.R;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;

import java.util.ArrayList;
import java.util.List;

public class ViralContactListAdapter extends BaseAdapter {

	private static final String TAG = "vcla";

	protected List<BNativeAddressBookEntry> contactList;
	/**
	 * Holds the contacts that pass the current filter; setSearchFilter refills this same list
	 * rather than replacing it.
	 */
	protected List<BNativeAddressBookEntry> filterList = new ArrayList<BNativeAddressBookEntry>();
	protected LayoutInflater mInflater;
	protected String filter = "";

	protected ContactPhotoLoader mPhotoLoader;

	public ViralContactListAdapter(Context context, List<BNativeAddressBookEntry> contectList, int defaultImage) {
		mInflater = LayoutInflater.from(context);
		this.contactList = contectList;

		mPhotoLoader = new ContactPhotoLoader(context.getApplicationContext(), defaultImage, new PhotoLoderNative());

		// An empty filter at start puts every non-null contact into filterList.
		setSearchFilter("");
	}

	public ContactPhotoLoader getPhotoLoader() {
		return mPhotoLoader;
	}

	public void setSearchFilter(String searchFilter) {
		// Null counts as empty; the filter is lowercased to match the lowercased name and number
		// in isInFilter.
		String tempfilter = (searchFilter == null ? "" : searchFilter);
		filter = tempfilter.toLowerCase();
		boolean include = false;

		filterList.clear();
		for (BNativeAddressBookEntry contact : contactList) {
			include = isInFilter(contact);
			if (include)
				filterList.add(contact);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		BNativeAddressBookEntry contatcEntry = filterList.get(position);

		View vi = getHolder(convertView, position);

		ViewHolder holder = (ViewHolder) vi.getTag();

		holder.displayName.setText(contatcEntry.getDisplayName());
		holder.number.setText(contatcEntry.getPhoneNumber());
		mPhotoLoader.loadPhoto(holder.contactImage, Long.valueOf(contatcEntry.getPhotoId()));

		return vi;
	}

	/**
	 * A contact matches when its lowercased name or number contains the filter; "an" matches
	 * "Dan", and an empty filter matches any contact. Null contacts never match, and a null name
	 * or number is skipped.
	 */
	private boolean isInFilter(BNativeAddressBookEntry contact) {
		boolean include = false;

		if (contact == null)
			return false;

		if (contact.getDisplayName() != null) {
			if (contact.getDisplayName().toLowerCase().contains(filter))
				include = true;
			else if (contact.getDisplayName().toLowerCase().startsWith(filter))
				include = true;
		}

		if (!include && contact.getPhoneNumber() != null) {
			if (contact.getPhoneNumber().toLowerCase().contains(filter))
				include = true;
			else if (contact.getPhoneNumber().toLowerCase().startsWith(filter))
				include = true;
		}
		return include;
	}

	private View getHolder(View convertView, final int position) {
		// Inflation happens only when no recycled view exists; the binding below runs on every
		// call.
		boolean newHolder = convertView == null;

		if (newHolder) {
			convertView = createHolder(convertView, position);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();

		CheckBox cb = holder.checkBox;
		// The listener is replaced before setChecked below, so the checked state is written to the
		// contact now at this position rather than to one the recycled row showed before.
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				BNativeAddressBookEntry contact = filterList.get(position);
				contact.setSelected(isChecked);

			}
		});

		BNativeAddressBookEntry contact = filterList.get(position);
		if (contact.isHasApp()) {
			holder.appImage.setVisibility(View.VISIBLE);
		}
		else {
			holder.appImage.setVisibility(View.GONE);
		}

		// This call fires the listener just set, which writes the contact's own flag back
		// unchanged.
		holder.checkBox.setChecked(contact.isSelected());

		return convertView;
	}

	private View createHolder(View convertView, int position) {
		View vi;
		vi = mInflater.inflate(BasePicoActivity.getCorrectLayout(R.layout.viral_contact_list_item), null);
		ViewHolder holder = new ViewHolder();
		holder.contactImage = (ImageView) vi.findViewById(R.id.viral_contact_image);
		holder.appImage = (ImageView) vi.findViewById(R.id.viral_app_image);
		holder.number = (TextView) vi.findViewById(R.id.viral_mobile_number);
		holder.displayName = (TextView) vi.findViewById(R.id.viral_displayname);
		holder.checkBox = (CheckBox) vi.findViewById(R.id.viral_checkbox);
		vi.setTag(holder);
		return vi;
	}

	private class ViewHolder {
		ImageView contactImage, appImage;
		TextView displayName, number;
		CheckBox checkBox;

	}

	@Override
	public int getCount() {
		return filterList.size();
	}

	@Override
	public Object getItem(int position) {
		return filterList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids come from the entry's hashCode, so they follow the object rather than its place in
		// the filtered list.
		return filterList.get(position).hashCode();
	}

	/**
	 * Walks the full contactList, so contacts ticked but now hidden by the filter still count;
	 * their phone numbers are returned in list order.
	 */
	public ArrayList<String> getSelectedContacts() {

		ArrayList<String> selectedList = new ArrayList<String>();
		for (BNativeAddressBookEntry entry : contactList) {

			if (entry.isSelected()) {
				selectedList.add(entry.getPhoneNumber());
			}
		}

		return selectedList;
	}

}
