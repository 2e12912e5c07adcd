package com.oblezo.android.media;

/**
 * Classes which implements this interface are notified when the channel is stopped or started
 */
public interface RTPChannelNotActive {
			/**
			 * isActive tells whether the channel started or stopped.
			 */
			void channelNotActive(int channel, boolean isActive);

}
