/*
 * Supplies the banner image: a PNG fetched in the background from the URL in the banner_image_url
 * string resource, read back from the app's private file area under BANNER_FILE_NAME, with a
 * bundled drawable used when no file can be read. getBanner tries the stored file first. A failed
 * read starts downloadBanner, so the next call may find the file. Downloads run on their own
 * thread and report only to the log.
 */
package com.oblezo.android.pico.resource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.ui.GUIUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

public class BannerManager {

	public static final String BANNER_FILE_NAME = "banner_file.png";
	private static final String TAG = "BannerManager";

	public static boolean isBannerEnabled() {
		// banner is enabled if we know where the banner file is
		String pngUrl = AndroidAdapter.getContext().getString(R.string.banner_image_url);
		return (!(pngUrl == null || pngUrl.equals("")));
	}
	
	/**
	 * Returns at once. The fetch runs on a new thread so the caller, which may be the UI thread,
	 * is not blocked. The URL is read again inside the thread.
	 */
	public static void downloadBanner() {
		if (isBannerEnabled()) {
			// start a new thread to download the banner file
			Thread t = new Thread (new Runnable() {
				public void run() {
					String pngUrl = AndroidAdapter.getContext().getString(R.string.banner_image_url);
					// Passes the same file name that getBannerFromFile later reads. A null result
					// is only logged, and nothing is retried here.
					Drawable d1 = GUIUtils.getDrawableFromUrl(AndroidAdapter.getContext(), pngUrl, BANNER_FILE_NAME);
					if (d1 != null) {
						Log.d(TAG, "banner file downloaded successfully");	
					} else {
						Log.d(TAG, "problem downloading the banner");	
					}
				}

			});
			t.start();

		}
	}

	public static Drawable getBanner() {
		Drawable d1 = getBannerFromFile();
		if (d1 == null) {
			// fall back to the bundled banner
			d1 = AndroidAdapter.getContext().getResources().getDrawable(R.drawable.banner_logo);
		}
		return d1;
	}

	/**
	 * Returns null when opening or decoding the stream throws, for example before any download has
	 * finished. Each such failure starts another download, so repeated calls with no file each
	 * spawn a thread.
	 */
	private static Drawable getBannerFromFile() {
		Bitmap b = null;
		BitmapDrawable d = null;
		try {
			String filePath = AndroidAdapter.getContext().getFileStreamPath(BANNER_FILE_NAME).getPath();
			InputStream is = new BufferedInputStream(new FileInputStream(filePath));
			b = BitmapFactory.decodeStream(is);
			is.close();
			d = new BitmapDrawable(AndroidAdapter.getContext().getResources(), b);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "error reading banner file"+e);
			downloadBanner();
		}
		return d;
	}
	

	/**
	 * Deleting the stored file makes later getBanner calls fall back to the bundled banner until a
	 * new download succeeds.
	 */
	@SuppressWarnings("unused")
	private static void deleteBannerFile() {
		AndroidAdapter.getContext().deleteFile(BANNER_FILE_NAME);
	}

}
