/*
 * Runs one video RTP session through VideoEngine. start maps the outgoing codec's MIME to a codec
 * index, applies the codec settings from VideoSettingsActivity, then opens a channel from the
 * codec's remote host, ports and send payload type, and keeps the returned id in channel. stop and
 * close both pass that id to VideoEngine.stopChannel; stop skips it when it is -1.
 */
package com.oblezo.android.media;

import android.view.SurfaceView;

import com.ixlator.android.media.auxiliary.CaptureDeviceParamsAC;
import com.oblezo.android.pico.VideoSettingsActivity;
import com.oblezo.mvutil.Log;
import com.oblezo.sdp.util.UsingCodec;

public class VideoRTPSession extends RTPSession {

	private static final String TAG = "VideoRTPSession";
	
	/**
	 * Channel id from VideoEngine.startChannel, or -1 when starting failed; it holds 0 until start
	 * assigns it.
	 */
	private int channel;
	
	private CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING facing = CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_FRONT;
	
	public static boolean videoInCall;
	
	@Override
	public void init() {
		Log.d(TAG, "init VideoRTPSession");
		rtpSessionType = RTPSessionType.VIDEO;
	}
	
	@Override
	public void close() { 
	    VideoEngine.stopChannel(channel);
	}
	
	//default is to use front camera
	public void setVideoDirection(CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING facing) {
		this.facing = facing;
	}
	
	public UsingCodec outCodec;
	
	@Override
	public void setMute(boolean mute) {
	}
	
	@Override
	public void sendDtmf(int index, boolean useOutDtmf2833) {
	}
	
	@Override
	public void start(UsingCodec outCodec, UsingCodec outDtmf, DuplexMode mode, boolean isMultiCast) {
		this.outCodec = outCodec;
		Log.d(TAG, "start VideoRTPSession");
		
		String outVideoMime = outCodec.getMime();
		VideoCodec.CODEC_MIME sendCodecIndex;
		try {
			// If no index is found for the MIME, start logs and returns without opening a channel,
			// so channel keeps its earlier value.
			sendCodecIndex = VideoEngine.getCodecIndex(outVideoMime);
		} catch (Exception e) {
			Log.e(TAG, "Could not get codex index for " + outVideoMime, e);
			return;
		}
		outCodec.getRemoteFmtp();

		VideoSettingsActivity.setVideoEngineCodacs();
		
		Log.d(TAG, "--->>> Calling startChannel for Video with "+outCodec.toString());
		channel = VideoEngine.startChannel(outCodec.getRemoteHost(), 
				outCodec.getRemotePort(), outCodec.getLocalPort(), sendCodecIndex, outCodec.getSendPt());
		Log.d(TAG, "--->>> Channel " +channel+" started");
		// On -1, channels 0 and 1 are stopped and the start is retried once; a second -1 is only
		// logged.
		if (channel == -1) {
			Log.e(TAG, "startChannel returned -1, close channel and retry");
			VideoEngine.stopChannel(0);
			
			VideoEngine.stopChannel(1);
			
			channel = VideoEngine.startChannel(outCodec.getRemoteHost(), 
					outCodec.getRemotePort(), outCodec.getLocalPort(), sendCodecIndex, outCodec.getSendPt());
			Log.d(TAG, "--->>> Channel " +channel+" started");
		}
		if (channel == -1) {
			Log.e(TAG, "start channel failed");
		}
	}
	
	public void start(SurfaceView localSurfaceView, SurfaceView remoteSurfaceView) {
	}
	
	public void stop() {
		if (channel != -1) {
			VideoEngine.stopChannel(channel);
		}
	}
}
