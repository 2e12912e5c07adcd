/*
 * Mutable record of one video channel: its engine id, its creation state, its camera facing and
 * device id, and what feeds its RTP sending. syncRtpSendObject is a single lock shared by all
 * instances.
 */
package com.oblezo.android.media;

import com.ixlator.android.media.auxiliary.CaptureDeviceParamsAC;

public class VideoChannel {

	public static volatile Object syncRtpSendObject = new Object();
	public int channel;
	public ChannelState channelState;
	public CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING facing = CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_FRONT;
	public int captureDeviceId = -1;
	public RtpSendState rtpSendState = RtpSendState.NOT_STARTED;
	
	
	public enum RtpSendState {
		NOT_STARTED, STATIC, CAMERA, ERROR;
	}
	
	public enum ChannelState {
		CREATED, STARTED
	}

}
