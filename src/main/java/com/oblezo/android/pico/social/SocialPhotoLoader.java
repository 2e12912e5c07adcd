/*
 * Serves photos of social contacts to ContactPhotoLoader under the type "SOCIAL", answering each
 * request with a cursor from SocialContactsTable for the requested photo ids.
 */
package com.oblezo.android.pico.social;

import android.content.Context;
import android.database.Cursor;

import com.oblezo.android.infra.photoloader.ContactPhotoLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SocialPhotoLoader implements ContactPhotoLoader.PhotoLoader{
	public static final String TYPE = "SOCIAL";

	@Override
	public Cursor loadPhoto(Context context ,ArrayList<String> mPhotoIds, String type, HashMap<String, List<String>> ids) {
		
		return SocialContactsTable.getInstance().getPictures(mPhotoIds);
	}
}
