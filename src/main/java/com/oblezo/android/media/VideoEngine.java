/*
 * A static facade over the video engine. Each call reads the shared type field and forwards to the
 * matching VideoEngineACAdapter method. The adapter's VideoEngineACException is handled
 * differently from method to method. Some methods return the error code's ordinal, with 0 for
 * success. Some return -1 or an ERROR state, and others log the failure and drop it. A few methods
 * have no catch at all, so anything the adapter throws there reaches the caller. With AC as the
 * only VeType, the default branches are reached only through a type value that the switches do not
 * list.
 */
package com.oblezo.android.media;

import android.content.Context;
import android.view.SurfaceView;

import com.ixlator.android.media.auxiliary.CaptureDeviceParamsAC;
import com.oblezo.mvutil.Log;

import java.util.List;

/**
 * Static entry point to the Video Engine; calls are delegated to VideoEngineACAdapter
 *
 */
public class VideoEngine
{
    private static final String TAG = "VideoEngine";

    /**
     * Direction flags that form a bit mask. CHANNEL_SENDRECV is 1 | 2 = 3, so testing it against
     * either flag with & gives a nonzero result.
     */
    public static final int CHANNEL_SEND = 1;
    public static final int CHANNEL_RECEIVE = 2;
    public static final int CHANNEL_SENDRECV = CHANNEL_SEND | CHANNEL_RECEIVE;

    public enum VeType
    {
        AC
    }
    /**
     * One value shared by every static call. Changing it switches the backend for all later calls.
     */
    private static VeType type = VeType.AC;
    
    /**
     * If veType is null, every later switch on type throws NullPointerException, not the
     * IllegalStateException in the default branches.
     */
    public static void setVeType(VeType veType)
    {
    	type = veType;
    	Log.i(TAG, "Video Engine type set to " + type);
    }

    public static VeType getVeType() {
		return type;
	}

	/**
     * Set video codec with specific codec settings
     *
     * @param videoCodec - video codec
     */
    public static void setSendCodec(VideoCodec videoCodec) {
        switch (type) {
            case AC:
                VideoEngineACAdapter.setSendCodec(videoCodec);
                break;
            default:
                throw new IllegalStateException("Unknown Video Engine type! " + type);
        }
    }
    
    /**
     * Maps each enum constant to its upper-case name, the reverse of getCodecIndex. A null
     * argument throws NullPointerException from the switch.
     */
    public static String getMime(VideoCodec.CODEC_MIME codecMimeIndex)
    {
    	switch(codecMimeIndex)
    	{
    	case H264:
    		return "H264";
    	case VP8:
    		return "VP8";
    	default:
    		throw new IllegalArgumentException("Unknown mime for codec index: " + codecMimeIndex);
    	}
    }
    /**
     * Matching ignores case, so "h264" gives H264 and "Vp8" gives VP8. A null mime throws
     * NullPointerException, and any other string throws IllegalArgumentException.
     */
    public static VideoCodec.CODEC_MIME getCodecIndex(String mime)
    {
		if(mime.equalsIgnoreCase("H264"))
		{
			return VideoCodec.CODEC_MIME.H264;
		}
		else if(mime.equalsIgnoreCase("VP8"))
		{
			return VideoCodec.CODEC_MIME.VP8;
		}
		else
		{
			throw new IllegalArgumentException("Unknown codec for mime name: " + mime);
		}
    }
    
    
    public static List<VideoCodec> getSupportedCodecList() {
        switch (type) {
            case AC:
                return VideoEngineACAdapter.getSupportedCodecList();
            default:
                throw new IllegalStateException("Unknown Video Engine type! " + type);
        }
    }

    /**
     * Returns 0 on success and otherwise the ordinal of the adapter's error code. That number
     * follows the declaration order of the error-code enum, so reordering that enum changes the
     * values callers see.
     */
    public static int stopChannel(int videoChannel) {
        Log.d(TAG, "--->>> VideoEngine.stopChannel " + videoChannel);
        switch (type)
        {
            case AC:
                try {
                    VideoEngineACAdapter.stopChannel(videoChannel);
                    return 0;
                } catch (VideoEngineACException e) {
                    return e.getErrorCode().ordinal();
                }
            default:
                throw new IllegalStateException("Unknown Video Engine type! " + type);
        }
    }

    /**
     * A failure is only logged, so the caller cannot tell whether the camera changed.
     */
    public static void setCamera(int videoChannel, CaptureDeviceParamsAC.ACMVE_VIDEO_CAPTURE_FACING facing) {
        switch (type)
        {
            case AC:
                try {
                    VideoEngineACAdapter.setCamera(videoChannel, facing);
                } catch (VideoEngineACException e) {
                    Log.e(TAG, "Oops: setCamera: ", e);
                }
                return;
            default:
                throw new IllegalStateException("Unknown Video Engine type! " + type);
        }
    }

    /**
     * Like setCamera, this logs a failure and drops it. It returns nothing either way.
     */
    public static void setNACKStatus(int videoChannel, boolean enabled) {
        switch (type)
        {
            case AC:
                try {
                    VideoEngineACAdapter.setNACKStatus(videoChannel, enabled);
                } catch (VideoEngineACException e) {
                    Log.e(TAG, "Oops: setCamera: ", e);
                }
                return;
            default:
                throw new IllegalStateException("Unknown Video Engine type! " + type);
        }
    }


    /**
     * Returns the adapter's value on success. It keeps -1 when the adapter throws, so callers must
     * treat -1 as failure.
     */
    public static int connectCameraToView(int videoChannel, SurfaceView localSurfaceView, boolean isRotated) {
        int result = -1;
        switch (type)
        {
            case AC:
                try {
                    result = VideoEngineACAdapter.connectCameraToView(videoChannel, localSurfaceView, isRotated);
                } catch (VideoEngineACException e) {
                    Log.e(TAG, "Can't connectCameraToView: " + e.getErrorDescription());
                }
                return result;
            default:
                throw new IllegalStateException("Unknown Video Engine type! " + type);
        }
    }

    /**
     * Uses the same convention as connectCameraToView: the adapter's result, or -1 after a logged
     * failure.
     */
    public static int disconnectCameraFromView(int videoChannel) {
        int result = -1;
        switch (type)
        {
            case AC:
                try {
                    result = VideoEngineACAdapter.disconnectCameraFromView(videoChannel);
                } catch (VideoEngineACException e) {
                    Log.e(TAG, "Can't disconnectCameraFromView: " + e.getErrorDescription());
                }
                return result;
            default:
                throw new IllegalStateException("Unknown Video Engine type! " + type);
        }
    }

    /**
     * This method has no catch, so failures from the adapter reach the caller.
     */
    public static void connectRemoteStreamToView(int videoChannel, SurfaceView remoteSurfaceView) {
        switch (type)
        {
            case AC:
                VideoEngineACAdapter.connectRemoteStreamToView(videoChannel, remoteSurfaceView);
                return;
            default:
                throw new IllegalStateException("Unknown Video Engine type! " + type);
        }
    }

    public static void disconnectRemoteStreamFromView(int videoChannel) {
        switch (type)
        {
            case AC:
                VideoEngineACAdapter.disconnectRemoteStreamFromView(videoChannel);
                return;
            default:
                throw new IllegalStateException("Unknown Video Engine type! " + type);
        }
    }

    /**
     * A separate method from setNACKStatus, differing by the capital S. It forwards to the
     * adapter's SetNACKStatus without catching anything. The throw after the switch runs only when
     * type is not AC.
     */
    public static void SetNACKStatus(int videoChannel, boolean enabled) {
        Log.d(TAG, "--->>> VideoEngine.deinit");
        switch (type)
        {
            case AC:
                VideoEngineACAdapter.SetNACKStatus(videoChannel, enabled);
                return;
        }
        throw new IllegalStateException("Unknown Video Engine type! " + type);
    }

    /**
     * numberOfVoiceChannels is passed through unchanged. The method returns 0 on success or the
     * error code's ordinal, as stopChannel does.
     */
    public static int init(Context context, int numberOfVoiceChannels) {
        Log.d(TAG, "--->>> VideoEngine.init");
        switch (type)
        {
            case AC:
                try {
                    VideoEngineACAdapter.init(context, numberOfVoiceChannels);
                    return 0;
                } catch (VideoEngineACException e) {
                    return e.getErrorCode().ordinal();
                }
            default:
                throw new IllegalStateException("Unknown Video Engine type! " + type);
        }
    }

    /**
     * Forwards to the adapter's terminate and reports the result as init does: 0 or the error
     * code's ordinal.
     */
    public static int deinit() {
        Log.d(TAG, "--->>> VideoEngine.deinit");
        switch (type) {
            case AC:
                try {
                    VideoEngineACAdapter.terminate();
                    return 0;
                } catch (VideoEngineACException e) {
                    return e.getErrorCode().ordinal();
                }
            default:
                throw new IllegalStateException("Unknown Video Engine type! " + type);
        }
    }

    /**
     * The debug log calls getMime(sentCodec) before the dispatch, so a null sentCodec throws
     * NullPointerException before the adapter is reached. Otherwise the method returns the
     * adapter's result, or -1 after a logged failure.
     */
    public static int startChannel(String remoteIPAddress, int remoteRTPPort, int localRTPPort, VideoCodec.CODEC_MIME sentCodec, int sentPT) {
        Log.d(TAG, "--->>> VideoEngine.startChannel: " +
                " remoteHost=" + remoteIPAddress +
                " remotePort=" + remoteRTPPort +
                " localPort=" + localRTPPort +
                " sendCodec=" + getMime(sentCodec) +
                " sendPt=" + sentPT
        );
        switch (type)
        {
            case AC:
                try {
                    return VideoEngineACAdapter.startChannel(remoteIPAddress, remoteRTPPort, localRTPPort, sentCodec, sentPT);
                } catch (VideoEngineACException e) {
                    Log.e(TAG, "Can't start the channel: " + e.getErrorDescription());
                    return -1;
                }
            default:
                throw new IllegalStateException("Unknown Video Engine type! " + type);
        }
    }

    /**
     * When the adapter throws, the method logs the description and returns RtpSendState.ERROR
     * instead of throwing.
     */
    public static VideoChannel.RtpSendState getRtpSendState(int videoChannel) {

        switch (type)
        {
            case AC:
                try {
                    return VideoEngineACAdapter.getRtpSendState(videoChannel);
                } catch (VideoEngineACException e) {
                    Log.e(TAG, "Can't getRtpSendState: " + e.getErrorDescription());
                    return VideoChannel.RtpSendState.ERROR;
                }
            default:
                throw new IllegalStateException("Unknown Video Engine type! " + type);
        }
    }

}
