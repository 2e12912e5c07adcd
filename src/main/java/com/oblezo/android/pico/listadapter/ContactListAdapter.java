/*
 * Builds on BaseContactListAdapter, which holds currentContectList, the inflater, the photo loader
 * and the listeners. This class supplies the entry name and binds the rows. Each row view holds
 * both a header layout and a contact layout, and getView shows one and hides the other, so a
 * recycled view can serve either kind of row. Listeners are attached again on every bind so they
 * carry the current position.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.infra.photoloader.PhotoLoderNative;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SyncContact;

import java.util.List;

/**
 * Native (or favourite) contact list with letter section headers, backed by SyncContact entries
 * with their native photos. A contact with a JID shows the XMPP mark; with enableCallBtn the
 * row's call button (R.id.call_btn) is shown and reports to the call button listener.
 */
public class ContactListAdapter extends BaseContactListAdapter {

	/**
	 * Set once at construction. It only decides whether the call button is visible on contact
	 * rows.
	 */
	private boolean enableCallBtn;

	public ContactListAdapter(Context context, List<SyncContact> contectList, int defaultImage, boolean enableCallBtn, ListView contactListView) {
		super(context, contectList, defaultImage, new PhotoLoderNative(), contactListView);
		this.enableCallBtn = enableCallBtn;
	}

	@Override
	public String getName(Object object) {
		// The cast means the object must be a SyncContact. Header entries are null and would fail
		// here.
		return ((SyncContact) object).displayName;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The view returned by the base call is ignored; only its side effects are kept.
		super.getView(position, convertView, parent);
		View vi = getHolder(convertView);
		ViewHolder holder = (ViewHolder) vi.getTag();
		// A null entry marks a section header
		boolean isHeader = currentContectList.get(position) == null;
		// Disabled header rows cannot be tapped or selected like contacts.
		vi.setEnabled(!isHeader);
		if (isHeader) {
			holder.contactLayout.setVisibility(View.GONE);
			holder.headerLayout.setVisibility(View.VISIBLE);
			// Cleared because a recycled contact row would otherwise keep listeners for a
			// different position.
			vi.setOnCreateContextMenuListener(null);
			vi.setOnClickListener(null);
			// The letter comes from the entry after the header, so every header must be followed
			// by a contact with a non-empty name. For example, "anna" under a header shows "A".
			String headerLetter = ((SyncContact) currentContectList.get(position + 1)).displayName.substring(0, 1).toUpperCase();
			holder.textHeader.setText(headerLetter);
		} else {
			holder.contactLayout.setVisibility(View.VISIBLE);
			holder.headerLayout.setVisibility(View.GONE);

			SyncContact contact = (SyncContact) currentContectList.get(position);
			highLlightText(contact.displayName, holder.text);
			mPhotoLoader.loadPhoto(holder.image, contact.photoId);
			// An empty JID counts as no JID, so the XMPP mark stays hidden.
			boolean hasJid = contact.xmppJid != null && !contact.xmppJid.equals("");
			holder.xmppIv.setVisibility(hasJid ? View.VISIBLE : View.GONE);

			vi.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				public void onCreateContextMenu(android.view.ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
					if (onCreateContextMenuListener != null) {
						// Passes the position rather than menuInfo, so the listener finds the
						// contact by its index in currentContectList.
						onCreateContextMenuListener.onCreateContextMenu(menu, v, position);
					}
				}
			});
			vi.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (onCreateItemClickListener != null) {
						// Parent is null and id is 0, so listeners may rely only on the view and
						// position.
						onCreateItemClickListener.onItemClick(null, v, position, 0);
					}
				}
			});
			// The layout variant from getCorrectLayout may have no call button, hence the null
			// check.
			if (holder.callBtn != null) {
				holder.callBtn.setVisibility(enableCallBtn ? View.VISIBLE : View.GONE);
				holder.callBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (callButtonClickListener != null) {
							callButtonClickListener.onItemClick(null, v, position, 0);
						}
					}
				});
			}
		}
		return vi;
	}

	private View getHolder(View convertView) {
		View vi = convertView;
		if (vi == null) {
			// Inflated without a parent; the holder is built once per new view and stored as its
			// tag.
			vi = mInflater.inflate(BasePicoActivity.getCorrectLayout(R.layout.facebook_row), null);
			ViewHolder holder = new ViewHolder();
			holder.image = (ImageView) vi.findViewById(R.id.contacts_list_ImageView_picture);
			holder.xmppIv = (ImageView) vi.findViewById(R.id.xmpp_contact_iv);
			holder.text = (TextView) vi.findViewById(R.id.text);
			holder.textHeader = (TextView) vi.findViewById(R.id.text_header);
			holder.callBtn = vi.findViewById(R.id.call_btn);
			holder.contactLayout = (LinearLayout) vi.findViewById(R.id.contact_layout);
			holder.headerLayout = (LinearLayout) vi.findViewById(R.id.header_layout);
			vi.setTag(holder);
		}
		return vi;
	}

	private class ViewHolder {
		TextView text, textHeader;
		ImageView image, xmppIv;
		View callBtn;
		LinearLayout contactLayout, headerLayout;
	}
}
