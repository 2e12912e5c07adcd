/*
 * Supplies contact photo cursors by routing on columName: "NATIVE" goes to PhotoLoderNative with
 * all arguments, "SOCIAL" reads blobs from the social contacts table for the given ids, and any
 * other value gives null.
 */
package com.oblezo.android.pico.social;

import android.content.Context;
import android.database.Cursor;

import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.infra.photoloader.PhotoLoderNative;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CombineSocialPhotoLoader implements ContactPhotoLoader.PhotoLoader {

	@Override
	public Cursor loadPhoto(Context context, ArrayList<String> mPhotoIds, String columName, HashMap<String, List<String>> ids) {
		if(columName.equals("NATIVE"))
			return new PhotoLoderNative().loadPhoto( context, mPhotoIds, columName, ids);
		else if(columName.equals("SOCIAL")){
			return SocialContactsTable.getInstance().getPictures(mPhotoIds);
		}
		return null;
	}
}
