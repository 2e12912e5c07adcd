/*
 * Keeps two lists. contactList is the full list owned by the caller; filterList is the subset
 * matching the search text. getCount, getItem and getView read filterList, while
 * getSelectedContacts reads contactList. setSearchFilter rebuilds filterList, and the constructor
 * calls it so the list starts full. The checked state lives on each InviteHolder, so it survives
 * filtering and view recycling.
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
import com.oblezo.android.pico.InviteActivity;
import com.oblezo.android.pico.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Checkable list of contacts to invite (one row per phone number or e-mail address), filtered by
 * search text; a row's choice is kept on its InviteHolder (enabled).
 */
public class InviteListAdapter extends BaseAdapter {

	protected List<InviteActivity.InviteHolder> contactList;
	/**
	 * Positions in getView and getItem index this list, not contactList.
	 */
	protected List<InviteActivity.InviteHolder> filterList = new ArrayList<InviteActivity.InviteHolder>();
	protected LayoutInflater mInflater;
	/**
	 * Kept in lower case so matching ignores case.
	 */
	protected String filter = "";

	protected ContactPhotoLoader mPhotoLoader;

	public InviteListAdapter(Context context, List<InviteActivity.InviteHolder> contactList, int defaultImage) {
		mInflater = LayoutInflater.from(context);
		this.contactList = contactList;
		// Uses the application context, so the loader does not keep the passed context.
		mPhotoLoader = new ContactPhotoLoader(context.getApplicationContext(), defaultImage, new PhotoLoderNative());
		setSearchFilter("");
	}

	public ContactPhotoLoader getPhotoLoader() {
		return mPhotoLoader;
	}

	public void setSearchFilter(String searchFilter) {
		// Null counts as empty text. An empty filter matches every holder with a name or number,
		// because any string contains "". For example, "Ann" becomes "ann" and matches "Joanna".
		filter = (searchFilter == null ? "" : searchFilter).toLowerCase();
		// Rebuilt from scratch, so changes made to contactList elsewhere show only after the next
		// call.
		filterList.clear();
		for (InviteActivity.InviteHolder holder : contactList) {
			if (isInFilter(holder)) {
				filterList.add(holder);
			}
		}
		notifyDataSetChanged();
	}

	private boolean isInFilter(InviteActivity.InviteHolder holder) {
		// Null holders are dropped here, so they never reach getView.
		if (holder == null) {
			return false;
		}
		if (holder.contact != null && holder.contact.displayName != null && holder.contact.displayName.toLowerCase().contains(filter)) {
			return true;
		}
		return holder.phoneNumber != null && holder.phoneNumber.toLowerCase().contains(filter);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(BasePicoActivity.getCorrectLayout(R.layout.viral_contact_list_item), null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.contactImage = (ImageView) convertView.findViewById(R.id.viral_contact_image);
			viewHolder.appImage = (ImageView) convertView.findViewById(R.id.viral_app_image);
			viewHolder.number = (TextView) convertView.findViewById(R.id.viral_mobile_number);
			viewHolder.displayName = (TextView) convertView.findViewById(R.id.viral_displayname);
			viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.viral_checkbox);
			convertView.setTag(viewHolder);
		}
		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		final InviteActivity.InviteHolder holder = filterList.get(position);

		viewHolder.displayName.setText(holder.contact.displayName);
		viewHolder.number.setText(holder.phoneNumber);
		// the contacts offered have no JID, so none has the app
		viewHolder.appImage.setVisibility(View.GONE);
		mPhotoLoader.loadPhoto(viewHolder.contactImage, Long.valueOf(holder.contact.photoId));

		// The listener is replaced before setChecked so that restoring the state writes to this
		// row's holder, not to the one a recycled view showed before.
		viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				holder.enabled = isChecked;
			}
		});
		viewHolder.checkBox.setChecked(holder.enabled);
		return convertView;
	}

	private static class ViewHolder {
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
		// The position is used as the id, so ids change whenever the filter changes.
		return position;
	}

	/**
	 * The phone numbers (or addresses) chosen in the full list, including those the filter hides.
	 */
	public ArrayList<String> getSelectedContacts() {
		// The order follows contactList. A number enabled on two holders appears twice.
		ArrayList<String> selectedList = new ArrayList<String>();
		for (InviteActivity.InviteHolder holder : contactList) {
			if (holder.enabled) {
				selectedList.add(holder.phoneNumber);
			}
		}
		return selectedList;
	}
}
