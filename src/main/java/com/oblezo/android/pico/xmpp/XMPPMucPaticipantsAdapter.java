/*
 * Backs the participants list of the group info screen, turning each XMPPContact into a row with
 * its name and photo. All rows share one ContactPhotoLoader whose photo source is chosen once from
 * the cmms_enable flag. Each row also picks the record ID and source type it asks that loader for.
 * Tapping or long-pressing any row except the local user's opens an action dialog. The dialog's
 * entries depend on whether the contact is already known and whether video is enabled, and the
 * chosen index is routed to a call, a chat, contact details or add/edit screens, or a video call.
 * The owning activity must pause and stop the loader through getPhotoLoader.
 */
package com.oblezo.android.pico.xmpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.photos.XMPPPhotoLoader;
import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.social.CombineSocialPhotoLoader;
import com.oblezo.android.pico.social.SocialContactsTable;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.android.pico.upc.AddContactActivity;
import com.oblezo.android.pico.upc.ContactDetailsActivity;

import java.util.List;

public class XMPPMucPaticipantsAdapter extends BaseAdapter {
	private final Context context;
	private List<XMPPContact> mucContacts;
	private boolean nativeContacts;
	/**
	 * Shared by every row; its lifetime is managed by the activity through getPhotoLoader.
	 */
	private ContactPhotoLoader mPhotoLoader;
	
	public XMPPMucPaticipantsAdapter(Context context,
			List<XMPPContact> mucContacts) {
		this.context = context;
		this.mucContacts = mucContacts;
		// Read once, so the photo source chosen below and the per-row type choice in getView stay
		// consistent for the adapter's life.
		nativeContacts = PicoUtils.getStringBoolean(R.string.cmms_enable);

		// Init the Photo Loader
		mPhotoLoader = new ContactPhotoLoader(context.getApplicationContext(),
				R.drawable.default_contact_list_picture,
				(nativeContacts ? new CombineSocialPhotoLoader()
						: new XMPPPhotoLoader()));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final XMPPContact contact = mucContacts.get(position);

		View vi = convertView;
		// Inflates only when the ListView gives no recycled row; recycled rows are reused and
		// every field below is reset on them.
		if (convertView == null) {
			LayoutInflater vi_inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi = vi_inflater.inflate(BasePicoActivity.getCorrectLayout(R.layout.xmpp_muc_contact_row), null);
		}

		TextView nameTv = ((TextView) vi.findViewById(R.id.text));
		nameTv.setText(contact.getName());
		
		// Set the Contact Photo And Name.
		ImageView image = (ImageView) vi
				.findViewById(R.id.contacts_list_ImageView_picture);

		// check if should take contact's photo from the social networks
		long recordId;
		String type;

		// Social contacts take priority, then native contacts when the flag is on, and otherwise
		// the XMPP record ID with type "XMPP".
		if (SocialManager.getInstance().isSocialXmppContact(contact)) {
			recordId = contact.getCmmsPhotoId();
			type = "SOCIAL";

		} else if (nativeContacts) {
			recordId = contact.getCmmsPhotoId();
			type = "NATIVE";
		} else {
			recordId = contact.recordId;
			type = "XMPP";
		}
		mPhotoLoader.loadPhoto(image, recordId, type);
		// Matches the "you" row appended by the activity. The listeners are cleared explicitly
		// because a recycled view may still carry another participant's listeners.
		if(contact.getJID().equals(context.getString(R.string.you)))
		{
			vi.setOnClickListener(null);;
			vi.setOnLongClickListener(null);
		}
		else
		{
			vi.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setDialog(contact);
				}
			});
			vi.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View arg0) {
					setDialog(contact);
					// Returns false, so the long press is not reported as consumed.
					return false;
				}
			});
		}

		return vi;
	}

	/**
	 * Builds a list dialog whose item positions shift with two flags, so each switch case below
	 * must read its index the same way the array is filled.
	 */
	private void setDialog(final XMPPContact contact) {
		// Setting up the items
		CharSequence[] items;
		boolean video = Prefs2.getBoolean(Prefs2.PF.VIDEO_ENABLED);
		boolean exist= true;
		
			// A contact counts as existing if it is a social contact or the sync table has an
			// entry for its JID; existing contacts get a single details entry instead of separate
			// add and edit entries.
			if (SocialManager.getInstance().isSocialXmppContact(contact) || SyncContactsTable.getInstance().getContactByJid(contact.getJID())!=null) {
				// the social icon and video call icon
				if(video)
					items = new CharSequence[4];
				else
					items = new CharSequence[3];
			} else {
				// not social
				exist = false;
				if(video)
					items = new CharSequence[5];
				else
					items = new CharSequence[4];
			}
		
		// Resulting layouts: existing with video gives call, chat, details, video (4 items); not
		// existing with video gives call, chat, add, edit, video (5 items). Without video the last
		// entry is dropped, giving 3 and 4 items.
		items[0] = context.getString(R.string.call);
		items[1] = context.getString(R.string.chat);

			if(exist)
				items[2] = context.getString(R.string.details_title);
			else
			{
				items[2]= context.getString(R.string.upc_add_contact_title);
				items[3] =context.getString(R.string.upc_edit_contact_title);
			}
			if(video)
			{
				if(exist)
					items[3]=context.getString(R.string.upc_video_call_title);
				else
					items[4] = context.getString(R.string.upc_video_call_title);
			}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(
				context);
		// The number used for calls and the add/edit screens comes from the JID through the XMPP
		// adapter, not from the displayed name.
		final String phoneNumber = XMPPAdapter.getInstance().getNameFromJid(contact.getJID());
		// Copies exist into a final local so the click listener can read it.
		final boolean temp = exist;
		builder.setItems(items,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int item) {
						switch (item) {
						case 0:
							PicoUtils.startCalling((Activity) context,
									phoneNumber);
							break;
						case 1:
							Intent intent2 = new Intent(context,
									XMPPConversationActivity.class);
							intent2.putExtra(BasePicoActivity.JID, contact.getJID());
							context.startActivity(intent2);
							((Activity) context).finish();
							break;
						// Index 3 is edit contact when the contact is not known, but the video
						// call when it is known and video is on, matching the array filled above.
						case 3:
							if (!temp) {
								Intent intentEdit = new Intent(context,
										AddContactActivity.class);
								intentEdit.putExtra("CAMARA", true);
								intentEdit.putExtra("NUMBER", phoneNumber);
								intentEdit.putExtra("IS_ADD", false);
								context.startActivity(intentEdit);
							} else
								PicoUtils.startCalling((Activity) context,
										phoneNumber, null, true, false, true);

							break;
						// Only reachable for an unknown contact with video enabled, where the
						// video call sits at index 4.
						case 4:
							PicoUtils.startCalling((Activity) context,
									phoneNumber, null, true, false, true);
							break;

						// A known contact opens details, by social ID for social contacts or by
						// JID otherwise; an unknown one opens the add screen with IS_ADD true.
						case 2:
							if (temp) {
								Intent i = new Intent(context,
										ContactDetailsActivity.class);
								if (SocialManager.getInstance()
										.isSocialXmppContact(contact)) {
									String socialId = SocialContactsTable
											.getInstance()
											.getContactByJid(contact.getJID()).socialId;
									i.putExtra("CONTACT_SOCIAL_ID", socialId);
								} else {
									i.putExtra(BasePicoActivity.JID, contact.getJID());
								}
								context.startActivity(i);
							} else {
								Intent intentAdd = new Intent(context,
										AddContactActivity.class);
								intentAdd.putExtra("CAMARA", true);
								intentAdd.putExtra("NUMBER", phoneNumber);
								intentAdd.putExtra("IS_ADD", true);
								context.startActivity(intentAdd);
							}
							break;
						}
						// Dismisses the dialog after any choice, including an index the switch
						// does not handle.
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
		
	}
	
	@Override
	public int getCount() {
		return mucContacts.size();
	}

	@Override
	public Object getItem(int position) {
		return mucContacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	/**
	 * Returns the photo loader
	 * @return the photo loader
	 */
	public ContactPhotoLoader getPhotoLoader()
	{
		return mPhotoLoader;
	}

}
