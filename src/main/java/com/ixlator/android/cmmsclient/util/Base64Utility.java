package com.ixlator.android.cmmsclient.util;

import com.oblezo.mvutil.base64.Base64DecoderStream;
import com.oblezo.mvutil.base64.Base64EncoderStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base64 helpers built on the stream encoder and decoder classes.
 */
public abstract class Base64Utility {

	/**
	 * Decodes the provided base64 text to sequence of bytes.
	 *
	 * @param text base64 text.
	 * @return sequence of bytes.
	 * @throws IOException in case of error.
	 */
	public static byte[] decode(String text) throws IOException {

		// Uses the platform default charset, so non-ASCII input depends on the device locale.
		return decode(text.getBytes());
	}
	/**
	 * Decodes the provided base64 text to sequence of bytes.
	 *
	 * @param data base64 text.
	 * @return sequence of bytes.
	 * @throws IOException in case of error.
	 */
	public static byte[] decode(byte[] data) throws IOException {

		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		Base64DecoderStream decoder = new Base64DecoderStream(bais);

		ByteArrayOutputStream  baos = new ByteArrayOutputStream();
		while ( true ) {
			// Reads one byte at a time until the stream returns a negative value at end of input.
			int value = decoder.read();
			if (value < 0)
				break;
			baos.write(value);
		}
		return baos.toByteArray();
	}
	/**
	 * Encodes the provided sequence of byte to base64 text
	 * @param text sequence in bytes presented as string.
	 * @return base64 text.
	 * @throws IOException in case of error.
	 */
	public static String encode(String text) throws IOException {
		// Uses the platform default charset, as decode(String) does.
		return encode(text.getBytes());
	}
	/**
	 * Encodes the provided sequence of byte to base64 text
	 * @param data sequence in bytes.
	 * @return base64 text.
	 * @throws IOException in case of error.
	 */
	public static String encode(byte[] data) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// -1 is passed as the second argument; its meaning is set by Base64EncoderStream.
		Base64EncoderStream encoder = new Base64EncoderStream(baos, -1);
		encoder.write(data, 0, data.length);
		// Flushes so that all encoded output reaches baos before it is read.
		encoder.flush();
		baos.flush();
		return new String(baos.toByteArray());
	}

}
