/*
 * Turns a list of room contacts into rows showing each contact's name and photo. The constructor
 * reads the cmms_enable flag once, and that flag decides both the photo source and which contact
 * id getView passes to the loader. The photo loader is exposed so the owner can pause, resume or
 * stop it.
 */
package com.oblezo.android.pico.xmpp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.photos.XMPPPhotoLoader;
import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.infra.photoloader.PhotoLoderNative;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;

import java.util.List;

public class XMPPRoomContactsAdapter extends BaseAdapter {
	private List<XMPPContact> mucContacts;
	private final Context context;
	private ContactPhotoLoader mPhotoLoader;
	/**
	 * Fixed at construction; it selects the native photo loader and the CMMS photo id, or the XMPP
	 * loader and recordId.
	 */
	private boolean nativeContacts;
	/**
	 * Constructor
	 * 
	 * @param context
	 *            - activity context
	 * @param mucContacts
	 *            - the room contacts to show
	 */
	public XMPPRoomContactsAdapter(Context context,
			List<XMPPContact> mucContacts) {

		this.context = context;
		this.mucContacts = mucContacts;
		nativeContacts = PicoUtils.getStringBoolean(R.string.cmms_enable);
		// Built with the application context, and the default picture is shown for contacts
		// without a photo.
		mPhotoLoader = new ContactPhotoLoader(context.getApplicationContext(), R.drawable.default_contact_list_picture,nativeContacts ? new PhotoLoderNative():new XMPPPhotoLoader());
        	
	
	}

	/**
	 * Return the view for list position, showing the contact's name and photo
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		XMPPContact contact = mucContacts.get(position);

		
		// Recycled rows are reused, and a layout is inflated only when none is supplied.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(
					BasePicoActivity.getCorrectLayout(R.layout.xmpp_muc_contact_row), null);
		}
		TextView name = (TextView)convertView.findViewById(R.id.text);
		name.setText(contact.getName());
		
		ImageView image = (ImageView)convertView.findViewById(R.id.contacts_list_ImageView_picture);
		// The id must match the loader chosen in the constructor: the CMMS photo id for native
		// contacts, recordId otherwise.
		long id = nativeContacts ? contact.getCmmsPhotoId()  : contact.recordId;	
		mPhotoLoader.loadPhoto(image,id);
				
		return convertView;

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
		// Every row reports id 0, so ids don't tell rows apart.
		return 0;
	}
	
	public ContactPhotoLoader getPhotoLoader(){
		return mPhotoLoader;
	}
		
}
