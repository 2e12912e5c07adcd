/*
 * Backs the list of SMS entries, one row per entry. getView shows the contact name and message
 * text, the date formatted with the date_format string, the status followed by the time, and a
 * contact photo fetched by the E.164 form of the number. Tapping a row starts
 * SmsConversationActivity with the entry's phone number under the extra key "SMS". setListItems
 * replaces the list and refreshes, ignoring null.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SmsConversationActivity;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.keypad.SmsEntry;
import com.oblezo.android.pico.keypad.SmsTable;
import com.oblezo.android.pico.ui.PhotoLoaderPhoneNumber;
import com.oblezo.mvutil.GeneralUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SmsListAdapter extends BaseAdapter {

	private List<SmsEntry> messageList = new ArrayList<SmsEntry>();
	private final Context context;

	private ContactPhotoLoader mPhotoLoader;

	public SmsListAdapter(Context context, List<SmsEntry> messageList) {
		this.context = context;
		this.messageList = messageList;

		// Shared by every row and returned by getPhotoLoader; built on the application context
		// rather than the context given.
		mPhotoLoader = new ContactPhotoLoader(context.getApplicationContext(), R.drawable.default_contact_list_picture, new PhotoLoaderPhoneNumber());

	}

	public void setListItems(List<SmsEntry> list) {
		if (list != null) {
			messageList = list;
			notifyDataSetChanged();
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Final because the click listener below reads its phone number after getView returns.
		final SmsEntry sms = messageList.get(position);
		View vi = convertView;
		if (vi == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi = inflater.inflate(BasePicoActivity.getCorrectLayout(R.layout.sms_row), null);
		}

		TextView tv_name = (TextView) vi.findViewById(R.id.message_name_tv);
		TextView tv_message = (TextView) vi.findViewById(R.id.message_msg_tv);
		TextView tv_dateStatus = (TextView) vi.findViewById(R.id.message_date_tv);
		// Despite its id, this view receives the formatted date, while the date view receives
		// status and time.
		TextView tv_unread = (TextView) vi.findViewById(R.id.message_unread_tv);

		PicoUtils.fitTextView(tv_name, sms.getContactName(), 12);
		PicoUtils.fitTextView(tv_message, sms.message, 12);

		// createTime is read as epoch milliseconds.
		Date date = new Date(sms.createTime);
		String currentDateformat = context.getString(R.string.date_format);

		tv_unread.setText(GeneralUtils.getCurrentDate(context, date, currentDateformat));

		String status = SmsTable.getStatusString(sms.status);
		String dateText = GeneralUtils.getFormatedTime(context, date);
		tv_dateStatus.setText(status + "   " + dateText);

		ImageView contactIv = (ImageView) vi.findViewById(R.id.contact_image);
		String number = AddressBookUtils.ParseNumberToE164(sms.phoneNumber);
		mPhotoLoader.loadPhotoByPhoneNumber(contactIv, number);

		// A new listener is set on each bind so a recycled row opens the conversation for the
		// entry it now shows, not an earlier one.
		vi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The conversation is keyed by the raw phone number, not the E.164 form used for
				// the photo lookup.
				context.startActivity(new Intent(context, SmsConversationActivity.class).putExtra("SMS", sms.phoneNumber));
			}
		});

		return vi;
	}

	public ContactPhotoLoader getPhotoLoader() {
		return mPhotoLoader;
	}
}
