package com.ixlator.android.media.auxiliary;

public class DebugRecordingParamsAC {
	
	/**
     * Desired RecordLocation in the debug recording
     */
	public int recordLocation;
	/**
     * Full path to the debug recording
     */
	public String path;
	/**
     * Maximum debug recording file size in bytes
     */
	public int maxFileSize;
	/**
     * Desired recording channel
     */
	public int channel;
	/**
     * Boolean, append debug recording to to an existing file
     */
	public int appendToFile;
}
