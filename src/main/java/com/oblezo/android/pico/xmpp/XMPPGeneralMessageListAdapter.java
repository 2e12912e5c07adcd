package com.oblezo.android.pico.xmpp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.engine.xmpp.photos.XMPPPhotoLoader;
import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.contentsharing.CSObject;
import com.oblezo.android.pico.social.CombineSocialPhotoLoader;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.android.pico.ui.TextWithHighlighting;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Backs the conversation list: one row per XMPPContact, showing name, last message text, date,
 * unread count, status icon and photo. The list is held by reference, so callers that change it
 * must call notifyDataSetChanged.
 */
public class XMPPGeneralMessageListAdapter extends BaseAdapter {
	private final Context context;
	private final String typing;
	private List<XMPPContact> messageList = new ArrayList<XMPPContact>();
	private String dateStr;
	private String currentDate;
	private ContactPhotoLoader mPhotoLoader;
	private boolean nativeContacts;
	private String filter;
	private ListView listView; 
	/**
	 * Written on every getView with the list's first visible position and set to -1 by
	 * resetListPosition. It is static, so all instances and screens share one value.
	 */
	public static int listPosition=0;
	private boolean highlightTextEnable;
	
	/**
	 * listView may be null; getView then leaves listPosition untouched. The list is kept as given,
	 * not copied.
	 */
	public  XMPPGeneralMessageListAdapter(Context context,List<XMPPContact> list,
			ListView listView) {
		
		this.listView = listView;
		typing = context.getString(R.string.typing);
		highlightTextEnable = PicoUtils.getStringBoolean(R.string.highlight_text_in_search_contact);
		this.context = context;
		this.messageList = list;

		// get from settings
		nativeContacts = PicoUtils.getStringBoolean(R.string.cmms_enable);

		// Init the Photo Loader
		mPhotoLoader = new ContactPhotoLoader(context.getApplicationContext(),
				R.drawable.default_contact_list_picture,
				(nativeContacts ? new CombineSocialPhotoLoader()
						: new XMPPPhotoLoader()));
		// currentDate is fixed when the adapter is built. An adapter kept alive past midnight
		// therefore shows a time instead of a date for messages from the day it was built.
		dateStr = context.getString(R.string.date_format);
		currentDate = GeneralUtils
				.getCurrentDate(context, new Date(System.currentTimeMillis()),
						dateStr).toString();
	}

	/**
	 * Add item.
	 * 
	 * @param it
	 *            the contact
	 */
	public void addItem(XMPPContact it) {
		messageList.add(it);
	}

	/**
	 * Removes the item.
	 * 
	 * @param id
	 *            the id
	 */
	public void removeItem(int id) {
		// Removes by index, because the int argument picks List.remove(int) and not
		// remove(Object). An index outside 0..size-1 throws.
		messageList.remove(id);
	}

	/**
	 * Clear list.
	 */
	public void clearList() {
		messageList.clear();
	}

	/**
	 * Sets the list items.
	 * 
	 * @param lit
	 *            the list
	 */
	public void setListItems(List<XMPPContact> lit, String filter) {
		// A null list is ignored entirely, so the filter is not updated either.
		if (lit != null) {
			this.filter = filter;
			messageList = lit;
			notifyDataSetChanged();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount() {
		return messageList.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	public Object getItem(int position) {
		return messageList.get(position);
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	public boolean isSelectable(int position) {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Records scroll position as a side effect of drawing, so the value is the one seen when
		// the most recent row was bound.
		if(listView!=null)
			listPosition=listView.getFirstVisiblePosition();
		final XMPPContact contact = messageList.get(position);
		View vi = convertView;
		// Recycled rows keep listeners, visibility and images from their last contact, so each
		// branch below must reset every view it touches.
		if (convertView == null) {
			LayoutInflater vi_inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi = vi_inflater.inflate(BasePicoActivity.getCorrectLayout(R.layout.xmpp_message_row), null);
		}

		TextView nameTv = (TextView) vi.findViewById(R.id.message_name_tv);
		TextView textTv = (TextView) vi.findViewById(R.id.message_msg_tv);
		TextView dateTv = (TextView) vi.findViewById(R.id.message_date_tv);
		TextView unreadTv = (TextView) vi.findViewById(R.id.message_unread_tv);
		ImageView recived = (ImageView) vi.findViewById(R.id.recived_icon);
		
		String name = contact.getName();
		// In phone design, a one-to-one contact whose name differs from its JID user part gets it
		// appended, e.g. "Dana(15551234)". Group rows never do.
		if(PicoUtils.getStringBoolean(R.string.cmms_phone_design) && !contact.isGroup)
		{
			String phoneNumber = XMPPAdapter.getInstance().getNameFromJid(contact.getJID());
			if (!name.equals(phoneNumber))
				name = name + "(" + phoneNumber + ")";
		}
			
		
		PicoUtils.fitTextView(nameTv, name, 16, context, this.filter , highlightTextEnable, R.color.contacts_list_search_forground_color , R.color.contacts_list_search_background_color);

		// An empty lastMsgText triggers a database lookup of the last message's attachment on
		// every bind. If that lookup finds a type, its body text is stored into the contact, so
		// later binds take the else branch. The text is not drawn on this pass, and the date and
		// icons keep whatever the recycled row had.
		if (contact.lastMsgText.equals("")) {
			int recordId = XMPPMessagesTable.getInstance().getLastMessageId(contact.getJID());
			CSObject cs = XMPPAttachedMessageTable.getInstance().getMessages(recordId);
			if (cs != null && cs.type != null) {
				contact.lastMsgText = cs.type.getBodyStr();
				textTv.setVisibility(View.VISIBLE);
				dateTv.setVisibility(View.VISIBLE);
				unreadTv.setVisibility(View.VISIBLE);
				recived.setVisibility(View.VISIBLE);
			} else {
				textTv.setVisibility(View.INVISIBLE);
				dateTv.setVisibility(View.INVISIBLE);
				unreadTv.setVisibility(View.INVISIBLE);
				recived.setVisibility(View.INVISIBLE);
			}
		} else {
			textTv.setVisibility(View.VISIBLE);
			dateTv.setVisibility(View.VISIBLE);
			unreadTv.setVisibility(View.VISIBLE);
			recived.setVisibility(View.VISIBLE);
			PicoUtils.fitTextView(textTv, contact.lastMsgText, 12);
			Date date = new Date(contact.lastMsgDate);
			String newDate = GeneralUtils
					.getCurrentDate(context, date, dateStr).toString();
			// Messages from today show only the time. Any other day shows the formatted date. The
			// comparison is between formatted strings.
			if (!currentDate.equals(newDate)) {
				dateTv.setText(newDate);
			} else {
				dateTv.setText(GeneralUtils.getFormatedTime(context, date));
			}

			// A count of zero or less hides the badge with GONE, so it takes no space.
			if (contact.unreadMessages > 0) {
				unreadTv.setText("(" + contact.unreadMessages + ")");
				unreadTv.setVisibility(View.VISIBLE);
			} else
				unreadTv.setVisibility(View.GONE);

			// status of the last message
			switch (contact.lastMsgStatus) {
			case 0:
				recived.setImageResource(R.drawable.ic_sending_failed);
				break;
			case 1:
				recived.setImageResource(R.drawable.ic_sent_message);
				break;
			case 2:
				recived.setImageResource(R.drawable.ic_sent_seen_message);
				break;
			case 3:
				recived.setImageResource(R.drawable.ic_received_message);
				break;
			}
		}
		// Set the Contact Photo And Name.
		ImageView image = (ImageView) vi.findViewById(R.id.contact_image);

		// check if should take contact's photo from the social networks
		long recordId;
		String type;

		if (nativeContacts) {
			recordId = contact.getCmmsPhotoId();
			type = "NATIVE";

			// recordId is read again with the same getter, so the SOCIAL case differs from NATIVE
			// only in its type tag.
			if (recordId < 0 && SocialManager.getInstance().isSocialXmppContact(contact)) {
				recordId = contact.getCmmsPhotoId();
				type = "SOCIAL";
			}
		} else {
			recordId = contact.recordId;
			type = "XMPP";
		}

		// Load the Image to the ImageView
		int defaultResourceId = -1;
		if (contact.isGroup)
			defaultResourceId = R.drawable.img_group_picture;
		
		mPhotoLoader.loadPhoto(image, recordId, type, defaultResourceId);

		// open the chat window when clicking the list items.
		vi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				context.startActivity(new Intent(context,
						XMPPConversationActivity.class).putExtra(
						"JID",contact.getJID()));
			}

		});
		
		// Returning true consumes the long press, so the click listener does not also fire.
		vi.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				setDialog(contact);
				return true;
			}
		});
		return vi;
	}

	/**
	 * Shows a single-item menu. For a group, the item leaves the room and deletes it locally. For
	 * anyone else, it deletes the conversation.
	 */
	private void setDialog(final XMPPContact contact) {
		// Setting up the items
		CharSequence[] items = new CharSequence[1];
		
		if(contact.isGroup)
		items[0] = context.getString(R.string.leave_and_delete);
		else
			items[0] = context.getString(R.string.delete);
		
		

		AlertDialog.Builder builder = new AlertDialog.Builder(
				context);

		builder.setItems(items,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int item) {
						switch (item) {
						case 0:
							if(contact.isGroup)
							{
									// Local MUC and roster rows are removed only when leaving
									// succeeds. On failure only a toast is shown, and the rows
									// stay.
									if(XMPPAdapter.getInstance().mvMucleaveRoom(contact.jid))
									{
									XMPPMucsTable.getInstance().removeMuc(contact.jid);
									XMPPAdapter.getInstance().getContactRoster().removeContactFromDB(contact.jid);
									}
									else
										GUIUtils.createToast(context, context.getString(R.string.connection_error_title));
									
							} else {
								XMPPAdapter.getInstance().getMessageList().deleteConversation(contact.jid, true);
								
							}
							break;

						}
						dialog.cancel();
					}

						});
		AlertDialog alert = builder.create();
		alert.show();
		
	}
	
	/**
	 * Returns the photo loader
	 * @return the photo loader
	 */
	public ContactPhotoLoader getPhotoLoader()
	{
		return mPhotoLoader;
	}
	
	/**
	 * Shows displayName with the current filter highlighted, ignoring case, when highlighting is
	 * enabled and a non-empty filter is set. Otherwise it shows plain text.
	 */
	protected void highLlightText(String displayName, String compateStr,  TextView tv)
	{
		if (highlightTextEnable && filter != null && !filter.equals(""))
		{
		TextWithHighlighting highlightPoneNumber = new TextWithHighlighting(displayName, compateStr.toLowerCase());
		highlightPoneNumber.setForeColor(context.getResources().getColor(R.color.contacts_list_search_forground_color));
		highlightPoneNumber.setBackColor(context.getResources().getColor(R.color.contacts_list_search_background_color));
		highlightPoneNumber.setSearchText(filter.toLowerCase());
		highlightPoneNumber.setHighlightType(TextWithHighlighting.HighlightType.FOREGROUND_AND_BACKGROUND);
		highlightPoneNumber.highlightText();
		
		tv.setText(highlightPoneNumber.getSpanned());
		}
		else
		{
			tv.setText(displayName);
		}
	}
	/**
	 * Sets listPosition to -1, so callers can tell that no position has been recorded since.
	 */
	public static void resetListPosition()
	{
		listPosition = -1;
	}
	
}
