/*
 * Backs a list of message recipients, each a name and phone number held in the inner
 * SmsComposeHolder class. getView fills a row with both texts and a contact photo looked up by the
 * number in E.164 form. Each row's remove button deletes that entry from the adapter's list and
 * refreshes. setListItems swaps in a new list, and lists are used as passed in, so removals also
 * change the caller's list.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.ui.PhotoLoaderPhoneNumber;

import java.util.ArrayList;
import java.util.List;

public class SmsComposeAdapter extends BaseAdapter {

	/**
	 * The constructor replaces this initial empty list with its argument.
	 */
	private List<SmsComposeHolder> messageList = new ArrayList<SmsComposeAdapter.SmsComposeHolder>();
	private final Context context;
	private ContactPhotoLoader mPhotoLoader;

	public SmsComposeAdapter(Context context, List<SmsComposeHolder> messageList) {
		this.context = context;
		this.messageList = messageList;

		// One photo loader, built on the application context, serves every row; getPhotoLoader
		// hands it to callers.
		mPhotoLoader = new ContactPhotoLoader(context.getApplicationContext(), R.drawable.default_contact_list_picture, new PhotoLoaderPhoneNumber());
	}

	/**
	 * A null list is ignored, so the current items stay shown.
	 */
	public void setListItems(List<SmsComposeHolder> list) {
		if (list != null) {
			messageList = list;
			notifyDataSetChanged();
		}
	}

	/**
	 * SmsComposeHolder is a non-static inner class, so each instance needs an enclosing adapter;
	 * this method supplies one.
	 */
	public SmsComposeHolder createItem(String name, String phoneNumber) {
		return new SmsComposeHolder(name, phoneNumber);
	}

	public class SmsComposeHolder {

		public long id;
		public String name, phoneNumber;

		public SmsComposeHolder(String name, String phoneNumber) {
			this.name = name;
			this.phoneNumber = phoneNumber;
		}
	}

	@Override
	public int getCount() {
		return messageList.size();
	}

	@Override
	public Object getItem(int position) {
		return messageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id shifts when an earlier item is removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		SmsComposeHolder sms = messageList.get(position);
		View vi = convertView;

		if (vi == null) {
			// Inflation happens only when no recycled row is given; the lookups and binding below
			// run on every call.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi = inflater.inflate(BasePicoActivity.getCorrectLayout(R.layout.sms_compose_item), null);
		}
		TextView tv_name = (TextView) vi.findViewById(R.id.name_tv);
		TextView tv_number = (TextView) vi.findViewById(R.id.number_tv);
		ImageButton ib_remove = (ImageButton) vi.findViewById(R.id.remove_btn2);
		

		PicoUtils.fitTextView(tv_name, sms.name, 15);
		PicoUtils.fitTextView(tv_number, sms.phoneNumber, 15);

		ImageView contactIv = (ImageView) vi.findViewById(R.id.contact_image);

		String number = AddressBookUtils.ParseNumberToE164(sms.phoneNumber);
		mPhotoLoader.loadPhotoByPhoneNumber(contactIv, number);

		ib_remove.setOnClickListener( 
				new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Removes the entry at the position this row had when it was last bound;
						// notifyDataSetChanged then rebinds each visible row to its current
						// position.
						messageList.remove(position);
						notifyDataSetChanged();
					}
					
				});

		return vi;
	}

	public ContactPhotoLoader getPhotoLoader() {
		return mPhotoLoader;
	}
}
