/*
 * Shows photos in ImageViews without blocking the main thread. load shows the default picture,
 * records the view's latest PhotoKeyHolder in mPendingRequests and posts a request to the
 * main-thread handler, which starts the LoaderThread once. The loader thread marks the NEEDED keys
 * as LOADING, runs one PhotoLoader query per type, and caches each result as a LOADED
 * BitmapHolder, with a null bitmap when there is no photo. It then posts mRequestLoaded, and the
 * main thread fills the pending views. pause stops both new loads and the caching of results,
 * resume restarts pending work, and stop ends the thread and clears all state.
 */
package com.oblezo.android.infra.photoloader;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.ImageView;

import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads contact photos (native, XMPP or social, by photo id or by phone number) off the main
 * thread through a PhotoLoader, caches them by PhotoKeyHolder and shows the default picture until
 * a photo is loaded or when there is none. Built after ContactPhotoLoaderICS.
 */
public class ContactPhotoLoader implements Handler.Callback
{
	private static final String TAG = "ContactPhotoLoader";
	private static final String LOADER_THREAD_NAME = "ContactPhotoLoaderThread";
	private static final String DEFAULT_TYPE = "NATIVE";
	private static final String PHOTO_ID = "photoID";

	/**
	 * Source of the photos: a cursor with the photo id in column 0 and the photo blob in column 1.
	 * For phone number requests the ids are phone numbers and the loader fills numberToIds with
	 * photo id -> phone numbers.
	 */
	public interface PhotoLoader
	{
		Cursor loadPhoto(Context context, ArrayList<String> ids, String type, HashMap<String, List<String>> numberToIds);
	}

	/**
	 * A holder for a contact photo to display.
	 */
	private static class BitmapHolder
	{
		static final int NEEDED = 0;
		static final int LOADING = 1;
		static final int LOADED = 2;

		int state = NEEDED;
		// null when no photo was found or it could not be decoded
		Bitmap bitmapRef = null;
	}

	/**
	 * Used by the static updateContactPicture; stop clears it only while it still points to this
	 * loader.
	 */
	private static ContactPhotoLoader mInstance = null;

	private final Context mContext;
	private final int mDefaultResourceId;
	private final PhotoLoader mPhotoLoader;

	// Photo cache keyed by PhotoKeyHolder.toString()
	private final ConcurrentHashMap<String, BitmapHolder> mBitmapCache = new ConcurrentHashMap<String, BitmapHolder>();
	// Latest photo wanted by each view
	private final ConcurrentHashMap<ImageView, PhotoKeyHolder> mPendingRequests = new ConcurrentHashMap<ImageView, PhotoKeyHolder>();

	/**
	 * Bound to the Looper of the constructing thread, so the loader must be built on the main
	 * thread for handleMessage to update views there.
	 */
	private final Handler mMainThreadHandler = new Handler(this);
	private boolean mPaused;
	private boolean mLoadingRequested;
	private LoaderThread mLoaderThread;
	private static final int mRequestLoading = 1;
	private static final int mRequestLoaded = 2;
	private static final int mRequestReloaded = 3;

	public ContactPhotoLoader(Context context, int defaultResourceId, PhotoLoader photoLoader)
	{
		mContext = context;
		mDefaultResourceId = defaultResourceId;
		mPhotoLoader = photoLoader;
		// The most recently built loader is the one updateContactPicture reaches.
		mInstance = this;
	}

	public void loadPhoto(ImageView view, long id)
	{
		loadPhoto(view, id, DEFAULT_TYPE);
	}

	public void loadPhoto(ImageView view, long id, String type)
	{
		loadPhoto(view, id, type, -1);
	}

	/**
	 * @param defaultResourceId picture shown while loading and when there is no photo; -1 for the
	 *                          loader's default
	 */
	public void loadPhoto(ImageView view, long id, String type, int defaultResourceId)
	{
		PhotoKeyHolder key = new PhotoKeyHolder(id, type);
		// The default picture is part of the key, so loadPhoto(view, 42, "NATIVE", -1) is cached
		// as "NATIVE,42,-1", separately from the same photo requested with another default.
		key.mDefaultResourceId = defaultResourceId;
		// No photo - show the default picture
		if (id <= 0)
		{
			showDefault(view, key);
			// Dropping the pending request keeps an earlier load for this view from later
			// replacing the default picture.
			mPendingRequests.remove(view);
			return;
		}
		load(view, key);
	}

	public void loadPhotoByPhoneNumber(ImageView view, String phoneNumber)
	{
		if (phoneNumber == null || phoneNumber.length() == 0)
		{
			view.setImageResource(mDefaultResourceId);
			mPendingRequests.remove(view);
			return;
		}
		load(view, new PhotoKeyHolder(phoneNumber, PhotoKeyHolder.PHONE_NUMBER));
	}

	private void load(ImageView view, PhotoKeyHolder key)
	{
		if (loadCachedPhoto(view, key))
		{
			mPendingRequests.remove(view);
			return;
		}
		// put replaces any earlier key for this view, so a reused view is only painted with the
		// photo it asked for last.
		mPendingRequests.put(view, key);
		// While paused, the request stays queued and resume() starts it.
		if (!mPaused)
			requestLoading();
	}

	private void showDefault(ImageView view, PhotoKeyHolder key)
	{
		view.setImageResource(key.mDefaultResourceId != -1 ? key.mDefaultResourceId : mDefaultResourceId);
	}

	/**
	 * Shows the cached photo, or the default picture; true only when the final image is shown.
	 */
	private boolean loadCachedPhoto(ImageView view, PhotoKeyHolder key)
	{
		BitmapHolder holder = mBitmapCache.get(key.toString());
		if (holder == null)
		{
			holder = new BitmapHolder();
			// Only keys with a cache entry are loaded, and a new entry starts as NEEDED.
			mBitmapCache.put(key.toString(), holder);
		}
		else if (holder.state == BitmapHolder.LOADED)
		{
			if (holder.bitmapRef == null)
				showDefault(view, key);
			else
				view.setImageBitmap(holder.bitmapRef);
			return true;
		}
		showDefault(view, key);
		holder.state = BitmapHolder.NEEDED;
		return false;
	}

	/**
	 * Drops the cached photos of the given id (of any type), so they are loaded again.
	 */
	static synchronized public void updateContactPicture(long updateId)
	{
		// Posted as a message, so the cache is only changed on the main thread.
		if (mInstance != null)
		{
			Bundle bundle = new Bundle();
			bundle.putLong(PHOTO_ID, updateId);
			Message msg = new Message();
			msg.what = mRequestReloaded;
			msg.setData(bundle);
			mInstance.mMainThreadHandler.sendMessage(msg);
		}
	}

	/**
	 * Stops loading images, ends the loader thread and clears all caches.
	 */
	public void stop()
	{
		// Pausing first makes cacheBitmap drop results that the loader thread is still producing.
		pause();
		if (mLoaderThread != null)
		{
			mLoaderThread.quit();
			mLoaderThread = null;
		}
		mPendingRequests.clear();
		mBitmapCache.clear();
		if (mInstance == this)
			mInstance = null;
	}

	public void pause()
	{
		mPaused = true;
	}

	public void resume()
	{
		mPaused = false;
		if (!mPendingRequests.isEmpty())
			requestLoading();
	}

	private void requestLoading()
	{
		// Many loads made before the handler runs lead to a single mRequestLoading message.
		if (!mLoadingRequested)
		{
			mLoadingRequested = true;
			mMainThreadHandler.sendEmptyMessage(mRequestLoading);
		}
	}

	/**
	 * Processes requests on the main thread.
	 */
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case mRequestLoading:
				// Cleared first so that later requests post a new message.
				mLoadingRequested = false;
				// While paused no thread is started, but an existing thread is still asked to
				// load.
				if (!mPaused && mLoaderThread == null)
				{
					mLoaderThread = new LoaderThread();
					mLoaderThread.start();
				}
				if (mLoaderThread != null)
					mLoaderThread.requestLoading();
				return true;

			case mRequestLoaded:
				// While paused the views stay pending, and resume calls requestLoading for them.
				if (!mPaused)
					processLoadedImages();
				return true;

			case mRequestReloaded:
				// updateContactPicture(42) gives "42", which removes both "NATIVE,42,-1" and
				// "XMPP,42,7". Views already showing those photos keep them until loadPhoto is
				// called for them again.
				String id = String.valueOf(msg.getData().getLong(PHOTO_ID));
				Iterator<String> iter = mBitmapCache.keySet().iterator();
				while (iter.hasNext())
				{
					// keys read "type,id,defaultResourceId" (PhotoKeyHolder.toString)
					String[] key = iter.next().split(",");
					if (key.length == 3 && key[1].equals(id))
						iter.remove();
				}
				return true;
		}
		return false;
	}

	private void processLoadedImages()
	{
		Iterator<ImageView> iterator = mPendingRequests.keySet().iterator();
		while (iterator.hasNext())
		{
			ImageView view = iterator.next();
			PhotoKeyHolder key = mPendingRequests.get(view);
			if (key != null && loadCachedPhoto(view, key))
				iterator.remove();
		}
		// Views whose photo is not LOADED yet lead to another pass of the loader thread.
		if (!mPendingRequests.isEmpty())
			requestLoading();
	}

	private void cacheBitmap(String key, byte[] bytes)
	{
		// Results that arrive while paused are dropped; the request is made again on resume.
		if (mPaused)
			return;
		// A new LOADED holder replaces the LOADING entry, and a null bitmap makes loadCachedPhoto
		// show the default picture.
		BitmapHolder holder = new BitmapHolder();
		holder.state = BitmapHolder.LOADED;
		if (bytes != null)
		{
			try
			{
				// decodeByteArray returns null for data it cannot decode, which is also shown as
				// the default picture.
				holder.bitmapRef = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
			catch (OutOfMemoryError e)
			{
				// the photo will appear to be missing
			}
		}
		mBitmapCache.put(key, holder);
	}

	/**
	 * The keys of all pending requests whose photo is NEEDED, marked LOADING.
	 */
	private ArrayList<PhotoKeyHolder> obtainPhotosToLoad()
	{
		ArrayList<PhotoKeyHolder> keys = new ArrayList<PhotoKeyHolder>();
		for (PhotoKeyHolder key : mPendingRequests.values())
		{
			BitmapHolder holder = mBitmapCache.get(key.toString());
			// Views with the same key share one holder, so the first marks it LOADING and the
			// NEEDED check skips the others.
			if (holder != null && holder.state == BitmapHolder.NEEDED && !keys.contains(key))
			{
				holder.state = BitmapHolder.LOADING;
				keys.add(key);
			}
		}
		return keys;
	}

	/**
	 * Thread that loads the photos in the background, one loader query per type.
	 */
	private class LoaderThread extends HandlerThread implements Handler.Callback
	{
		private Handler mLoaderThreadHandler;

		LoaderThread()
		{
			super(LOADER_THREAD_NAME);
		}

		void requestLoading()
		{
			// The handler is created on the first request. getLooper waits for the started
			// thread's looper, so start must come before this call, as handleMessage in the outer
			// class does.
			if (mLoaderThreadHandler == null)
				mLoaderThreadHandler = new Handler(getLooper(), this);
			mLoaderThreadHandler.sendEmptyMessage(0);
		}

		public boolean handleMessage(Message msg)
		{
			loadPhotos();
			// Posted even when nothing was loaded, so the main thread always goes over the pending
			// views again.
			mMainThreadHandler.sendEmptyMessage(mRequestLoaded);
			return true;
		}

		private void loadPhotos()
		{
			// requested ids by type; phone numbers are looked up as native contacts
			HashMap<String, HashMap<String, PhotoKeyHolder>> byType = new HashMap<String, HashMap<String, PhotoKeyHolder>>();
			for (PhotoKeyHolder key : obtainPhotosToLoad())
			{
				// Phone numbers are grouped under DEFAULT_TYPE + PHONE_NUMBER, apart from native
				// photo ids, but are queried with type DEFAULT_TYPE.
				String type = key.isPhoneNumber() ? DEFAULT_TYPE + PhotoKeyHolder.PHONE_NUMBER : key.type;
				HashMap<String, PhotoKeyHolder> ids = byType.get(type);
				if (ids == null)
				{
					ids = new HashMap<String, PhotoKeyHolder>();
					byType.put(type, ids);
				}
				// Keyed by the id string, so cursor rows can be matched back to their
				// PhotoKeyHolder.
				ids.put(key.getIdAsString(), key);
			}
			for (String type : byType.keySet())
			{
				HashMap<String, PhotoKeyHolder> ids = byType.get(type);
				boolean byNumber = type.equals(DEFAULT_TYPE + PhotoKeyHolder.PHONE_NUMBER);
				HashMap<String, List<String>> numberToIds = new HashMap<String, List<String>>();
				Cursor cursor = null;
				try
				{
					cursor = mPhotoLoader.loadPhoto(mContext, new ArrayList<String>(ids.keySet()),
							byNumber ? DEFAULT_TYPE : type, numberToIds);
					while (cursor != null && cursor.moveToNext())
					{
						String photoId = cursor.getString(0);
						byte[] photoBytes = cursor.getBlob(1);
						List<String> requested = new ArrayList<String>();
						if (byNumber)
						{
							// A photo id maps back to every requested number that led to it, so
							// one row can serve several numbers.
							List<String> numbers = numberToIds.get(photoId);
							if (numbers != null)
								requested.addAll(numbers);
						}
						else
						{
							requested.add(photoId);
						}
						for (String id : requested)
						{
							// Served keys are removed, so what is left after the cursor are the
							// ids that were not found, and a repeated row is cached only once.
							PhotoKeyHolder key = ids.remove(id);
							if (key != null)
								cacheBitmap(key.toString(), photoBytes);
						}
					}
				}
				catch (Exception e)
				{
					// After a failure, every key not served yet falls through to the no-photo
					// caching below.
					Log.e(TAG, "loadPhotos " + type, e);
				}
				finally
				{
					if (cursor != null)
						cursor.close();
				}
				// Remaining photos were not found: they get the default picture
				for (PhotoKeyHolder key : ids.values())
					cacheBitmap(key.toString(), null);
			}
		}
	}
}
