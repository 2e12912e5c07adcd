/*
 * Shows recent call entries, one row per CallEntry, with the contact photo, name, repeat count,
 * number type, date and time, and a button that dials the number. The adapter holds the caller's
 * list object rather than a copy, so changes made through addItem, removeItem and clearList, which
 * do not notify, become visible on the next notifyDataSetChanged, while setListItems swaps the
 * list and notifies. Photos are looked up by the number converted to E.164 through one
 * ContactPhotoLoader built per adapter.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.ui.PhotoLoaderPhoneNumber;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CallListAdapter extends BaseAdapter {
		
	private final Context context;
	private List<CallEntry> callList = new ArrayList<CallEntry>();
	private ContactPhotoLoader mPhotoLoader;
	
	public CallListAdapter(Context context, List<CallEntry> callList){
		this.context = context;
		// Replaces the empty default list with the caller's own list object.
		this.callList = callList;
		mPhotoLoader = new ContactPhotoLoader(context.getApplicationContext(), R.drawable.default_contact_list_picture, new PhotoLoaderPhoneNumber());
	}
	
	public void addItem(CallEntry it){
		callList.add(it);
	}

	public void removeItem(int position){
		callList.remove(position);
	}
	
	public void clearList(){
		callList.clear();
	}

	public void setListItems(List<CallEntry> lit) {
		// A null list is ignored and no refresh is sent.
		if ( lit != null ) {
			callList = lit;
			notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount() {
		return callList.size();
	}

	@Override
	public Object getItem(int position) {
		return callList.get(position);
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	public boolean isSelectable(int position) {
		return false;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// Final so the click listener can capture it; the listener is set anew on every call, so a
		// recycled view dials the row it now shows.
		final CallEntry callRow=callList.get(position);
		if (v == null) { 
			LayoutInflater vi;
			vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(BasePicoActivity.getCorrectLayout(R.layout.recentcalls_row), null);
		}

		TextView number_tv = (TextView)v.findViewById(R.id.number_tv);
		ImageView callIVImage = (ImageView)v.findViewById(R.id.callIV);
		final TextView nameTv = (TextView)v.findViewById(R.id.name_tv);
		final TextView timeTv = (TextView)v.findViewById(R.id.time_tv);
		LinearLayout callButtonIv = (LinearLayout)v.findViewById(R.id.call_button_IV);
		final TextView typeTv = (TextView)v.findViewById(R.id.type_tv);
		final ImageView contactImage = (ImageView)v.findViewById(R.id.contact_image);

		// Reset first so a reused view starts from the default picture rather than the previous
		// row's photo.
		contactImage.setImageResource(R.drawable.default_contact_list_picture);

		View.OnClickListener callListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PicoUtils.startCalling((BasePicoActivity)context, callRow.phoneNumber);
			}

		};
		
		mPhotoLoader.loadPhotoByPhoneNumber(contactImage, AddressBookUtils.ParseNumberToE164(callRow.phoneNumber));
		String displayName = callRow.getContactName();

		nameTv.setText(displayName);
		typeTv.setText(SyncPhonesTable.getInstance().getTypeByPhoneNumber(callRow.phoneNumber));
		callButtonIv.setOnClickListener(callListener);
		number_tv.setText(callRow.phoneNumber);
		
		String dateStr = context.getString(R.string.date_format);
		Date date = new Date(callRow.startTime);
		// The date part uses the format string from R.string.date_format, followed by ", " and the
		// time.
		String timeText = GeneralUtils.getCurrentDate(context, date, dateStr) + ", " + GeneralUtils.getFormatedTime(context, date);
		
		timeTv.setText(timeText);
		// The name set above is overwritten by this title: the contact name passed through
		// fixStringFormat with 15, plus the count when the entry stands for several calls, for
		// example "Name (3)" for a count of 3.
		String title = GUIUtils.fixStringFormat(callRow.getContactName(), 15);
		long count = callRow.getCount();
		if ( count > 1) {
			title += " (" + String.valueOf(count) + ")"; 
		}
		nameTv.setText(title);
		
		int callTypeDraw;
		// Any call type other than incoming and outgoing, including missed, gets the missed icon
		// and color.
		switch (callRow.callType) {
		case INCOMING:
			callTypeDraw = R.drawable.recentincoming;
			setColor(number_tv, timeTv, typeTv, R.color.incoming_call);
			break;
		case OUTGOING:
			callTypeDraw = R.drawable.recentoutgoing;
			setColor(number_tv, timeTv, typeTv, R.color.outgoing_call);
			break;
		case MISSED:
			callTypeDraw = R.drawable.recentmissed;
			setColor(number_tv, timeTv, typeTv, R.color.missed_call);
			break;
		default:
			callTypeDraw = R.drawable.recentmissed;
			setColor(number_tv, timeTv, typeTv, R.color.missed_call);
			break;
		}
		callIVImage.setBackgroundDrawable(context.getResources().getDrawable(callTypeDraw));
		
		return v;
	}

	/**
	 * The color resource is read as a string and parsed by Color.parseColor, so it must hold color
	 * text such as #RRGGBB; the same color goes to the number, time and type text.
	 */
	private void setColor(TextView number_tv, TextView timeTv, TextView typeTv, int color) {
		number_tv.setTextColor(Color.parseColor(context.getString(color)));
		timeTv.setTextColor(Color.parseColor(context.getString(color)));
		typeTv.setTextColor(Color.parseColor(context.getString(color)));		
	}
	
	public ContactPhotoLoader getPhotoLoader() {
		return mPhotoLoader;
	}
}
