package com.oblezo.android.infra.photoloader;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * Supplies the cursor ContactPhotoLoaderICS reads: photo ID in column 0 and photo bytes in column
 * 1.
 */
public interface PhotoLoaderICS
{
	/**
	 * Load photo from the database.
	 * @param context
	 * @param photoIdsAsStrings
	 * @return a cursor over the requested photos
	 */
	Cursor loadPhoto (final Context context, ArrayList<String>				photoIdsAsStrings);
}
