/*
 * Shows the XMPP contacts with letter headers, where a null entry in the list marks a header row.
 * In selection mode, tapping a row toggles that contact's jid in selectedContacts, redraws the
 * list and reports the new count to a SelectedContactsListener. Jids passed in as room members
 * show the marker but ignore taps. Outside selection mode, taps go to the base adapter's item
 * click listener. Every getView also stores the list's first visible position in a static field
 * that other code can read or reset.
 */
package com.oblezo.android.pico.xmpp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.photos.XMPPPhotoLoader;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.listadapter.BaseContactListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * XMPP contact list with letter section headers. In selection mode a tap adds the contact to the
 * room members being picked (getMucContacts) or takes it out again; the current members of the
 * room (mucContacts) are shown marked and cannot be picked.
 */
public class XMPPContactListAdapter extends BaseContactListAdapter {

	/**
	 * Called after each toggle with the number of contacts now picked, not with the contact that
	 * changed.
	 */
	public static interface SelectedContactsListener {
		public void onSelect(int contactsSelected);
	}

	/**
	 * Static, so it is shared by every instance. It holds the first visible row seen at the last
	 * getView, and -1 means no position is stored.
	 */
	public static int xmppListPosition = -1;

	private final boolean selection;
	private final List<String> roomMembers;
	/**
	 * The jids picked in this adapter; getMucContacts hands out this same list, not a copy.
	 */
	private final List<String> selectedContacts = new ArrayList<String>();
	private SelectedContactsListener selectedContactsListener;

	public XMPPContactListAdapter(Context context, List<XMPPContact> contectList, int defaultImage, boolean selection,
			String[] mucContacts, boolean remove, ListView contactListView) {
		super(context, contectList, defaultImage, new XMPPPhotoLoader(), contactListView);
		this.selection = selection;
		// A null array gives an empty list. The array-backed list is only read with contains, so
		// its fixed size does not matter here.
		this.roomMembers = mucContacts == null ? new ArrayList<String>() : Arrays.asList(mucContacts);
	}

	public static void resetXmppListPosition() {
		xmppListPosition = -1;
	}

	public List<String> getMucContacts() {
		return selectedContacts;
	}

	public void setSelectedContactsListener(SelectedContactsListener selectedContactsListener) {
		this.selectedContactsListener = selectedContactsListener;
	}

	@Override
	public String getName(Object object) {
		return ((XMPPContact) object).getName();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		super.getView(position, convertView, parent);
		if (contactListView != null) {
			// Updated on every row bind, so the value follows scrolling.
			xmppListPosition = contactListView.getFirstVisiblePosition();
		}
		View vi = getHolder(convertView);
		ViewHolder holder = (ViewHolder) vi.getTag();
		// A null entry marks a section header
		boolean isHeader = currentContectList.get(position) == null;
		// Header rows are disabled and lose any click listener left on a recycled view.
		vi.setEnabled(!isHeader);
		if (isHeader) {
			holder.contactLayout.setVisibility(View.GONE);
			holder.headerLayout.setVisibility(View.VISIBLE);
			holder.xmppIv.setVisibility(View.GONE);
			vi.setOnClickListener(null);
			// The header letter is the upper-cased first letter of the next entry's name, so a
			// header must always be followed by a contact with a non-empty name.
			String headerLetter = getName(currentContectList.get(position + 1)).substring(0, 1).toUpperCase();
			holder.textHeader.setText(headerLetter);
		} else {
			holder.contactLayout.setVisibility(View.VISIBLE);
			holder.headerLayout.setVisibility(View.GONE);

			final XMPPContact contact = (XMPPContact) currentContectList.get(position);
			highLlightText(contact.getName(), holder.text);
			// The photo loader takes the contact's recordId as a long key, with the adapter's
			// default image as fallback.
			mPhotoLoader.loadPhoto(holder.image, Long.valueOf(contact.recordId));

			final boolean member = roomMembers.contains(contact.jid);
			// INVISIBLE rather than GONE keeps the marker's space, so row text stays aligned
			// whether the contact is marked or not.
			holder.xmppIv.setVisibility(selection && (member || selectedContacts.contains(contact.jid)) ? View.VISIBLE : View.INVISIBLE);
			vi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selection) {
						if (!member) {
							// remove returns false when the jid was not picked, which then adds
							// it. Tapping a contact once gives a count of 1, and tapping it again
							// gives 0.
							if (!selectedContacts.remove(contact.jid)) {
								selectedContacts.add(contact.jid);
							}
							// Redraws the rows so the marker follows the new selection.
							notifyDataSetChanged();
							if (selectedContactsListener != null) {
								selectedContactsListener.onSelect(selectedContacts.size());
							}
						}
					} else if (onCreateItemClickListener != null) {
						// The row position is passed on with id 0 and no parent view.
						onCreateItemClickListener.onItemClick(null, v, position, 0);
					}
				}
			});
		}
		return vi;
	}

	private View getHolder(View convertView) {
		View vi = convertView;
		// Inflates and binds a new row only when there is no recycled view; a recycled view
		// already carries its holder in the tag.
		if (vi == null) {
			vi = mInflater.inflate(BasePicoActivity.getCorrectLayout(R.layout.facebook_row), null);
			ViewHolder holder = new ViewHolder();
			holder.image = (ImageView) vi.findViewById(R.id.contacts_list_ImageView_picture);
			holder.xmppIv = (ImageView) vi.findViewById(R.id.xmpp_contact_iv);
			holder.text = (TextView) vi.findViewById(R.id.text);
			holder.textHeader = (TextView) vi.findViewById(R.id.text_header);
			holder.contactLayout = (LinearLayout) vi.findViewById(R.id.contact_layout);
			holder.headerLayout = (LinearLayout) vi.findViewById(R.id.header_layout);
			vi.setTag(holder);
		}
		return vi;
	}

	private class ViewHolder {
		TextView text, textHeader;
		ImageView image, xmppIv;
		LinearLayout contactLayout, headerLayout;
	}
}
