/*
 * Picks a contact table and photo loader by the source tag, turns the given values into photo ids
 * through that table, and returns the cursor the loader produces. "NATIVE" and "XMPP" both load
 * through PhotoLoderNative, while "SOCIAL" uses SocialPhotoLoader.
 */
package com.oblezo.android.pico.ui;

import android.content.Context;
import android.database.Cursor;

import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.infra.photoloader.PhotoLoderNative;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.social.SocialContactsTable;
import com.oblezo.android.pico.social.SocialPhotoLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhotoLoaderPhoneNumber implements ContactPhotoLoader.PhotoLoader {
	
	 @Override
	 public Cursor loadPhoto(Context context, ArrayList<String> mPhotoIds, String calledFromInfo, HashMap<String, List<String>> hashPhoneNumbersContactIDs) {
	 ArrayList<String> ids ;
	 Cursor cursor = null ;
	 
	 // A tag that matches none of the three branches leaves cursor null, so null is returned. A
	 // null tag throws NullPointerException here.
	 if(calledFromInfo.equals("NATIVE")){
		 // The ids from the table, not mPhotoIds, go to the loader, along with the same
		 // hashPhoneNumbersContactIDs map.
		 ids = SyncContactsTable.getInstance().getPhotoIdsByPhoneNumbers(mPhotoIds, hashPhoneNumbersContactIDs);
		 cursor = new PhotoLoderNative().loadPhoto(context, ids, calledFromInfo, hashPhoneNumbersContactIDs);
	 }
	 else if(calledFromInfo.equals("XMPP")){
		 ids = XMPPContactsTable.getInstance().getPhotoIdsByPhoneNumbers(mPhotoIds, hashPhoneNumbersContactIDs);
		 cursor = new PhotoLoderNative().loadPhoto(context, ids, calledFromInfo, hashPhoneNumbersContactIDs);
	 }
	 else if(calledFromInfo.equals("SOCIAL")){
		 ids = SocialContactsTable.getInstance().getPhotoIdsByPhoneNumbers(mPhotoIds, hashPhoneNumbersContactIDs);
		 cursor = new SocialPhotoLoader().loadPhoto(context, ids, calledFromInfo, hashPhoneNumbersContactIDs);
	 	}
	 
	return cursor;
	
	
	}
}
