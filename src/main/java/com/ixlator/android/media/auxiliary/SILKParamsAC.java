package com.ixlator.android.media.auxiliary;

	public class SILKParamsAC
	{
		/**
		 * Enable to optimize the encoder for best performance under packet loss
		 */
		public boolean ForwardErrorCorrectionEnable;

		/**
		 * Maximum average bitrate to allow in bits/sec
		 */
		public int MaxAverageBitrate;

		/**
		 * Indicates the actual encoder's internal sampling rate in Hz
		 */
		public int EncoderInternalSamplingRate;
	}
