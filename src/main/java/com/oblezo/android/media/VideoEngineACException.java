package com.oblezo.android.media;

/**
 * Checked exception that carries only an ErrorCode; no message or cause is passed to Exception.
 */
public class VideoEngineACException extends Exception {

	public enum ErrorCode {NOT_INITIALIZED, NO_CHANNELS_PROVIDED,
		UNKNOWN_ERROR, CHANNEL_NOT_FOUND, NO_CHANNEL_AVAILABLE,
		NO_CAMERA_FOUND, NO_CODECS_SET}
	
	private final ErrorCode errorCode;
	
	/**
	 * Video Engine exception
	 * @param errorCode
	 */
	public VideoEngineACException(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Get the error code of this exception
	 * @return errorCode
	 */
	public ErrorCode getErrorCode() {
		return errorCode;
	}
	
	/**
	 * The description is just the enum constant name with a prefix.
	 */
	public String getErrorDescription() {
		return "errorcode = " + errorCode;
	}
}
