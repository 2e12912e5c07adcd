/*
 * Mutable box that CSManager.getThumbnail fills with downloaded bytes on HTTP 200.
 */
package com.oblezo.android.pico.contentsharing;

public class CSThumbnailHolder {
	public byte[] thumbnail;
}
