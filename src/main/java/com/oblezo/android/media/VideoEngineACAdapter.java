package com.oblezo.android.media;

import android.content.Context;
import android.view.SurfaceView;

import com.ixlator.android.media.AcmveVideoApi;
import com.ixlator.android.media.auxiliary.CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING;
import com.oblezo.android.media.VideoChannel.ChannelState;
import com.oblezo.android.media.VideoChannel.RtpSendState;
import com.oblezo.android.media.VideoCodec.CODEC_MIME;
import com.oblezo.android.media.VideoEngineACException.ErrorCode;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Static facade over AcmveVideoApi. All state is class-wide, so a process has one engine, one
 * channel list and one codec setup.
 */
public class VideoEngineACAdapter {

	private static final String TAG = "MV2ACVideo";
	
	// the ixlaTorVideoApi object
    private static AcmveVideoApi acmveVideoApi = null;
	
	// a lock to make the video engine methods thread safe
	private static Object lock = new Object();
	
	// a list of all available video channels
	private static ArrayList<VideoChannel> channels = new ArrayList<VideoChannel>();
	
    // current (=last) codec used for sending
    public static VideoCodec sendCodec = null; 
    
	// list of codecs that we want to be available for receiving
    public static ArrayList<VideoCodec> receiveCodecList = new ArrayList<VideoCodec>();
	
	/**
	 * Throws a VideoEngineACException if the return code states an error.
	 * Use with all calls to IxlaTor Video Engine
	 * @param returnCode
	 * @throws VideoEngineACException
	 */
	private static void checkIxlaTorReturnCode(int returnCode) throws VideoEngineACException {
		// Any nonzero return counts as failure. The numeric code is only logged, and the exception
		// always carries UNKNOWN_ERROR.
		if (returnCode != 0) {
			Log.e(TAG, "Got error code " + returnCode + " from call to AC Video Engine");
			throw new VideoEngineACException(ErrorCode.UNKNOWN_ERROR);
		}
	}
	
	public static void SetNACKStatus(int videoChannel, boolean enable){
		acmveVideoApi.SetNACKStatus(videoChannel, enable);
	}
	
	/**
	 * Initialize the video engine
	 * @param context - Android context
	 * @param nrOfChannels - number of video channels
	 * @throws VideoEngineACException
	 */
	
	public static void init(Context context, int nrOfChannels) throws VideoEngineACException {
		String tag = "BBB";

		// A count below 1 is rejected before the engine object is created or touched.
		if (nrOfChannels < 1) {
			throw new VideoEngineACException(ErrorCode.NO_CHANNELS_PROVIDED);
		}
		
		// The engine object is created once and reused on later init calls. It is built on the
		// application context rather than the passed context.
		if(acmveVideoApi == null)
			acmveVideoApi = new AcmveVideoApi(context.getApplicationContext());
		
		int ret = acmveVideoApi.Init();
		Log.d(tag, "Init = " + ret);
		checkIxlaTorReturnCode(ret);
		
		int num = acmveVideoApi.NumberOfCodecs();
		String[] mVideoCodecsStrings = new String[num];
		for(int i = 0; i < num; ++i) {
			mVideoCodecsStrings[i] = acmveVideoApi.GetCodec(i);
			Log.d(tag, "mVideoCodecsStrings = "+ mVideoCodecsStrings[i] + "\r\n");    		
		}
		// This creates one engine channel no matter what nrOfChannels is, so it is the only
		// channel startChannel can hand out.
		int channelInt = acmveVideoApi.CreateChannel();
		Log.d(tag, "channelInt = "+ channelInt);
		
		VideoChannel videoChannel = new VideoChannel();
		videoChannel.channel = channelInt;
		videoChannel.channelState = ChannelState.CREATED;
		
		//setup codec list
		receiveCodecList.clear();		
		// The list is cleared first so that calling init again does not duplicate entries. Order
		// matters: startChannel always receives with element 0, which is VP8_HIGH here.
		sendCodec = VideoCodec.VIDEO_CODEC_VP8_MEDIUM; 
		receiveCodecList.add(VideoCodec.VIDEO_CODEC_VP8_HIGH);
		receiveCodecList.add(VideoCodec.VIDEO_CODEC_VP8_MEDIUM);
		receiveCodecList.add(VideoCodec.VIDEO_CODEC_VP8_LOW);
		
		// Each init call appends another entry; terminate clears the list.
		channels.add(videoChannel);
	}
	
	public static void setNACKStatus(int videoChannel, boolean enable) throws VideoEngineACException {
		if (acmveVideoApi == null) {
			throw new VideoEngineACException(ErrorCode.NOT_INITIALIZED);
		}
		
		synchronized (lock) {
			int ret = acmveVideoApi.SetNACKStatus(videoChannel, enable);
			checkIxlaTorReturnCode(ret);
		}
	}
	
	/**
	 * Terminate and cleanup the video engine
	 * @throws VideoEngineACException
	 */
	public static void terminate() throws VideoEngineACException {
		if (acmveVideoApi == null) {
			throw new VideoEngineACException(ErrorCode.NOT_INITIALIZED);
		}
		
		synchronized (lock) {
			// Every known channel is deleted before Terminate, and the channels list is cleared.
			for (VideoChannel videoChannel : channels) {
				acmveVideoApi.DeleteChannel(videoChannel.channel);
			}
			channels.clear();

			int ret = acmveVideoApi.Terminate();
			checkIxlaTorReturnCode(ret);
		}
	}
	
	public static int getCameraOrientation(int channel, int cameraNum) throws VideoEngineACException {
		if (acmveVideoApi == null) {
			throw new VideoEngineACException(ErrorCode.NOT_INITIALIZED);
		}
		// throws if the channel does not exist
		getChannel(channel);
		// The channel is only checked for existence; the orientation depends on cameraNum alone.
		return acmveVideoApi.GetCameraOrientation(cameraNum);
	}

	/**
	 * Set send codec
	 * @param codec- the video codec to use
	 */
	public static void setSendCodec(VideoCodec codec) {
		sendCodec = codec;
	}

	/**
	 * Get list of previously set supported video codec list
	 * @return - list of video codecs
	 */
	public static List<VideoCodec> getSupportedCodecList() {
		// Returns a shallow copy: callers may change the list without touching receiveCodecList,
		// but the VideoCodec objects are shared.
		return (List<VideoCodec>)receiveCodecList.clone();
	}
	
	/**
	 * Start a video channel
	 * @param remoteHost - remote peer IP address
	 * @param remotePort - remote peer UDP port
	 * @param localPort - local UDP port to receive on
	 * @param sendCodecIndex - requested send codec (the configured sendCodec is used)
	 * @param sendPt - RTP payload type of the send codec
	 * @return - channel id (used in calls to stopChannel)
	 * @throws VideoEngineACException
	 */
	public static int startChannel(String remoteHost, int remotePort, int localPort, 
			CODEC_MIME sendCodecIndex, int sendPt) throws VideoEngineACException {
		String tag = "BBB";
		if (acmveVideoApi == null) {
			throw new VideoEngineACException(ErrorCode.NOT_INITIALIZED);
		}
		int ret;
		//find free channel
		VideoChannel videoChannel = getFreeChannel();
			
		Log.d(tag, "--------------------------------------");
		Log.d(tag, "Remote Port = " + remotePort);
		Log.d(tag, "Local Port = " + localPort);
		Log.d(tag, "videoChannel.channel = "+ videoChannel.channel);
		Log.d(tag, "--------------------------------------");
		
		// sendCodec must be non-null here; init sets it to VP8_MEDIUM.
		ret = acmveVideoApi.SetSendCodec(videoChannel.channel,
										 sendCodec.videoPt,
										 0,
										 sendCodec.targetBitrate,
										 sendCodec.maxBitrate,
										 sendCodec.width,
										 sendCodec.height,
										 sendCodec.maxFramerate);
		Log.d(tag, "SetSendCodec = " + ret);
		
		// Destination base port
		ret = acmveVideoApi.SetSendDestination(videoChannel.channel, remoteHost,
											remotePort, (remotePort + 1), 0, 0);
		Log.d(tag, "SetSendDestination ret =  " + ret);
		
		//start sending
		ret = acmveVideoApi.StartSend(videoChannel.channel);
		Log.d(tag, "StartSend ret =  " + ret);
		
		//set receive codec - first from list - this codec contains parameters also
		//TODO: maybe we should check if codec match ? If we send VP8 via session we receive VP8
		VideoCodec receiveCodec = receiveCodecList.get(0);

		// Remote payload type
		ret = acmveVideoApi.SetReceiveCodec(videoChannel.channel,
											receiveCodec.videoPt,
											0,
											receiveCodec.targetBitrate,
											receiveCodec.maxBitrate,
											receiveCodec.width,
											receiveCodec.height,
											receiveCodec.maxFramerate);
		Log.d(tag, "SetReceiveCodec =  " + ret);
		
		ret = acmveVideoApi.SetLocalReceiver(videoChannel.channel, localPort, 0, null);

		Log.d(tag, "SetLocalReceiver ret =  " + ret);
		ret = acmveVideoApi.StartReceive(videoChannel.channel);
		Log.d(tag, "StartReceive ret =  " + ret);
		
		// The state becomes STARTED whatever the logged return codes were; stopChannel puts it
		// back to CREATED.
		videoChannel.channelState = ChannelState.STARTED;
		
		// send a static frame until a camera is connected
		synchronized (VideoChannel.syncRtpSendObject) {
			if (videoChannel.rtpSendState == RtpSendState.NOT_STARTED) {
				ret = acmveVideoApi.StartSendStaticFrameOnChannel(videoChannel.channel, false);
				Log.d(tag, "StartSendStaticFrameOnChannel ret =  " + ret);
				videoChannel.rtpSendState = RtpSendState.STATIC;
			}
		}

		return videoChannel.channel;
	}

	
	/*
	 * Allocate a video capture device - Preview
	 * @param number of channel the augment will be used later at ConnectCameraToView 
	 * @param type of camera
	 */
	public static void setCamera(int channel, ACMVE_VIDEO_CAPTURE_FACING facing) throws VideoEngineACException {

		String tag = "BBB";
		int listNumber;
		
		//get the capture device number (front or back)
		listNumber = getCaptureDeviceId(facing);
		
		VideoChannel videoChannel = getChannel(channel);
	
		Log.d(tag, "listNumber = " + listNumber);
		
		//capturedevice id shouldn't be needed ?
		videoChannel.captureDeviceId = acmveVideoApi.AllocateCaptureDevice(listNumber);
		
		Log.d(tag, "captureDeviceId = " + videoChannel.captureDeviceId);
		
		// An id of 0 or below is treated as no camera, and facing is left unchanged.
		if (videoChannel.captureDeviceId > 0)
			videoChannel.facing = facing;
		else {
			throw new VideoEngineACException(ErrorCode.NO_CAMERA_FOUND);
		}
	}
	
	public static int connectCameraToView(int channel, SurfaceView localSurfaceView, boolean landscape) throws VideoEngineACException{
		String tag = "BBB";
		

		//get channel by id
		VideoChannel videoChannel = getChannel(channel);

		// -1 is the value disconnectCameraFromView leaves behind, so setCamera must run again
		// before reconnecting.
		if (videoChannel.captureDeviceId == -1) {
			throw new VideoEngineACException(ErrorCode.NO_CAMERA_FOUND);
		}
		
		int ret;
				
		// The static frame is stopped before the camera is connected, and only once per camera
		// session, because the state is then CAMERA.
		synchronized (VideoChannel.syncRtpSendObject) {
			if (videoChannel.rtpSendState != RtpSendState.CAMERA) {

				ret = acmveVideoApi.StopSendStaticFrameOnChannel(videoChannel.channel);
				
				Log.d(tag, "StopSendStaticFrameOnChannel ret =  " + ret);
				videoChannel.rtpSendState = RtpSendState.CAMERA;
			}
		}
		
		// The back camera is always rotated 90. The front camera uses 0 in landscape and 270 in
		// portrait.
		if(videoChannel.facing == ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_BACK){
			ret = acmveVideoApi.SetRotation(videoChannel.captureDeviceId, 90);
			Log.d(tag, "SetRotation ret =  " + ret);
		}
		else{
			int rotatiom;
			
			if(landscape){
				rotatiom = 0;
			}
			else{
				rotatiom = 270;
			}
			ret = acmveVideoApi.SetRotation(videoChannel.captureDeviceId, rotatiom);
			Log.d(tag, "SetRotation ret =  " + ret + "rotatiom= " + rotatiom);
		}
		
		ret = acmveVideoApi.ConnectCaptureDevice(videoChannel.captureDeviceId, channel);
		Log.d(tag, "ConnectCaptureDevice ret =  " + ret);
		
		ret = acmveVideoApi.AddRenderer(videoChannel.captureDeviceId, localSurfaceView);
		Log.d(tag, "AddRenderer local ret =  " + ret);
		
		ret = acmveVideoApi.StartCapture(videoChannel.captureDeviceId);
		Log.d(tag, "StartCapture ret =  " + ret);
		
		// Always returns -1, whatever the return codes of the engine calls.
		return -1;
	}
	
	public static int disconnectCameraFromView(int channel) throws VideoEngineACException {
		String tag = "BBB";
		//get channel by id
		VideoChannel videoChannel = getChannel(channel);
		
		int ret;
		
		// Sending switches back to the static frame before capture stops, so the channel keeps
		// sending; true here versus false in startChannel.
		synchronized (VideoChannel.syncRtpSendObject) {
			if (videoChannel.rtpSendState == RtpSendState.CAMERA) {
				ret = acmveVideoApi
						.StartSendStaticFrameOnChannel(videoChannel.channel, true);
				Log.d(tag, "StartSendStaticFrameOnChannel ret =  " + ret);
				videoChannel.rtpSendState = RtpSendState.STATIC;
			}
		}
		
		ret = acmveVideoApi.StopCapture(videoChannel.captureDeviceId);
		Log.d(tag, "StopCapture = " + ret);
		
		ret = acmveVideoApi.RemoveRenderer(videoChannel.captureDeviceId);
		Log.d(tag, "RemoveRenderer = " + ret);
		
		ret = acmveVideoApi.DisconnectCaptureDevice(channel);
		Log.d(tag, "DisconnectCaptureDevice = " + ret);
		
		ret = acmveVideoApi.ReleaseCaptureDevice(videoChannel.captureDeviceId);
		Log.d(tag, "ReleaseCaptureDevice = " + ret); 
		
		// Resetting to -1 makes connectCameraToView reject the channel until a camera is allocated
		// again.
		videoChannel.captureDeviceId = -1;
		
		return ret;
	}
	
	
	/*
	 * Prepare the need configuration for the surface view; actual rendering shall start after.
	 * passing channel id for the remote connection
	 */
	public static void connectRemoteStreamToView(int channel, SurfaceView remoteSurfaceView) {

		String tag = "BBB";
		
		int ret = acmveVideoApi.AddRenderer(channel, remoteSurfaceView);
		Log.d(tag, "AddRenderer remote ret =  " + ret);
		
		ret = acmveVideoApi.StartRender(channel);
		Log.d(tag, "StartRender ret =  " + ret);
	}
	
	public static void disconnectRemoteStreamFromView(int channel) {

		String tag = "BBB";
		
		int ret = acmveVideoApi.StopRender(channel);
		Log.d(tag, "StopRender = " + ret);
		
		ret = acmveVideoApi.RemoveRenderer(channel);
		Log.d(tag, "RemoveRenderer = " + ret);
	}
	
	/**
	 * Get all cameras info on the device, including what is each camera (front/back) 
	 * @return a string builded with all camera info
	 * @throws VideoEngineACException
	 */
	public static String getCameraInfo() throws VideoEngineACException {
		if (acmveVideoApi == null) {
			throw new VideoEngineACException(ErrorCode.NOT_INITIALIZED);
		}
		
		int captureDeviceNum = acmveVideoApi.NumberOfCaptureDevices();
		
		int i;
		
		StringBuilder tmp = new StringBuilder();
		
		for (i=0 ; i < captureDeviceNum; i++) {
			String videoCaptureDevice = acmveVideoApi.GetCaptureDevice(i);
			tmp.append("Camera " + i + ":" + videoCaptureDevice + "\r\n");
		}
		
		return tmp.toString();
	}
	
	/**
	 * Set pico in landscape mode. Need to get the current selected pico view ? 
	 * @param channel
	 * @throws VideoEngineACException
	 */
	public static void setLandscape(int channel) throws VideoEngineACException {
		if (acmveVideoApi == null) {
			throw new VideoEngineACException(ErrorCode.NOT_INITIALIZED);
		}
		VideoChannel videoChannel = getChannel(channel);
		acmveVideoApi.SetRotation(videoChannel.captureDeviceId, 180);
	}
	
	/** 
	 * Get proper camera ID on the current device
	 * @param facing
	 * @return camera list item number
	 * @throws VideoEngineACException in case camera not found
	 */
	private static int getCaptureDeviceId(ACMVE_VIDEO_CAPTURE_FACING facing) 
			throws VideoEngineACException {
		if (acmveVideoApi == null) {
			throw new VideoEngineACException(ErrorCode.NOT_INITIALIZED);
		}
		
		int captureDeviceNum = acmveVideoApi.NumberOfCaptureDevices();
		
		int i;
		
		for (i=0 ; i < captureDeviceNum; i++) {
			String videoCaptureDevice = acmveVideoApi.GetCaptureDevice(i);
			Log.d(TAG, "captureDeviceName "+videoCaptureDevice);
			boolean facingFront = false;
			// Any name that does not contain "back" (case-insensitive) counts as front; a null
			// name counts as back.
			if (videoCaptureDevice != null && !videoCaptureDevice.toLowerCase().contains("back")) {
				facingFront = true;
			}
			// The first device matching the requested facing wins, in engine list order.
			if ((facing == ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_BACK && !facingFront) ||
					(facing == ACMVE_VIDEO_CAPTURE_FACING.ACMVE_CAMERA_FACING_FRONT && facingFront)) {
				return i;
								
			}
						
		}
	
		Log.d(TAG, "Did not find camera for : "+facing.toString());
		throw new VideoEngineACException(ErrorCode.NO_CAMERA_FOUND);
				
	}
	
	private static VideoChannel getFreeChannel() throws VideoEngineACException {

		// The first CREATED channel in list order is returned.
		for (VideoChannel videoChannel : channels) {
			if (videoChannel.channelState == ChannelState.CREATED) {
				return videoChannel;
			}
		}
		throw new VideoEngineACException(ErrorCode.NO_CHANNEL_AVAILABLE);
	}
	
	
	private static VideoChannel getChannel(int channel) throws VideoEngineACException {

		for (VideoChannel videoChannel : channels) {
			if (videoChannel.channel == channel) {
				return videoChannel;
			}
		}
		throw new VideoEngineACException(ErrorCode.CHANNEL_NOT_FOUND);
	}
	
	public static RtpSendState getRtpSendState(int channel) throws VideoEngineACException {
		VideoChannel videoChannel = getChannel(channel);
		return videoChannel.rtpSendState;
	}

	/**
	 * Stop a video channel
	 * @param channel id of the channel to stop
	 * @throws VideoEngineACException
	 */
	public static void stopChannel(int channel) throws VideoEngineACException {
		String tag = "BBB";
		// Unlike the other methods, the initialization check here runs inside the lock.
		synchronized (lock) {
			if (acmveVideoApi == null) {
				throw new VideoEngineACException(ErrorCode.NOT_INITIALIZED);
			}
			VideoChannel videoChannel = getChannel(channel);
			int ret;
			synchronized (VideoChannel.syncRtpSendObject) {
				// The static frame is stopped whatever the current state is. Resetting to
				// NOT_STARTED lets the next startChannel begin a static frame again.
				ret = acmveVideoApi.StopSendStaticFrameOnChannel(videoChannel.channel);
				Log.d(tag, "StopSendStaticFrameOnChannel ret =  " + ret);
				videoChannel.rtpSendState = RtpSendState.NOT_STARTED;
			}
			ret = acmveVideoApi.StopReceive(channel);
			Log.d(tag, "StopReceive = " + ret);
			
			ret  = acmveVideoApi.StopSend(channel);
			Log.d(tag, "StopSend = " + ret);
			
			// Back to CREATED so getFreeChannel can hand the channel out again.
			videoChannel.channelState = ChannelState.CREATED;
		}
	}
}
