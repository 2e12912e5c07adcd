/*
 * Static helpers for content sharing: they build timestamped file paths under external storage,
 * copy, save and downscale images, look up or register MediaStore image URIs, record microphone
 * audio, and sort files by MIME type. Most file work turns a URI into a filesystem path with
 * getRealPathFromURI, writes to a fresh path from getPath, and turns the written file back into a
 * content URI with getUriByFile. Audio recording keeps one static MediaRecorder and its path, so
 * start and stop calls must alternate. Image dimensions and audio duration are stored in the
 * attached-message table under a record id.
 */
package com.oblezo.android.pico.contentsharing;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CSUtils {

	private static final String TAG = "CSUtils";

	/**
	 * Each shrink step divides both dimensions by this factor, truncating to int.
	 */
	public static final float IMAGE_RATIO = (float) 1.25;
	public static final int IMAGE_VIEW_SIZE = 400;
	/**
	 * Largest width or height, in pixels, that resizeImageUri aims for before its load retries.
	 */
	private static final int IMAGE_MAX_SIZE = 1024;
	private static final String PRE_FILE_NAME = "AC-";

	/**
	 * Copies the file behind srcUri into a new timestamped file in the folder for type. Returns
	 * its media URI, or null when srcUri has no path or on any I/O failure. If read or write
	 * throws, the streams are left open.
	 */
	public static Uri copyUri(Context context, Uri srcUri, ContentType type) {
		final String srcPath = CSUtils.getRealPathFromURI(context, srcUri);
		if (srcPath == null) {
			return null;
		}
		final File src = new File(srcPath);
		final String dstPath = CSUtils.getPath(context, type);
		final File dst = new File(dstPath);

		try {
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst);

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0){
				out.write(buf, 0, len);
			}
			in.close();
			out.close();

			return CSUtils.getUriByFile(context, dst);
		}
		// File not found
		catch(FileNotFoundException ex){
		}
		catch(IOException e){
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Writes the bitmap as a quality-100 JPEG to a new image path, then downscales that same file
	 * in place and returns its media URI, or null if opening or writing the file fails.
	 */
	public static Uri saveDrawing(Context context, Bitmap bitmap) {
		final String dstPath = CSUtils.getPath(context, ContentType.IMAGE);
		final File file = new File(dstPath);

		OutputStream fOut = null;
		try {
			fOut = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
			fOut.close();

			return resizeImageUri(context, CSUtils.getUriByFile(context, file), false);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Loads the image downscaled and writes it as a quality-80 JPEG, either to a new image path or
	 * over the source file when createNewFile is false; returns the written file's media URI, or
	 * null on failure.
	 */
	public static Uri resizeImageUri(Context context, Uri imageUri, boolean createNewFile) {
		String path;
		if (createNewFile) path = CSUtils.getPath(context, ContentType.IMAGE);
		else path = CSUtils.getRealPathFromURI(context, imageUri);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the bounds, so no pixels are decoded here.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(CSUtils.getRealPathFromURI(context, imageUri), options);
		int newHeight = options.outHeight;
		int newWidth  = options.outWidth;
		// Example: 3000x2000 goes 2400x1600, 1920x1280, 1536x1024, 1228x819, then stops at
		// 982x655, once both sides are at most 1024.
		while (newHeight > IMAGE_MAX_SIZE || newWidth > IMAGE_MAX_SIZE) {
			newHeight = (int) (newHeight / IMAGE_RATIO);
			newWidth = (int) (newWidth / IMAGE_RATIO);
		}
		// If the bounds come out as 0, 1024 is used as the target instead.
		if (newHeight == 0) newHeight = 1024;
		if (newWidth == 0) newWidth = 1024;

		int count = 10;

		// shrink the target size and retry until the image can be loaded
		Bitmap resizedBitmap = null;
		// Up to 10 attempts; each null result or thrown error divides both sides by 1.25 again
		// before retrying.
		while ((resizedBitmap == null) && (count > 0)) {
			try {
				resizedBitmap = Picasso.with(context).load(imageUri).resize(newWidth, newHeight).get();
				if (resizedBitmap == null) {
					newHeight = (int) (newHeight / IMAGE_RATIO);
					newWidth = (int) (newWidth / IMAGE_RATIO);
					count--;
				}
			} catch (Throwable t) {
				newHeight = (int) (newHeight / IMAGE_RATIO);
				newWidth = (int) (newWidth / IMAGE_RATIO);
				count--;
			}
		}

		try {
			File file = null;
			FileOutputStream outStream = null;

			try {
				file = new File(path);
				// A failure to create the file is only logged; the FileOutputStream below still
				// tries to open the path.
				file.createNewFile();
			} catch (Throwable t) {
				Log.e(TAG, "resizeImageUri: cant create file", t);
			}

			// Write bitmap to file using JPEG and 80% quality hint for JPEG.
			outStream = new FileOutputStream(path);
			try {
				resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
			} finally {
				outStream.close();
			}
			resizedBitmap.recycle();
			return CSUtils.getUriByFile(context, file);
		} catch (Exception e) {
			Log.e(TAG, "resizeImageUri", e);
		}
		return null;
	}

	/**
	 * Convenience overload that wraps the absolute path in a File.
	 */
	public static Uri getUriByFile(Context context, String absPath) {
		return getUriByFile(context, new File(absPath));
	}

	/**
	 * Returns the existing MediaStore image row whose DATA equals the absolute path. If there is
	 * no such row and the file exists, a new row is inserted. Returns null if neither applies. The
	 * cursor is closed before returning.
	 */
	public static Uri getUriByFile(Context context, File file) {
		Uri resultUri = null;
		String filePath = file.getAbsolutePath();
		ContentResolver cr = context.getContentResolver();
		// Matches rows whose stored DATA path equals this file's absolute path exactly.
		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID }, MediaStore.Images.ImageColumns.DATA + "=? ", new String[] { filePath }, null);
		if (cursor != null && cursor.moveToFirst()) {
			cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
			Uri uri_temp = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
			resultUri = uri_temp;
		}
		else if (file.exists()) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, filePath);
			resultUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		if (cursor != null) cursor.close();
		return resultUri;
	}

	/**
	 * Decodes the whole image, scales it to exactly 64x64 without keeping its aspect ratio, and
	 * returns the JPEG bytes; any failure gives null.
	 */
	public static byte[] getImageThumbnail(Uri imageUri) {
		byte[] ans = null;
		try {
			FileInputStream in = new FileInputStream(getRealPathFromURI(AndroidAdapter.getContext(), imageUri));
			Bitmap image= BitmapFactory.decodeStream(in);
			in.close();
			Bitmap thumbnailImage = Bitmap.createScaledBitmap(image, 64, 64, false);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			thumbnailImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			ans = stream.toByteArray();
		} catch(Exception e) {
		}

		return ans;
	}

	/**
	 * Builds the full path for a new file, for example <external
	 * storage>/<desktop_name>/images/AC-<millis>.jpg, creating the folders first.
	 */
	public static String getPath(Context context, ContentType type) {
		final String createdPath = createPath(context, type.getFolder());

		return createdPath + "/" + getFileName() + type.getSurfix();
	}

	/**
	 * Names come from the current millisecond, so two calls within the same millisecond get the
	 * same name.
	 */
	private static String getFileName() {
		return PRE_FILE_NAME + System.currentTimeMillis();
	}

	// creates path and returns it
	private static String createPath(Context context, String folder) {
		String dstPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		// get client name
		final String clientName = context.getString(R.string.desktop_name);

		dstPath += "/" + clientName + "/" + folder;
		// if path doesn't exist, create it
		File dirs = new File(dstPath);
		if (dirs.exists() == false) {
			dirs.mkdirs();
		}

		return dstPath;
	}

	/**
	 * Returns the network provider's last known fix, which can be null when none is cached.
	 */
	public static Location getLocation(Context context) {
		LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * True only when the URI is non-null, resolves to a path, and a file exists at that path.
	 */
	public static boolean isUriExists(Uri uri) {
		boolean bExists = false;
		if (uri != null) {
			final String path = getRealPathFromURI(AndroidAdapter.getContext(), uri);
			if (path != null) {
				bExists = new File(path).exists();
			}
		}
		return bExists;
	}

	/**
	 * Shared by start and stop; set by a start and cleared by a stop or a failed prepare.
	 */
	private static MediaRecorder mRecorder = null;
	private static String recordingFilePath = null;

	/**
	 * Returns the path of the current or last recording. On stop this is the path from the
	 * preceding start. A start that fails returns null.
	 */
	public static String onAudioRecord(Context context, boolean start) {
		Log.d(TAG, "onRecord() start: " + start);
		if (start) {
			recordingFilePath = getPath(context, ContentType.AUDIO_RECORDING);
			startAudioRecording(recordingFilePath);
		}
		else {
			stopAudioRecording();
		}
		return recordingFilePath;
	}

	/**
	 * Audio source, output format, output file, then encoder, must be set in this order before
	 * prepare(). If prepare fails, the error is logged and the recorder is released without starting.
	 */
	private static void startAudioRecording(String mFileName) {
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setOutputFile(mFileName);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		try {
			mRecorder.prepare();
		} catch (IOException e) {
			Log.e(TAG, "prepare() failed");
			mRecorder.release();
			mRecorder = null;
			recordingFilePath = null;
			return;
		}

		mRecorder.start();
	}

	private static void stopAudioRecording() {
		mRecorder.stop();
		mRecorder.release();
		mRecorder = null;
	}

	// gets the actual dimensions for images and duration for audio an set them in the extrainfo column
	public static void setExtraInfo(Context context, ContentType type, long recordId, Uri contentUri) {
		if (contentUri!=null) {
			if (type == ContentType.IMAGE) {
				// extract image width, height and set it to extrainfo column
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(getRealPathFromURI(context, contentUri), options);
				int imageWidth = options.outWidth;
				int imageHeight = options.outHeight;
				String dimensions = imageWidth + "@" + imageHeight;
				XMPPAttachedMessageTable.getInstance().setExtrainfo(recordId, dimensions);
			}
			else if (type == ContentType.AUDIO || type == ContentType.AUDIO_RECORDING) {
				// extract audio duration and set it
				MediaPlayer mp = MediaPlayer.create(context, contentUri);
				if (mp != null) {
					String duration = String.valueOf(mp.getDuration());
					XMPPAttachedMessageTable.getInstance().setExtrainfo(recordId, duration);
					// Released after reading the duration so the player's resources are freed.
					mp.release();
				}
			}
		}
	}

	public static String getRecordingTimerStr(int recorededTime) {
		return getRecordingTimerStr(recorededTime, null);
	}

	/**
	 * Formats seconds as mm:ss with zero padding; minutes are not capped at 59. Example: 125 gives
	 * "02:05", 754 gives "12:34", and with pre "Rec" it gives "Rec 02:05".
	 */
	public static String getRecordingTimerStr(int recorededTime, String pre) {
		String value;
		int minutes = recorededTime / 60;
		int seconds = recorededTime % 60;
		if (minutes < 10) {
			if (seconds < 10) {
				value = "0"+minutes +":"+ "0" + seconds;
			}
			else {
				value = "0"+minutes +":"+ seconds;
			}
		}
		else {
			if (seconds < 10) {
				value = minutes +":" + "0" + seconds;
			}
			else {
				value = minutes +":" + seconds;
			}
		}
		if (pre != null) value = pre + " " + value;
		return value;
	}

	public static void shareFile(Context context, Uri uri, ContentType type) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		shareIntent.setType(type.getShareType()+"/*");
		context.startActivity(shareIntent);
	}

	/**
	 * Asks the content resolver for the DATA column; if the query returns null, has no such column
	 * or no first row, the exception falls through to using the URI's own path.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			try {
				String[] proj = { MediaStore.Images.Media.DATA };
				cursor = context.getContentResolver().query(contentUri,
						proj, null, null, null);
				final int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				return cursor.getString(column_index);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Throwable t1) {
			// not resolvable through the content resolver, use the uri path itself
			File temp = null;
			try {
				// For a file URI this yields its path; a null URI throws here and gives null.
				temp = new File(contentUri.getPath());
			} catch (Throwable t2) {
				return null;
			}
			return temp.getPath();
		}
	}

	/**
	 * Returns the uppercased top-level MIME type of the text after the last dot, such as
	 * "clip.mp4" giving "VIDEO" or "notes.txt" giving "TEXT"; text with no dot gives "OTHER".
	 */
	public static String getMimeType(String url) {
		String type = null;
		if (url.lastIndexOf(".") != -1) {
			String extension = url.substring(url.lastIndexOf(".")+1);
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
			if (type == null) {
				type = getMimeTypeFallback(extension);
			}
		}
		if (type!=null) {
			// Uppercasing makes IMAGE, AUDIO and VIDEO match ContentType constant names; other
			// top-level types map to OTHER there.
			type = type.split("/")[0].toUpperCase();
		}
		else {
			type = "OTHER";
		}
		Log.d(TAG, "mimetype: "+type);
		return type;
	}

	private static String getMimeTypeFallback(String extension) {
		String type = "*/*";
		if (extension.equalsIgnoreCase("mp3")) {
			type = "audio/mpeg";
		}
		else if (extension.equalsIgnoreCase("aac")) {
			type = "audio/aac";
		}
		else if (extension.equalsIgnoreCase("wav")) {
			type = "audio/wav";
		}
		else if (extension.equalsIgnoreCase("ogg")) {
			type = "audio/ogg";
		}
		else if (extension.equalsIgnoreCase("mid")) {
			type = "audio/midi";
		}
		else if (extension.equalsIgnoreCase("midi")) {
			type = "audio/midi";
		}
		else if (extension.equalsIgnoreCase("wma")) {
			type = "audio/x-ms-wma";
		}
		else if (extension.equalsIgnoreCase("mp4")) {
			type = "video/mp4";
		}
		else if (extension.equalsIgnoreCase("avi")) {
			type = "video/x-msvideo";
		}
		else if (extension.equalsIgnoreCase("wmv")) {
			type = "video/x-ms-wmv";
		}
		else if (extension.equalsIgnoreCase("png")) {
			type = "image/png";
		}
		else if (extension.equalsIgnoreCase("jpg")) {
			type = "image/jpeg";
		}
		else if (extension.equalsIgnoreCase("jpe")) {
			type = "image/jpeg";
		}
		else if (extension.equalsIgnoreCase("jpeg")) {
			type = "image/jpeg";
		}
		else if (extension.equalsIgnoreCase("gif")) {
			type = "image/gif";
		}
		else if (extension.equalsIgnoreCase("xml")) {
			type = "text/xml";
		}
		else if (extension.equalsIgnoreCase("txt")) {
			type = "text/plain";
		}
		else if (extension.equalsIgnoreCase("cfg")) {
			type = "text/plain";
		}
		else if (extension.equalsIgnoreCase("csv")) {
			type = "text/plain";
		}
		else if (extension.equalsIgnoreCase("conf")) {
			type = "text/plain";
		}
		else if (extension.equalsIgnoreCase("rc")) {
			type = "text/plain";
		}
		else if (extension.equalsIgnoreCase("htm")) {
			type = "text/html";
		}
		else if (extension.equalsIgnoreCase("html")) {
			type = "text/html";
		}
		else if (extension.equalsIgnoreCase("pdf")) {
			type = "application/pdf";
		}
		else if (extension.equalsIgnoreCase("apk")) {
			type = "application/vnd.android.package-archive";
		}
		return type;
	}

}
