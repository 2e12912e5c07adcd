package com.ixlator.android.media.auxiliary;

/**
 * Plain holder for one video codec's settings. All fields are public and are read or written
 * directly, with no checks.
 */
public class ACVideo_Codec
{
	/**
	 * Codec identifiers. The number given to each constant, not its ordinal, is the value meant
	 * for the int codecType field.
	 */
	public enum ACVideo_CODEC_TYPE {
		ACVideo_CODEC_H264(0),
		ACVideo_CODEC_VP8(1);
		private final int value;    

		private ACVideo_CODEC_TYPE(int value)
        {
            this.value = value;
        }
		
		/**
		 * Returns the number given to the constant, e.g. 1 for ACVideo_CODEC_VP8.
		 */
		public int getValue()
        {
            return value;
        }
	}
	/**
	 * Holds an ACVideo_CODEC_TYPE value as an int, so any int can be stored here, including ones
	 * with no matching constant.
	 */
	public int codecType;           // The codec type.
	public int videoPt;             // Video payload type.
	public int width;               // The video width.
	public int height;              // The video height.
	public int maxFramerate;        // The video maximum frame rate.
	public int targetBitrate;       // The video target bitrate.
	public int maxBitrate;          // The video maximum bitrate.
	/**
	 * Untyped, so the caller must know which settings class goes with codecType; nothing here
	 * checks that they match.
	 */
	public Object videoSpecificCodecSettings; // Codec-specific settings of the selected video codec
		
	public Object getVideoSpecificCodecSettings() {return videoSpecificCodecSettings;}
	public void setVideoSpecificCodecSettings(Object objects) {this.videoSpecificCodecSettings = objects;}
	
}
