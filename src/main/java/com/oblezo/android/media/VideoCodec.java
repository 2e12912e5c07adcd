/*
 * A mutable holder for the parameters of a video send codec: codec family and mime, RTP payload
 * type, frame size, bitrate limits, frame rate and an opaque settings object. Three presets are
 * built once, when the class loads, by private factories. All three use payload type 120, target
 * 100, max 600, 15 fps and VP8, and they differ only in resolution. The preset constants are
 * shared instances, so any change to a preset's fields is seen by every holder of that constant.
 */
package com.oblezo.android.media;

public class VideoCodec
{
	public enum CODEC_TYPE
	{
		VP8_HIGH, VP8_MEDIUM, VP8_LOW
	}
	public enum CODEC_MIME
	{
		VP8, H264
	}
	public CODEC_TYPE codecType;
	public CODEC_MIME codecMime;
	public int videoPt;
	public int height;
	public int width;
	public int targetBitrate;
	public int maxBitrate;
	public int maxFramerate;
	
	/**
	 * Untyped so that it can hold settings for any codec. Every preset leaves it null until the
	 * setter is called.
	 */
	public Object videoSpecificCodecSettings;
	
	public VideoCodec()
	{
		super();
	}
	
	public Object getVideoSpecificCodecSettings()
	{
		return videoSpecificCodecSettings;
	}
	public void setVideoSpecificCodecSettings(Object videoSpecificCodecSettings)
	{
		this.videoSpecificCodecSettings = videoSpecificCodecSettings;
	}
	
	
	/*
	 *  These codecs settings are set to be default.
	 *  Use <setVideoSpecificCodecSettings> method to set video-codec specific settings  
	 */
	public static final VideoCodec VIDEO_CODEC_VP8_HIGH = getVp8High();
	/**
	 * Builds the largest preset, 640x480. The MEDIUM and LOW factories repeat every field except
	 * codecType and the frame size.
	 */
	private static VideoCodec getVp8High()
	{
		VideoCodec videoCodec = new VideoCodec();
		videoCodec.codecType = CODEC_TYPE.VP8_HIGH;
		videoCodec.videoPt = 120;
		videoCodec.width = 640;
		videoCodec.height = 480;
		videoCodec.targetBitrate = 100;
		videoCodec.maxBitrate = 600;
		videoCodec.maxFramerate = 15;
		videoCodec.videoSpecificCodecSettings = null;
		videoCodec.codecMime = CODEC_MIME.VP8;
		
		return videoCodec;
	}
	public static final VideoCodec VIDEO_CODEC_VP8_MEDIUM = getVp8Medium();
	/**
	 * Builds a 352x288 preset with the same rates and payload type as the HIGH preset.
	 */
	private static VideoCodec getVp8Medium()
	{
		VideoCodec videoCodec = new VideoCodec();
		videoCodec.codecType = CODEC_TYPE.VP8_MEDIUM;
		videoCodec.videoPt = 120;
		videoCodec.width = 352;
		videoCodec.height = 288;
		videoCodec.targetBitrate = 100;
		videoCodec.maxBitrate = 600;
		videoCodec.maxFramerate = 15;
		videoCodec.videoSpecificCodecSettings = null;
		videoCodec.codecMime = CODEC_MIME.VP8;
		
		return videoCodec;
	}
	public static final VideoCodec VIDEO_CODEC_VP8_LOW = getVp8Low();
	/**
	 * Builds the smallest preset, 176x144.
	 */
	private static VideoCodec getVp8Low()
	{
		VideoCodec videoCodec = new VideoCodec();
		videoCodec.codecType = CODEC_TYPE.VP8_LOW;
		videoCodec.videoPt = 120;
		videoCodec.width = 176;
		videoCodec.height = 144;
		videoCodec.targetBitrate = 100;
		videoCodec.maxBitrate = 600;
		videoCodec.maxFramerate = 15;
		videoCodec.videoSpecificCodecSettings = null;
		videoCodec.codecMime = CODEC_MIME.VP8;

		return videoCodec;
	}
}
