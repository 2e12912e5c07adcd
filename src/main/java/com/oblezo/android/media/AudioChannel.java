package com.oblezo.android.media;

public class AudioChannel {

	/**
	 * A new channel is STOPPED and holds -1 until a number is assigned.
	 */
	public AudioChannel() {
		mode = ChannelMode.STOPPED;
		channel = -1;
	}

	/**
	 * The state of the audio channel
	 */
	public static enum ChannelMode {
		STOPPED, STARTED
	};

	/**
	 * The channel number
	 */
	public int channel;
	/**
	 * The channel mode
	 */
	public ChannelMode mode;
}
