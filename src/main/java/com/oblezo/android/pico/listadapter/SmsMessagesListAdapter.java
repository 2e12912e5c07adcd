/*
 * Renders one conversation's messages as chat rows, picking an outgoing or incoming row layout for
 * each message. Each row view is tagged with its direction, so a recycled view of the wrong kind
 * is replaced by a fresh inflation. Outgoing rows show the text and status and hide the received
 * icon; incoming rows show the contact name and text. Every row gets a time label from getTimeStr,
 * and a long press opens a dialog that copies the text or removes the message through SmsTable.
 */
package com.oblezo.android.pico.listadapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SmsEntry;
import com.oblezo.android.pico.keypad.SmsTable;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SmsMessagesListAdapter extends BaseAdapter {

	private static final String TAG = "MesListAdp";
	private List<SmsEntry> messageList = new ArrayList<SmsEntry>();
	private final Context context;

	private static final int LIMIT_NAME_TEXT = 12;

	public SmsMessagesListAdapter(Context context, List<SmsEntry> messageList) {
		this.context = context;
		this.messageList = messageList;
	}

	@Override
	public int getCount() {
		return messageList.size();
	}

	@Override
	public Object getItem(int position) {
		return messageList.get(position);
	}

	/**
	 * This and isSelectable return false for every row.
	 */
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

	private enum ViewType {
		INCOMING, OUTGOING
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final SmsEntry message = messageList.get(position);

		// A null entry yields no row view, only a debug log.
		if (message == null) {
			Log.d(TAG, "Oops message is null");
			return null;
		}

		View view = null;

		LayoutInflater inflater;
		inflater = LayoutInflater.from(context);

		// The tag set here is what the recycling branch below reads to learn the row's direction.
		if (convertView == null) {
			if (message.outgoing) {
				view = inflater.inflate(R.layout.xmpp_conversation_outgoing_row, parent, false);
				view.setTag(ViewType.OUTGOING);
			} else {
				view = inflater.inflate(R.layout.xmpp_conversation_incoming_row, parent, false);
				view.setTag(ViewType.INCOMING);
			}
		} else {
			view = convertView;

			// A recycled row of the other direction cannot be reused
			ViewType viewType = (ViewType) view.getTag();
			if (message.outgoing && viewType == ViewType.INCOMING) {
				view = inflater.inflate(R.layout.xmpp_conversation_outgoing_row, parent, false);
				view.setTag(ViewType.OUTGOING);
			}

			else if (!message.outgoing && viewType == ViewType.OUTGOING) {
				view = inflater.inflate(R.layout.xmpp_conversation_incoming_row, parent, false);
				view.setTag(ViewType.INCOMING);
			}
		}

		// Views are looked up after the layout choice, since these ids are resolved in whichever
		// row layout is in use.
		final TextView txtTime = (TextView) view.findViewById(R.id.conversation_row_time_tv);
		String time = getTimeStr(message.createTime);
		txtTime.setText(time);
		TextView tv_message = (TextView) view.findViewById(R.id.conversation_row_message_tv);

		if (message.outgoing) {
			tv_message.setText(message.message);

			ImageView iv_recived = (ImageView) view.findViewById(R.id.recived_icon);
			iv_recived.setVisibility(View.GONE);

			TextView txtStatus = (TextView) view.findViewById(R.id.conversation_row_status);
			txtStatus.setText(SmsTable.getStatusString(message.status));
		}
		else {
			TextView tv_name = (TextView) view.findViewById(R.id.conversation_row_contact_name_tv);
			PicoUtils.fitTextView(tv_name, message.getContactName(), LIMIT_NAME_TEXT);
			tv_message.setText(message.message);
		}

		// Returning true consumes the long press, so no other long-click handling follows.
		view.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				setDialog(message);
				return true;
			}
		});

		return view;
	}

	/**
	 * Builds the label from epoch milliseconds: the time alone when daysBetween gives 0, the
	 * yesterday string plus ", " and the time for 1, and the date in date_format plus the time for
	 * more than 1; a negative result also falls through to the time alone. A message from the
	 * previous day thus reads as the yesterday string, a comma and its time.
	 */
	private String getTimeStr(long time) {
		Date date = new Date(time);
		String currentDateformat = context.getString(R.string.date_format);
		Date now = new Date(System.currentTimeMillis());
		long deltaDays = GeneralUtils.daysBetween(date, now);
		String timeStr = GeneralUtils.getFormatedTime(context, date);
		if (deltaDays != 0) {
			if (deltaDays == 1) {
				timeStr = context.getString(R.string.yesterday) + ", " + timeStr;
			}

			else if (deltaDays > 1) {
				timeStr = GeneralUtils.getCurrentDate(context, date, currentDateformat) + ", " + timeStr;
			}
		}

		return timeStr;
	}

	private void setDialog(final SmsEntry message) {

		// The order of this array fixes the indices the click handler switches on: 0 copies, 1
		// deletes.
		final CharSequence[] items = { context.getString(R.string.copy), context.getString(R.string.delete) };
		final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {

				switch (item) {

				case 0: // Copy
					PicoUtils.copyToClipBoard(message.message);
					break;

				case 1: // Delete
					// Deletion goes through the SmsTable singleton; this method leaves the
					// adapter's own list as it is.
					SmsTable.getInstance().removeSms(message);
					break;
				}
				// The dialog is closed after either choice.
				dialog.cancel();
			}
		});
		final android.app.AlertDialog alert = builder.create();
		alert.show();
	}
}
