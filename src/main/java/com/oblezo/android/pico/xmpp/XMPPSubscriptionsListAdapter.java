/*
 * Backs the subscription ListView with a list of contacts and toggles each contact's selection
 * flag as rows or their checkboxes are tapped. The constructor stores the caller's list without
 * copying it, so selections show up for anyone holding that list, and getList returns the same
 * reference.
 */
package com.oblezo.android.pico.xmpp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.contact.XMPPSubscriptionContact;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

public class XMPPSubscriptionsListAdapter extends BaseAdapter {

	private final Context context;
	private List<XMPPSubscriptionContact> contactList = new ArrayList<XMPPSubscriptionContact>();
	private static final String TAG = "SubscrListAdp";

	public XMPPSubscriptionsListAdapter(Context context,
			List<XMPPSubscriptionContact> list) {
		this.context = context;
		// The list is not copied, so additions, clears and selections act on the caller's list.
		contactList = list;
	}

	public void addItem(XMPPSubscriptionContact it) {
		contactList.add(it);
	}

	public void clearList() {
		contactList.clear();
	}

	/**
	 * A null argument is ignored and the current list stays in place.
	 */
	public void setListItems(List<XMPPSubscriptionContact> lit) {
		if (lit != null) {
			contactList = lit;
		}
	}

	public int getCount() {
		return contactList.size();
	}

	public Object getItem(int position) {
		return contactList.get(position);
	}

	/**
	 * The row id is just the position, so it does not stay with a contact if the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses convertView when given, otherwise inflates a cell; listeners are bound again on each
	 * call so a recycled row acts on the contact now at this position.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = null;
		final XMPPSubscriptionContact contact = contactList.get(position);
		if (contact == null) {
			Log.d(TAG, "Oops contact is null");
		} else {
			LayoutInflater inflater = LayoutInflater.from(context);
			if (convertView == null) {
				rowView = inflater.inflate(R.layout.xmpp_subscription_cell,
						parent, false);
			} else {
				rowView = convertView;
			}
			TextView nameTv = (TextView) rowView
					.findViewById(R.id.subscription_row_name_tv);
			final CheckBox chkBox = (CheckBox) rowView
					.findViewById(R.id.subscription_row_chk);
			chkBox.setChecked(contact.isSelected());
			chkBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// Flips the model flag first and then sets the checkbox from it, so box and
					// contact stay in agreement.
					contact.setSelected(!contact.isSelected());
					chkBox.setChecked(contact.isSelected());
					Log.d(TAG, "contact item clicked: " + contact.getJid());
				}
			});
			// Tapping anywhere on the row toggles the same way as the checkbox.
			rowView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					contact.setSelected(!contact.isSelected());
					chkBox.setChecked(contact.isSelected());
					Log.d(TAG, "contact item clicked: " + contact.getJid());
				}
			});
			nameTv.setText(contact.getJid());
		}
		return rowView;
	}

	public void setAllItemsSelected() {
		for (XMPPSubscriptionContact item : contactList) {
			item.setSelected(true);
		}
		// Redraws the rows so their checkboxes pick up the new flags.
		notifyDataSetChanged();
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	public boolean isSelectable(int position) {
		return false;
	}

	public List<XMPPSubscriptionContact> getList() {
		return contactList;
	}
}
