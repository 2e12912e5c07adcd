package com.oblezo.android.media;

import com.oblezo.android.media.AudioChannel.ChannelMode;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;

/**
 * Static registry of channels; channel numbers are expected to be unique because lookups return
 * the first match only.
 */
public class AudioChannelManager {
	/**
	 * List of audio channels
	 */
	public static ArrayList<AudioChannel> channelList = new ArrayList<AudioChannel>();

	/**
	 * Clears all channels
	 */
	public static void reset() {
		channelList.clear();
	}

	/**
	 * Add new channel to the channel list
	 * 
	 * @param channel
	 */
	public static void addAudioChannel(int channel) {
		AudioChannel audioChannel = new AudioChannel();
		audioChannel.channel = channel;
		// Duplicates are not checked; a second entry with the same number is never found by
		// getAudioChannel.
		channelList.add(audioChannel);
	}

	/**
	 * Remove the given channel from the channel list
	 * 
	 * @param channel
	 */
	public static void removeChannel(int channel) {
		// Unknown channel numbers are ignored here and in stopChannel and startChannel.
		AudioChannel audioChannel = getAudioChannel(channel);
		if (audioChannel != null)
			channelList.remove(audioChannel);
	}

	/**
	 * Stops the given channel - set its mode to stop
	 * 
	 * @param channel
	 */
	public static void stopChannel(int channel) {
		AudioChannel audioChannel = getAudioChannel(channel);
		if (audioChannel != null)
			audioChannel.mode = ChannelMode.STOPPED;
	}

	/**
	 * Starts the given audio channel - set its mode to start
	 * 
	 * @param channel
	 */
	public static void startChannel(int channel) {
		AudioChannel audioChannel = getAudioChannel(channel);
		if (audioChannel != null)
			audioChannel.mode = ChannelMode.STARTED;
	}

	/**
	 * Get the audio channel for the given channel number
	 * 
	 * @param channel
	 * @return Requested audio channel, NULL if it doesn't exists
	 */
	public static AudioChannel getAudioChannel(int channel) {
		for (AudioChannel audioChannel : channelList) {
			if (audioChannel.channel == channel) {
				return audioChannel;
			}
		}
		return null;
	}

	/**
	 * Get one of the free channels, if all channels are full, return -1
	 * 
	 * @return Free channel number, -1 if all channels are full
	 */
	public static int getFreeChannel() {
		for (AudioChannel audioChannel : channelList) {
			Log.d("BBB", "Checking for free channels: channel = " + audioChannel.mode);
		}
		for (AudioChannel audioChannel : channelList) {
			if (audioChannel.mode == ChannelMode.STOPPED) {
				return audioChannel.channel;
			}

		}
		return -1;
	}
}
