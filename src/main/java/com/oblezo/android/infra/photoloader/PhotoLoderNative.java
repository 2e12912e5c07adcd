/*
 * Builds and runs one content query that fetches the photo rows of the native contacts data table
 * whose photo ID is in the requested list. Column names and the table URI come from the
 * NativeContactAdapter singleton.
 */
package com.oblezo.android.infra.photoloader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhotoLoderNative implements ContactPhotoLoader.PhotoLoader
{
	public static final String TYPE = "NATIVE";
	private static final String[] EMPTY_STRING_ARRAY = new String[0];
	/**
	 * The photo ID comes first and the photo second, so callers read column 0 as the ID and column
	 * 1 as the photo data.
	 */
	private final String[] COLUMNS = new String[] {
			NativeContactAdapter.getInstance()
			.DATA_PHOTO_ID,
			NativeContactAdapter.getInstance()
			.PHOTO };

	/**
	 * Load photo from the database.
	 * 
	 * @param context
	 * @param mPhotoIds
	 * @return a cursor over the requested photos, or null if the query failed
	 */
	@Override
	public Cursor loadPhoto (final Context context,
			ArrayList<String> mPhotoIds, String TAG,
			HashMap<String, List<String>> table)
	{
		ContentResolver mResolver =
				context.getContentResolver ();
		StringBuilder mStringBuilder = new StringBuilder ();
		mStringBuilder.setLength (0);
		mStringBuilder
				.append ((NativeContactAdapter
						.getInstance ().DATA_PHOTO_ID)
						+ " IN(");
		// One placeholder is added per ID, so three IDs give "IN(?,?,?)". These are bound
		// positionally to the ID strings.
		for (int i = 0; i < mPhotoIds.size (); i++)
		{
			if (i != 0)
			{
				mStringBuilder
						.append (',');
			}
			mStringBuilder.append ('?');
		}
		mStringBuilder
				.append (')');
		Cursor cursor = null;
		try
		{
			// Any exception from the query is swallowed, and the method then returns null.
			cursor =
					mResolver
							.query (
									NativeContactAdapter
											.getInstance ().DATA_CONTENT_URI,
									COLUMNS, mStringBuilder.toString (),
									mPhotoIds
											.toArray (EMPTY_STRING_ARRAY),
									null);
		} catch (Exception e)
		{

		}
		return cursor;
	}
}
