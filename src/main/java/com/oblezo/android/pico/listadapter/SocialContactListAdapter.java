/*
 * Shows social contacts in a list broken up by letter headers, building on BaseContactListAdapter,
 * which supplies the contact list, inflater, photo loader and item click listener. A null entry in
 * the list marks a header, whose letter comes from the entry after it. getHolder inflates a row
 * and caches its views once, and getView then switches that row between its header and contact
 * layouts.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.social.SocialContactDB;
import com.oblezo.android.pico.social.SocialPhotoLoader;

import java.util.List;

public class SocialContactListAdapter extends BaseContactListAdapter {

	public SocialContactListAdapter(Context context, List<SocialContactDB> contectList, int defaultImage, ListView contactListView) {
		super(context, contectList, defaultImage, new SocialPhotoLoader(), contactListView);
	}

	@Override
	public String getName(Object object) {
		SocialContactDB contectEntry = (SocialContactDB) object;
		return contectEntry.getName();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The base class's getView runs first; the view it returns is not used, and the row comes
		// from getHolder instead.
		super.getView(position, convertView, parent);
		View vi = getHolder(convertView, position);
		ViewHolder holder = (ViewHolder) vi.getTag();
		// A null entry marks a section header
		boolean isHeader = currentContectList.get(position) == null;
		// Header rows are disabled so they do not act as list items.
		vi.setEnabled(!isHeader);
		if (isHeader) {
			// Each branch sets both layouts' visibility because a recycled view may last have
			// shown the other kind of row.
			holder.contactLayout.setVisibility(View.GONE);
			holder.headerLayout.setVisibility(View.VISIBLE);

			// Clearing the listeners stops a recycled contact row from keeping its click action
			// once it becomes a header.
			vi.setOnCreateContextMenuListener(null);
			vi.setOnClickListener(null);
			// Requires the entry after a header to be a contact with a non-empty name; a header
			// before "anna" shows "A".
			String headerLetter = ((SocialContactDB) currentContectList.get(position + 1)).getName().substring(0, 1).toUpperCase();
			holder.textHeader.setText(headerLetter);

		} else {

			holder.contactLayout.setVisibility(View.VISIBLE);
			holder.headerLayout.setVisibility(View.GONE);

			SocialContactDB contactEntry = (SocialContactDB) currentContectList.get(position);
			highLlightText(contactEntry.getName(), holder.text);

			long recordId = contactEntry.recordId;
			// Photos are looked up by the contact's record id.
			mPhotoLoader.loadPhoto(holder.image, Long.valueOf(recordId));

			vi.setOnCreateContextMenuListener(null);

			vi.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (onCreateItemClickListener != null) {
						// The listener gets a null parent and id 0; only the view and position
						// carry information.
						onCreateItemClickListener.onItemClick(null, v, position, 0);
					}

				}
			});

		}

		return vi;
	}

	private View getHolder(View convertView, final int position) {
		View vi = convertView;

		if (vi == null) {
			vi = mInflater.inflate(BasePicoActivity.getCorrectLayout(R.layout.facebook_row), null);
			ViewHolder holder = new ViewHolder();
			holder.image = (ImageView) vi.findViewById(R.id.contacts_list_ImageView_picture);
			holder.xmppIv = (ImageView) vi.findViewById(R.id.xmpp_contact_iv);
			// The xmpp icon is made visible once, at inflation, and is never hidden by this class.
			holder.xmppIv.setVisibility(View.VISIBLE);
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
