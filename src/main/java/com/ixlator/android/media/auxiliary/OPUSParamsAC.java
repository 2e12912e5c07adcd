package com.ixlator.android.media.auxiliary;

	public class OPUSParamsAC
	{
		/**
		 * Maximum average bit rate in Bit/s
		 */
		public int bitRate;

		/**
		 * Maximum supported audio bandwidth (EnumsAC.OpusBandwidth)
		 */
		public int maxBandWidth;

		/**
		 * Target coded complexity, (0-10) where 0 has the lowest complexity and 10 has the highest
		 */
		public int complexity;

        /**
         * Enable constant bit rate
         */
        public boolean cbr;

		/**
		 * Enable in-band forward error correction
		 */
		public boolean inbandFEC;

		/**
		 * Application mode (EnumsAC.OpusApplication)
		 */
		public int application;

		/**
		 * Number of enforced signaling channels (EnumsAC.OpusChannels)
		 */
		public int forcedChannels;

		/**
		 * Maximum supported ptime
		 */
		public int maxPtime;

		/**
		 * Minimum supported ptime
		 */
		public int minPtime;
	}
