package com.oblezo.android.media;

import com.ixlator.android.media.AudioEngineAC;

/**
 * The AudioEngineACException exception is raised when an IxlaTor audio engine call returns a non-zero code.
 *
 */
public class AudioEngineACException extends Exception{

	/**
	 * The raw non-zero code returned by the engine, or -1 when startChannel finds no free channel.
	 */
	private final int errorCode;
	
	/**
	 * Creates an AudioEngineACException carrying the given error code
	 * @param errorCode
	 */
	public AudioEngineACException(int errorCode) {
		this.errorCode = errorCode;
	}	
	
	public int getErrorCode() {
		return errorCode;
	}
	
	/**
	 * Returns textual representation of the error 
	 * @return
	 */
	public String getErrorDescription() {
		// The text comes from the engine's own lookup.
		return AudioEngineAC.ErrorCodeToString(errorCode);
	}
	
}
