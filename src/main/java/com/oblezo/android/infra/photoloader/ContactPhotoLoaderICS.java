package com.oblezo.android.infra.photoloader;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.ContactsContract;
import android.widget.ImageView;

import com.oblezo.android.infra.AndroidAdapter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads contact thumbnails off the main thread and caches them by photo ID. All bitmap composition
 * goes through one shared work bitmap and canvas, so decoding and badging must not run on two
 * threads at once.
 */
public class ContactPhotoLoaderICS implements Handler.Callback 
{
	private static final String LOADER_THREAD_NAME = "PhotoLoaderICSThread";
	private final Context mContext;
	private PhotoLoaderICS mPhotoLoader;
	private static ContactPhotoLoaderICS	mInstance = null;
    private BitmapFactory.Options mPhoneBitmapOptions;	
    private Paint				mPaint = null;
    private Bitmap				mWorkBitmap = null;
    private Canvas				mWorkCanvas = null;
    private int					mContactWidth;
    private int					mContactHeight;
    private Rect				mWorkRect;
    private Bitmap				mOverlay = null;
    private Matrix				mWorkMatrix = null;
    private PorterDuffXfermode	mPdSrc = null;
    private PorterDuffXfermode	mPdAtop = null;
    private Bitmap[]			mDefaultBadgeImages = null;
    private Bitmap[]			mDefaultSourceImages = null;	
    private BitmapFactory.Options	mTabletBitmapOptions = null;
    
    private ContentResolver mContentResolver = null;
    // Contact photo cache keyed by photo ID
    private final ConcurrentHashMap<Long, BitmapHolder> mBitmapCache = new ConcurrentHashMap<Long, BitmapHolder>();

    /**
     * Latest photo ID wanted by each view; a later loadPhoto for the same view replaces the
     * earlier request.
     */
    private final ConcurrentHashMap<ImageView, Long> mPendingRequests =	new ConcurrentHashMap<ImageView, Long>();
    /**
     * Maps photo ID to the contact that owns it, so the loader thread can try that contact's
     * full-size photo first.
     */
    private final ConcurrentHashMap<Long, Long> mContactIds =	new ConcurrentHashMap<Long, Long>();
    /**
     * Created on the thread that constructs this object, and every message is handled there; that
     * thread must have a looper.
     */
    private final Handler		mMainThreadHandler = new Handler(this);
	private boolean				mPaused;
    private boolean				mLoadingRequested;
    private LoaderThreadICS		mLoaderThread;
    private static final int	mRequestLoading = 1;
    private static final int	mRequestLoaded = 2;
    private static final int	mRequestReloaded = 3;
   
    /**
     * A holder for a contact photo to display.
     */
    public static class BitmapHolder 
    {
		public static final int NEEDED = 0;
		public static final int LOADING = 1;
		public static final int LOADED = 2;
	
		// The current status of this holder object
		public int state;
	
		// The loaded bitmap, or null when no photo could be decoded
		public Bitmap bitmapRef = null;
	}    
    
    /**
     * Constructor for ContactPhotoLoaderICS
     */
    public ContactPhotoLoaderICS(final Context context, PhotoLoaderICS photoLoader, int width, int height, int maskId, 
    		int overlayId,	int[] defaultBadgeResourceIds) 
	{
	   	mContext = context;
    	mPhotoLoader = photoLoader;
	   	// The most recently built loader becomes the one getInstance and updateContactPicture use,
	   	// replacing any earlier one.
	   	mInstance = this;
    	
	    mPhoneBitmapOptions = new BitmapFactory.Options();
	    // RGB_565 uses half the memory of ARGB_8888 and has no alpha channel.
	    mPhoneBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
	    mPhoneBitmapOptions.inScaled = false;
	    mContentResolver = context.getContentResolver();
	    
	    mTabletBitmapOptions = new BitmapFactory.Options();
	    mTabletBitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
	    mTabletBitmapOptions.inScaled = false;

	    // width and height are dimension resource IDs, not pixel counts; getDimension turns them
	    // into pixels for the current screen density.
	    mContactWidth = (int)mContext.getResources().getDimension(width);
	    mContactHeight = (int)mContext.getResources().getDimension(height);
		
		mWorkRect = new Rect(0, 0, mContactWidth, mContactHeight);
		
		mOverlay = BitmapFactory.decodeResource(mContext.getResources(), overlayId);
	    
		mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
	    mPaint.setColor(0xff424242);

	    mWorkMatrix = new Matrix();
	    
	    mPdSrc = new PorterDuffXfermode(PorterDuff.Mode.SRC);
	    mPdAtop = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
    	mDefaultBadgeImages = new Bitmap[defaultBadgeResourceIds.length];
    	mDefaultSourceImages = new Bitmap[defaultBadgeResourceIds.length];
    	
    	
    	// Each default image gets its badge now, so every thumbnail shown later only needs an
    	// array lookup. An empty ID array makes the modulo in loadPhoto divide by zero.
    	for (int index = 0; index < defaultBadgeResourceIds.length; index++)
    	 {
    		 mDefaultSourceImages[index] = BitmapFactory.decodeResource(mContext.getResources(), defaultBadgeResourceIds[index]);
    		 mDefaultBadgeImages[index] = createBadge(mDefaultSourceImages[index]);
    	 }
	}

    /**
     * The unique public instance of ContactPhotoLoaderICS.    
     */    
    static synchronized public ContactPhotoLoaderICS getInstance() 
    {
        return mInstance;        
    }
    
    public Bitmap getDefaultSourceImage (int type)
    {
    	return ((mDefaultSourceImages!=null)&&(type>=0)&&(type<mDefaultSourceImages.length))?mDefaultSourceImages[type]:null;
    }
    
    public Bitmap getDefaultBadgeImage (int type)
    {
    	return ((mDefaultBadgeImages!=null)&&(type>=0)&&(type<mDefaultBadgeImages.length))?mDefaultBadgeImages[type]:null;
    }
    
    /**
     * May be called from any thread. It only posts a message, so the cache eviction always runs on
     * the handler's thread.
     */
    static synchronized public void updateContactPicture(long updateId)
    {
    	if (mInstance!=null)
    	{
    		Bundle bundle = new Bundle();
    		bundle.putLong(ContactPhotoLoaderICS.PHOTO_ID, updateId);
    		Message msg = new Message();
    		msg.what = mRequestReloaded;
    		msg.setData(bundle);
    		mInstance.mMainThreadHandler.sendMessage(msg);
    	}
    }
    
	private static final String PHOTO_ID = "photoID";   
    
	/**
     * Load thumbnail image into the supplied image view.
     * @param view -- supplied image view
     * @param contactID -- ID of the contact owning the photo
     * @param photoId -- ID of the photo to load
     */
    public void loadPhoto(ImageView view, long contactID, long photoId) 
    {
      	// No photo - show the default thumbnail
    	if (photoId<=0)
    	{
    		// Contacts without a photo get a default badge picked by contact ID, so a given
    		// contact always gets the same one. For example, with 4 defaults, contact 10 gets
    		// index 2. A negative contact ID gives a negative remainder, whose absolute value is used.
    		long defaultImage = contactID;
    		defaultImage = defaultImage % mDefaultBadgeImages.length;
            view.setImageBitmap(mDefaultBadgeImages[(int)Math.abs(defaultImage)]);
            mPendingRequests.remove(view);
            return;
    	}
    	
        // A view showing a cached photo must drop any older pending request; otherwise a late load
        // could overwrite it with another contact's photo.
        boolean isLoaded = loadCachedPhoto(view, photoId);
        if (isLoaded) 
        {
            mPendingRequests.remove(view);
            mContactIds.remove(photoId);            
            return;
        }
        
        mPendingRequests.put(view, photoId);
        mContactIds.put(photoId, contactID);

        // While paused, the request stays queued in mPendingRequests and resume() starts it.
        if (!mPaused)
            requestLoading();
    }

    /**
     * Puts either the cached bitmap or a default badge into the view, and returns true only when
     * the final image is shown. A missing holder is created in state NEEDED, and
     * obtainPhotoIdsToLoad only picks up holders that exist.
     */
    private boolean loadCachedPhoto(ImageView view, long photoId) 
    {
        // The cache is keyed by the absolute photo ID
    	if (photoId<0)
    		photoId = -photoId;
        
        BitmapHolder holder = mBitmapCache.get(photoId);

        // The bitmap has not been loaded - should show the default image
        if (holder == null) 
        {
            holder = new BitmapHolder();
            mBitmapCache.put(photoId, holder);
        }
        else if (holder.state == BitmapHolder.LOADED) 
        {
            // A loaded holder with no bitmap means decoding failed or no photo exists; the default
            // badge then becomes the final image, and the photo is not fetched again.
            if (holder.bitmapRef == null) 
            {
        		long index = photoId;
                view.setImageBitmap(mDefaultBadgeImages[(int)Math.abs(index % mDefaultBadgeImages.length)]);
                return true;
            }
        
            if (holder.bitmapRef != null) 
            {
                view.setImageBitmap(holder.bitmapRef);
                return true;
            } 
            else 
            {
                holder.bitmapRef = null;
            }
        }

        // The image is not available yet - show the default thumbnail
    	long index = photoId;
        view.setImageBitmap(mDefaultBadgeImages[(int)Math.abs(index % mDefaultBadgeImages.length)]);
        // This also resets a holder that was LOADING back to NEEDED, so the same ID can be queued
        // for loading again.
        holder.state = BitmapHolder.NEEDED;
	    return false;
    }
    
    private Bitmap loadBitmap(byte[] bitmapByteArray) 
    {
        // Decoded at full resolution; createBadge then scales it to the contact size.
        Bitmap bm = BitmapFactory.decodeByteArray(bitmapByteArray, 0, bitmapByteArray.length, mTabletBitmapOptions);
        if (bm == null)
            return null;
        bm = createBadge (bm);
        return bm;     
    }

    /**
     * Draws src scaled into mWorkRect, then draws the overlay with SRC_ATOP so it only shows where
     * the photo is opaque. The result is copied because the work bitmap is reused by the next
     * call.
     */
    private Bitmap createBadge (Bitmap src)
    {
    	if (mWorkBitmap==null)
    	{
    	    // The work bitmap takes the size of the first source image, while drawing always
    	    // targets mWorkRect of the contact size. Later sources of other sizes are still scaled
    	    // into that same rectangle.
    	    mWorkBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
    		mWorkCanvas = new Canvas(mWorkBitmap);
    	}
    	
    	mPaint.setXfermode(mPdSrc);
    	Rect rectSrc = new Rect (0,0,src.getWidth(),src.getHeight());
     	
    	mWorkCanvas.drawBitmap(src, rectSrc, mWorkRect, mPaint);
     	
    	mPaint.setXfermode(mPdAtop);

     	mWorkCanvas.drawBitmap(mOverlay, mWorkMatrix, mPaint);
    	
    	return mWorkBitmap.copy(Bitmap.Config.ARGB_8888, false);
    }
    
    private Bitmap createSizedImage (Bitmap src)
    {
    	if (mWorkBitmap==null)
    	{
    	    mWorkBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
    		mWorkCanvas = new Canvas(mWorkBitmap);
    	}
    	
    	// Fills the canvas with opaque black first, so transparent parts of src come out black
    	// instead of keeping earlier contents.
    	mWorkCanvas.drawARGB(0xff, 0, 0, 0);
    	Rect rectSrc = new Rect (0,0,src.getWidth(),src.getHeight());
    	
    	mWorkCanvas.drawBitmap(src, rectSrc, mWorkRect, mPaint);
    	
    	return mWorkBitmap.copy(Bitmap.Config.ARGB_8888, false);
    }
    
    /**
     * Stops loading images, kills the image loader thread and clears all caches.
     */
    public void stop() 
    {
        pause();

        if (mLoaderThread != null)
        {
            // Interrupting a HandlerThread does not stop its looper; dropping the reference makes
            // the next load start a fresh thread.
            mLoaderThread.interrupt();
            mLoaderThread = null;
        }

        mPendingRequests.clear();
        mContactIds.clear();
        mBitmapCache.clear();
        // getInstance() returns null from here on, and updateContactPicture does nothing.
        mInstance = null;
    }
    
    /**
     * Clears the pending requests and the image cache used internally to improve performance.
     */
    public void clear() 
    {
        mPendingRequests.clear();
        mContactIds.clear();
        mBitmapCache.clear();
    }

    /**
     * Temporarily stops loading, downloading and decoding of any
     * images. Can be called when the UI enters idle state.
     */
    public void pause() 
    {
        mPaused = true;
    }

    /**
     * Resumes loading, downloading and decoding of any images. Can
     * be called when the UI enters interactive state.
     */
    public void resume() 
    {
        mPaused = false;
        if (!mPendingRequests.isEmpty())
            requestLoading();
    }

    /**
     * Sends a message to this thread itself to start loading images, unless
     * such a request is already queued.
     */
    private void requestLoading() 
    {
        // Merges repeated calls into one queued message until handleMessage takes it.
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
            {
                // Reset first, so a requestLoading made during this pass can queue another
                // message.
                mLoadingRequested = false;
                if (!mPaused && mLoaderThread == null) 
                {
                    mLoaderThread = new LoaderThreadICS(mContext);
                    mLoaderThread.start();
                }

                if (mLoaderThread != null)
                    mLoaderThread.requestLoading();
                return true;
            }

            case mRequestLoaded: 
            {
                if (!mPaused)
                    processLoadedImages();
                return true;
            }
            
            case mRequestReloaded:
            {
            	// The key is named PHOTO_ID but holds the ID given to updateContactPicture, and it
            	// is compared against the photo-ID cache keys.
            	Bundle bundle = msg.getData(); 
            	long contactID = bundle.getLong(PHOTO_ID);
            	
            	Iterator<Long> iter = mBitmapCache.keySet().iterator();
            	while (iter.hasNext())
            	{
            		Long idKey = iter.next();
            		// Both sides are unboxed to long, so the values are compared, not the object
            		// references.
            		if (idKey==contactID)
            		{
            			// Removing the entry makes the next loadPhoto for this ID find no holder
            			// and load it again.
            			iter.remove();
            			mBitmapCache.remove(idKey);
            		}
            	}
            	return true;
            }
        }
        return false;
    }

    /**
     * Runs after every loader pass and stays rescheduled until every pending view has its final
     * image.
     */
    private void processLoadedImages() 
    {
        Iterator<ImageView> iterator = mPendingRequests.keySet().iterator();
        while (iterator.hasNext()) 
        {
            ImageView view = iterator.next();
            long index = mPendingRequests.get(view);
            boolean isLoaded = loadCachedPhoto(view, index);
            if (isLoaded) 
            {
                iterator.remove();
            }
        }

        if (!mPendingRequests.isEmpty()) 
        {
            requestLoading();
        }
    }

    /**
     * Saves the photo of the specified contact in the memory cache.
     */
    private void cacheBitmap(long id, byte[] bytes) 
    {
        // Results that arrive while paused are dropped. Their holders stay LOADING until
        // loadCachedPhoto sets them back to NEEDED.
        if (mPaused)
            return;

        BitmapHolder holder = new BitmapHolder();
        holder.state = BitmapHolder.LOADED;
        
        // A null byte array, or an out-of-memory error while decoding, still caches a LOADED
        // holder with no bitmap, and the view gets the default badge.
        if (bytes != null)
        {
            try 
            {
                holder.bitmapRef = loadBitmap(bytes);
            } 
            catch (OutOfMemoryError e) 
            {
                // Do nothing - the photo will appear to be missing
            }
        }

        mBitmapCache.put(id, holder);        
    }

    /**
     * Populates an array of photo IDs that need to be loaded.
     */
    private void obtainPhotoIdsToLoad(ArrayList<Long> photoIds, ArrayList<String> photoIdsAsStrings) 
    {
        photoIds.clear();
        photoIdsAsStrings.clear();
        
        Iterator<Long> iter = mPendingRequests.values().iterator();
        while (iter.hasNext())
        {
            Long id = iter.next();
            BitmapHolder holder = mBitmapCache.get(id);
            if (holder != null && holder.state == BitmapHolder.NEEDED)
            {
                holder.state = BitmapHolder.LOADING;
                photoIds.add(id);
                photoIdsAsStrings.add(id.toString());
            }
        }        
    }

    /**
     * Thread that runs in the background and loads photos
     */
    private class LoaderThreadICS extends HandlerThread implements Handler.Callback 
    {
    	private Handler mLoaderThreadHandler;
    	private final ArrayList<Long> mPhotoIds = new ArrayList<Long>();
    	private final ArrayList<String> mPhotoIdsAsStrings = new ArrayList<String>();
    	private final Context context;
    	
    	/**
    	 * Constructor for the LoaderThreadICS
    	 * @param context
    	 */
        public LoaderThreadICS(Context context) 
        {
            super(LOADER_THREAD_NAME);
            this.context = context;
        }

        /**
         * Sends a message to this thread to load requested photos.
         */
    	public void requestLoading() 
    	{
            if (mLoaderThreadHandler == null)
            	mLoaderThreadHandler = new Handler(getLooper(), this);
            
    		mLoaderThreadHandler.sendEmptyMessage(0);
    	}

        /**
         * Receives the above message, loads photos and then sends a message
         * to the main thread to process them.
         */
        public boolean handleMessage(Message msg)
        {
    		loadPhotosFromDatabase();
    		mMainThreadHandler.sendEmptyMessage(mRequestLoaded);
    		return true;
    	}

        /**
         * Queries the database and loads requested photos.
         */
    	private void loadPhotosFromDatabase() 
    	{
    		obtainPhotoIdsToLoad(mPhotoIds, mPhotoIdsAsStrings);

    		Cursor cursor = null;
    		try 
    		{
    			cursor = mPhotoLoader.loadPhoto(context, mPhotoIdsAsStrings);
    			
    			if (cursor != null) 
    			{
    				while (cursor.moveToNext()) 
    				{
    					// Column 0 is the photo ID and column 1 the thumbnail blob, following the
    					// order of the columns requested from the provider.
    					Long id = cursor.getLong(0);
    					
    					// Null if the ID has no entry in mContactIds, for example after clear()
    					// runs during a load.
    					Long contactID = mContactIds.get(id);
    					byte[] photoBytes = null;
    					// The full-size display photo is preferred; the cursor's thumbnail blob is
    					// used only when it can't be read.
    					if (contactID != null && contactID>=0)
    						photoBytes = getLargePhoto(contactID);
    					
    					if (photoBytes==null)
    						photoBytes = cursor.getBlob(1);

    					cacheBitmap(id, photoBytes);
    					mPhotoIds.remove(id);
    				}
    			}
    		} 
    		finally 
    		{
    			if (cursor != null) 
    				cursor.close();
    		}

    		// Remaining photos were not found in the contacts database
    		for (int i = 0, size = mPhotoIds.size(); i < size; i++) 
    		{
    			Long id = mPhotoIds.get(i);
    			cacheBitmap(id, null);
    		}
    	}
    }
        
    /** Reads the full-size display photo of a contact, or returns null if it can't be read */
    public static byte[] getLargePhoto(long contactId) 
    {
    	Uri someUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri res = Uri.withAppendedPath(someUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
        byte[] retVal = null;
        
    	AssetFileDescriptor fd = null;
    	try
    	{
    		fd = AndroidAdapter.getContext().getContentResolver().openAssetFileDescriptor(res, "r");
    		FileInputStream fin = fd.createInputStream();
    		// The stream is read until its end, so the returned array holds the whole photo.
    		ByteArrayOutputStream out = new ByteArrayOutputStream();
    		byte buf[] = new byte [8192];
    		int count;
    		while ((count = fin.read(buf, 0, buf.length)) != -1)
    			out.write(buf, 0, count);
    		retVal = out.toByteArray();
    	}
    	catch (IOException e) 
    	{
    		retVal = null;
    	}
    	finally
    	{
    		if (fd != null)
    		{
    			try { fd.close(); } catch (IOException e) { }
    		}
    	}

    	return retVal;
    }
}
