/*
 * Loads contact photos into ImageViews as badges: a photo is read as the contact's full-size
 * display photo, or else through the photo loader's cursor, then decoded, drawn into a shared
 * fixed-size work canvas under an overlay, and cached by photo ID. When there is no photo or any
 * step throws, a default badge picked from the contact ID is shown instead. The constructor builds
 * the paint, blend modes and default badges and stores itself as the static instance used by the
 * static methods. All drawing reuses one work bitmap and canvas, so each finished badge is copied
 * out before the next drawing overwrites it.
 */
package com.oblezo.android.infra.photoloader;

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
import android.provider.ContactsContract;
import android.widget.ImageView;

import com.oblezo.android.infra.AndroidAdapter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class provides single interface for loading contact pic
 */
public class ContactPhotoInstantLoader {

    private final Context                                     mContext;
    private PhotoLoaderICS                                    mPhotoLoader;

    private Rect                                              mWorkRect;
    private Paint                                             mPaint          = null;
    private Bitmap                                            mWorkBitmap     = null;
    private Canvas                                            mWorkCanvas     = null;
    private Bitmap                                            mOverlay        = null;
    private Matrix                                            mWorkMatrix     = null;
    private BitmapFactory.Options                             mPhoneBitmapOptions;
    private PorterDuffXfermode                                mPdSrc          = null;
    private PorterDuffXfermode                                mPdAtop         = null;
    private Bitmap[]                                          mDefaultBadgeImages   = null;
    private Bitmap[]                                          mDefaultSourceImages   = null;

    /**
     * Set by the constructor, so the most recently constructed loader is the one static methods
     * use.
     */
    private static ContactPhotoInstantLoader                  mInstance       = null;

    private int                                               mContactWidth;
    private int                                               mContactHeight;

    private BitmapFactory.Options                             mTabletBitmapOptions  = null;

    /**
     * Keyed by photo ID; only badges built from real photo bytes are stored, never fallback
     * badges.
     */
    private final ConcurrentHashMap<Long, Bitmap>             mBadgeCache    = new ConcurrentHashMap<Long, Bitmap>();

    /**
     * ctor
     * 
     * @param context                   The application context.
     * @param photoLoader               Implementation of OS contact photo loader.
     * @param widthResource             Dimension resource with the width of the cached badges.
     * @param heightResource            Dimension resource with the height of the cached badges.
     * @param maskRes                   Mask drawable resource (not used).
     * @param overlayRes                Drawable resource drawn over each badge.
     * @param badges                    Drawable resources of the default badges.
     */
    public ContactPhotoInstantLoader(Context context, PhotoLoaderICS photoLoader, int widthResource, int heightResource, int maskRes, int overlayRes, int[] badges) {
        mContext = context;
        mPhotoLoader = photoLoader;
        mInstance = this;

        mPhoneBitmapOptions = new BitmapFactory.Options();
        mPhoneBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565 ;
        mPhoneBitmapOptions.inScaled = false;

        mTabletBitmapOptions = new BitmapFactory.Options();
        mTabletBitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888 ;
        mTabletBitmapOptions.inScaled = false;

        // getDimension returns pixels as a float, and the cast truncates, so 48.7 becomes 48.
        mContactWidth = (int) mContext.getResources().getDimension(widthResource);
        mContactHeight = (int) mContext.getResources().getDimension(heightResource);

        // Every badge is scaled into this rectangle, whatever the source size.
        mWorkRect = new Rect(0, 0, mContactWidth, mContactHeight);
        mOverlay = BitmapFactory.decodeResource(mContext.getResources(), overlayRes);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        mPaint.setColor(0xff424242);
        mWorkMatrix = new Matrix();
        mPdSrc = new PorterDuffXfermode(PorterDuff.Mode.SRC);
        // SRC replaces destination pixels outright, while SRC_ATOP paints the overlay only where
        // the destination already has alpha and keeps the destination's alpha.
        mPdAtop = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);

        mDefaultBadgeImages = new Bitmap[badges.length];
        mDefaultSourceImages = new Bitmap[badges.length];

        // For each index, the raw resource bitmap and its badged copy are kept side by side at the
        // same position.
        for (int i = 0; i < badges.length; i++) {
        	mDefaultSourceImages[i] = BitmapFactory.decodeResource(mContext.getResources(), badges[i]);
            mDefaultBadgeImages[i] = createBadge(mDefaultSourceImages[i]);
        }
    }

    /**
     * Returns a reference already instantiated mInstance.
     * 
     */
    public static synchronized ContactPhotoInstantLoader getInstance() {
        // Returns null until a loader has been constructed.
        return mInstance;
    }
    
    public Bitmap getDefaultSourceImage(int index){
    	// A negative or out-of-range index returns null instead of throwing.
    	if (mDefaultSourceImages != null && (index >= 0 && index < mDefaultSourceImages.length)){
    		return mDefaultSourceImages[index];
    	}
    	
    	return null;
    }

    public Bitmap getDefaultBadgeImage(int index){
    	if (mDefaultBadgeImages != null && (index >= 0 && index < mDefaultBadgeImages.length)){
    		return mDefaultBadgeImages[index];
    	}
    	
    	return null;
    }
    
    public static synchronized void updateContactPicture(final long photoID){
    	// The next loadPhoto for this photo ID misses the cache and rebuilds the badge; a loader
    	// must already be constructed.
    	mInstance.mBadgeCache.remove(photoID);
    }

    public void loadPhoto(ImageView view, long id, long photoId) {
    	// A photo ID of zero or less means there is no photo, so a default badge is chosen from
    	// the contact ID; for id -7 with 3 badges, -7 % 3 is -1 and its absolute value is index 1.
    	if(photoId <= 0) {
            view.setImageBitmap(mDefaultBadgeImages[(int) Math.abs(id % mDefaultBadgeImages.length)]);
        } else {
            Bitmap result;
            // A cache hit skips all I/O and decoding.
            if ((result = mBadgeCache.get(photoId)) != null){
            	view.setImageBitmap(result);
            }else{
	            byte[] largePic = null;
	            try {
	            	// A negative contact ID skips the display photo lookup and goes straight to
	            	// the photo loader.
	            	if (id >= 0){
	            		largePic = getLargePhoto(id);
	            	}
	                if (largePic == null){
		                ArrayList<String> suorcs = new ArrayList<String>();
		                suorcs.add(photoId + "");
		                // The photo ID is passed as a string, and column 1 of the first row is
		                // read as the photo blob.
		                Cursor crs = mPhotoLoader.loadPhoto(mContext, suorcs); 
		                if (crs != null) {
			                try {
				                crs.moveToNext();
				                largePic = crs.getBlob(1);
			                } finally {
				                crs.close();
			                }
		                }
	                }

	                // The fallback badge is not cached, so a later call tries to load the real
	                // photo again.
	                if (largePic == null) {
	                    result = mDefaultBadgeImages[(int) Math.abs(id % mDefaultBadgeImages.length)];
	                    result = createBadge(result);
	                } else {
                        // Decoding at native size in ARGB_8888 leaves scaling to createBadge.
                        result = BitmapFactory.decodeByteArray(largePic, 0, largePic.length, mTabletBitmapOptions);
                        result = createBadge(result);
                        mBadgeCache.put(photoId, result);
	                }
	            }catch (Throwable e) {
                    result = mDefaultBadgeImages[(int) Math.abs(id % mDefaultBadgeImages.length)];
                    result = createBadge(result);
	            }

                view.setImageBitmap(result);
            }
        }
    }

    public static byte[] getLargePhoto(long contactID) {
        // The URI is built as the contact's content URI, then its ID, then the display photo path
        // segment.
        Uri contactPhotoLargeUri = ContactsContract.Contacts.CONTENT_URI;
        contactPhotoLargeUri = ContentUris.withAppendedId(contactPhotoLargeUri, contactID);
        contactPhotoLargeUri = Uri.withAppendedPath(contactPhotoLargeUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);

        byte[] largePic = null;
        FileInputStream in = null;
        try{
            AssetFileDescriptor fd = AndroidAdapter.getContext().getContentResolver().openAssetFileDescriptor(contactPhotoLargeUri, "r");
            in = fd.createInputStream();
            // The stream is read until its end, so the result holds the whole photo.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int count;
            // read returns -1 only at end of stream, and each pass copies just the count bytes it
            // read.
            while ((count = in.read(buf, 0, buf.length)) != -1)
                out.write(buf, 0, count);
            largePic = out.toByteArray();
        }
        catch(IOException e){
            // A contact with no display photo makes openAssetFileDescriptor throw
            // FileNotFoundException, which is an IOException, so null is returned.
            largePic = null;
        }
        finally{
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do, the photo bytes are already read
                }
            }
        }

        return largePic;
    }

    private Bitmap createBadge(Bitmap source) {
        if (mWorkBitmap == null) {
            // The work bitmap is created lazily on the first call and sized to that first source.
            mWorkBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            mWorkCanvas = new Canvas(mWorkBitmap);
        }

        mPaint.setXfermode(mPdSrc);

        Rect sourceRect = new Rect(0, 0, source.getWidth(), source.getHeight());
        // The source is scaled from its own bounds into mWorkRect, replacing whatever the previous
        // badge left there.
        mWorkCanvas.drawBitmap(source, sourceRect, mWorkRect, mPaint);

        mPaint.setXfermode(mPdAtop);
        mWorkCanvas.drawBitmap(mOverlay, mWorkMatrix, mPaint);

        // A copy is returned because the work bitmap is overwritten by the next call, and without
        // the copy every badge would share one bitmap.
        return mWorkBitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    private Bitmap createSizedImage(Bitmap source) {
        if (mWorkBitmap == null) {
            mWorkBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            mWorkCanvas = new Canvas(mWorkBitmap);
        }

        // The canvas is filled with opaque black first, so transparent parts of the source come
        // out black.
        mWorkCanvas.drawARGB(255, 0, 0, 0);

        Rect sourceRect = new Rect(0, 0, source.getWidth(), source.getHeight());
        mWorkCanvas.drawBitmap(source, sourceRect, mWorkRect, mPaint);

        return mWorkBitmap.copy(Bitmap.Config.ARGB_8888, false);
    }
}
