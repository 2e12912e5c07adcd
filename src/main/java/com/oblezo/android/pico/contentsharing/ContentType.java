/*
 * Enumerates the kinds of shared content and maps each kind to its UI title, file suffix, storage
 * folder and share MIME prefix, which CSUtils uses to build paths and share intents. Conversions
 * from strings go through the constant names, from a file name via CSUtils.getMimeType, or from a
 * MIME type via its prefix.
 */
package com.oblezo.android.pico.contentsharing;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;

public enum ContentType {
	IMAGE,
	AUDIO,
	AUDIO_RECORDING,
	VIDEO,
	VIDEO_RECORDING,
	LOCATION,
	OTHER;

	/**
	 * valueOf throws for null or any name that is not a constant, such as "TEXT" or "*", and every
	 * such case becomes OTHER.
	 */
	public static ContentType StringToContentType(String typeStr) {
		ContentType ans;
		try {
			ans = ContentType.valueOf(typeStr);
		} catch (Throwable t) {
			ans = OTHER;
		}
		return ans;
	}

	/**
	 * Accepts a whole file name or URL, not just an extension; "a.png" gives IMAGE and "a.pdf"
	 * gives OTHER.
	 */
	public static ContentType extToContentType(String ext) {
		final String xmppType = CSUtils.getMimeType(ext);
		return ContentType.StringToContentType(xmppType);
	}

	public String getBodyStr() {
		String ans = "";

		switch(this) {
		case IMAGE:
			ans = AndroidAdapter.getContext().getString(R.string.image_title);
			break;
		case AUDIO:
			ans = AndroidAdapter.getContext().getString(R.string.audio_title);
			break;
		case AUDIO_RECORDING:
			ans = AndroidAdapter.getContext().getString(R.string.audio_recording_title);
			break;
		case VIDEO:
			ans = AndroidAdapter.getContext().getString(R.string.video_title);
			break;
		case VIDEO_RECORDING:
			ans = AndroidAdapter.getContext().getString(R.string.audio_recording_title);
			break;
		case LOCATION:
			ans = AndroidAdapter.getContext().getString(R.string.location_title);
			break;
		default:
			break;
		}

		return ans;
	}

	/**
	 * Returns the dot-prefixed extension used by CSUtils.getPath; LOCATION and OTHER return just
	 * ".".
	 */
	public String getSurfix() {
		String ans = "";

		switch(this) {
		case IMAGE:
			ans = "jpg";
			break;
		case AUDIO:
			ans = "mp3";
			break;
		case AUDIO_RECORDING:
			ans = "aac";
			break;
		case VIDEO:
			ans = "mp4";
			break;
		case VIDEO_RECORDING:
			ans = "mp4";
			break;
		default:
			break;
		}

		return "."+ans;
	}

	/**
	 * Subfolder under the client folder in external storage where CSUtils.getPath places new
	 * files.
	 */
	public String getFolder() {
		String ans = "";

		switch(this) {
		case IMAGE:
			ans = "images";
			break;
		case AUDIO:
			ans = "audio";
			break;
		case AUDIO_RECORDING:
			ans = "audio recordings";
			break;
		case VIDEO:
			ans = "video";
			break;
		case VIDEO_RECORDING:
			ans = "video recordings";
			break;
		case LOCATION:
			ans = "location";
			break;
		case OTHER:
			ans = "more";
			break;
		default:
			break;
		}

		return ans;
	}

	public String getCSType() {
		String ans = "";

		switch(this) {
		case IMAGE:
			ans = null;
			break;
		case AUDIO:
			ans = null;
			break;
		case AUDIO_RECORDING:
			ans = null;
			break;
		case VIDEO:
			ans = null;
			break;
		case VIDEO_RECORDING:
			ans = null;
			break;
		case LOCATION:
			ans = null;
			break;
		case OTHER:
			ans = null;
			break;
		default:
			break;
		}

		return ans;
	}

	/**
	 * Top-level MIME type used for share intents and by getContentTypeByShareType; LOCATION and
	 * OTHER return an empty string.
	 */
	public String getShareType() {
		String ans = "";

		switch(this) {
		case IMAGE:
			ans = "image";
			break;
		case AUDIO:
			ans = "audio";
			break;
		case AUDIO_RECORDING:
			ans = "audio";
			break;
		case VIDEO:
			ans = "video";
			break;
		case VIDEO_RECORDING:
			ans = "video";
			break;
		default:
			break;
		}

		return ans;
	}

	/**
	 * Matches by prefix, so "image/png" gives IMAGE and "audio/mpeg" gives AUDIO; recording types
	 * are never returned and any other prefix gives null.
	 */
	public static ContentType getContentTypeByShareType(String type) {
		ContentType ans = null;

		if (type.startsWith(IMAGE.getShareType())) {
			ans = IMAGE;
		} else if (type.startsWith(AUDIO.getShareType())) {
			ans = AUDIO;
		} else if (type.startsWith(VIDEO.getShareType())) {
			ans = VIDEO;
		} 

		return ans;
	}
}
