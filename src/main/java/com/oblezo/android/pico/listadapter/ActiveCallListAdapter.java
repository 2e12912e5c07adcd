package com.oblezo.android.pico.listadapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;

import java.util.List;

/**
 * Wraps a CallRowAdapter bound to a ListView; the public time strings and callQuality reach the
 * rows only when setListItems copies them across.
 */
public class ActiveCallListAdapter {

	private static final String TAG = "CallListAdapter";
	private CallRowAdapter adapter;
	public String timeStrActive = "";
	public String timeStrPassive = "";
	/**
	 * -1 means no quality icon is shown; any other value is used as an image resource id.
	 */
	public int callQuality = -1;

	/**
	 * All the information about contact in active call top Header
	 * 
	 */
	public static class CallContact {
		
		/**
		 * the name of this contact
		 */
		public final String name;

		/**
		 * the phone number of this contact
		 */
		public final String number;

		/**
		 * the photo of this contact. if none photo is available then
		 * the photo is set to 'null'
		 */
		public final byte[] photo;

		
		public enum CallStateEnum {
			OUTGOING_CALL,
			INCOMING_CALL,
			CONNECTED_CALL,
			CONFERENCE_CALL,
			OTHER
		}
		
		public CallStateEnum callStateEnum = CallStateEnum.OTHER;
		
		/**
		 * True - if this contact is the active call now
		 */
		public boolean isActiveCall;
		
		/**
		 * the status that need to be shown in active call top header
		 */
		public int callStatus;

		/**
		 * Constructor for Contact
		 * @param name	name of this contact
		 * @param number number of this contact
		 * @param photo the photo of this contact. set "null" if there is no photo for this contact
		 */
		public CallContact(String name, String number, byte[] photo) {
			this.name = name;
			this.number = number;
			this.photo = photo;
		}
	} 

	/**
	 * Rows come from contactList, which setListItems may replace; getCount reflects the current
	 * contactList.
	 */
	private static class CallRowAdapter extends ArrayAdapter<CallContact> {

		private List<CallContact> contactList;
		private final Context context;
		private final int textViewResourceId;
		public String timeStrActive = "";
		public String timeStrPassive = "";
		public int callQuality;

		public CallRowAdapter(Context context, int textViewResourceId, List<CallContact> items, int callQuality) {
			super(context, textViewResourceId, items);
			this.context = context;
			contactList = items;
			this.textViewResourceId = textViewResourceId;
			this.callQuality = callQuality;
		}

		/**
		 * A null list keeps the current rows but still triggers a redraw, so new time or quality
		 * values are shown.
		 */
		public void setListItems(List<CallContact> lit) {
			if ( lit != null ) {
				contactList = lit;
			}

			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return contactList.size();
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			// Returns a null view for a null entry, which the ListView does not accept; entries
			// are expected to be non-null.
			CallContact contact = contactList.get(position);

			if (contact == null) {
				Log.d(TAG, "Oops contact is null");
			} else {
				if (convertView == null) {
					LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = vi.inflate(textViewResourceId, null);
				}
				if (convertView != null) {

					TextView statusTv = (TextView)convertView.findViewById(R.id.call_top_status);
					TextView time = (TextView)convertView.findViewById(R.id.call_top_duration);
					TextView callTopTime = (TextView)convertView.findViewById(R.id.call_top_time);
					ImageView qualityImage = (ImageView)convertView.findViewById(R.id.call_quality_iv);

					// Only the active row shows the running duration and quality icon; the icon
					// stays as set when callQuality is -1.
					if ( contact.isActiveCall ) {
						callTopTime.setText("");
						time.setText(this.timeStrActive);
						if ( this.callQuality != -1 ) {
							qualityImage.setVisibility(View.VISIBLE);
							qualityImage.setImageResource(this.callQuality);
						}
					} else {
						// Under the tda_ui_flag layout, held calls show their passive time in the
						// duration field and the hold text in the top time field.
						if ( PicoUtils.getStringBoolean(R.string.tda_ui_flag) ) {
							time.setText(this.timeStrPassive);	
						}
						
						// States other than outgoing, incoming and conference, including
						// CONNECTED_CALL and OTHER, are shown as on hold.
						if (contact.callStateEnum != CallContact.CallStateEnum.OUTGOING_CALL
								&& contact.callStateEnum != CallContact.CallStateEnum.INCOMING_CALL
								&& contact.callStateEnum != CallContact.CallStateEnum.CONFERENCE_CALL) {
							if (PicoUtils.getStringBoolean(R.string.tda_ui_flag) ) {
								callTopTime.setText(context.getString(R.string.call_on_hold));	
							} else {
								callTopTime.setText("");
								time.setText(context.getString(R.string.call_on_hold));								
							}
						} else {
							callTopTime.setText("");
							// callStatus must be a string resource id here; the default 0 is not a
							// valid resource.
							time.setText(context.getString(contact.callStatus));
						}
						qualityImage.setVisibility(View.GONE);
					}
					statusTv.setText(contact.number);

					TextView name = (TextView)convertView.findViewById(R.id.call_top_name);
					// When the name is missing or equals the number, the number is shown once as
					// the name and the status line is hidden.
					if ( contact.name != null && !contact.name.equals(contact.number) ) {
						name.setText(contact.name);
					} else {
						// The view is recycled, so it may stay invisible for a later row that has
						// a distinct name.
						statusTv.setVisibility(View.INVISIBLE);
						name.setText(contact.number);
					}
				}
				view = convertView;
			}
			return view;
		}		
	}

	public static int position;
	
	/**
	 * Constructor for ActiveCallListAdapter
	 * 
	 * @param activity current activity
	 * @param callList the ListView that shows the rows
	 * @param clist	initial list of "CallContact" elements
	 */
	public ActiveCallListAdapter(Activity activity, ListView callList, List<CallContact> clist) {
		// This constructor passes the field's initial -1, so no quality icon is shown until
		// setListItems copies a value.
		adapter = new CallRowAdapter(activity, R.layout.call_top_row, clist, callQuality);
		callList.setAdapter(adapter);
	}
	
	/**
	 * Constructor for ActiveCallListAdapter
	 * 
	 * @param activity current activity
	 * @param callList the ListView that shows the rows
	 * @param clist	initial list of "CallContact" elements
	 * @param callQuality image resource of the call quality, or -1 for none
	 */
	public ActiveCallListAdapter(Activity activity, ListView callList, List<CallContact> clist, int callQuality) {
		adapter = new CallRowAdapter(activity, R.layout.call_top_row, clist, callQuality);
		this.callQuality = callQuality;
		callList.setAdapter(adapter);
	}

	/**
	 * set the displayed list rows.
	 * @param lit the new list whose rows should be displayed from now.
	 */
	public void setListItems(List<CallContact> lit) {
		// The values are copied before setListItems so the redraw it triggers uses them.
		adapter.timeStrActive = this.timeStrActive;
		adapter.timeStrPassive = this.timeStrPassive;
		adapter.callQuality = this.callQuality;
		adapter.setListItems(lit);
	}
}
