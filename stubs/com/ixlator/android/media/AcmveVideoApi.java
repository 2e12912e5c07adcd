// Stand-in for the native ACMVE video engine (JNI camera capture, VP8/H264 codecs, SurfaceView rendering; not
// available here). A device stand-in with two cameras ("front" and "back") and the VP8 and H264 codecs: it keeps
// each channel's codecs, destination, local receiver and send/receive/render state and each capture device's
// allocation, connection, rotation and capture state, and answers from that. No frames are captured or sent.
// Return codes: 0 ok, -1 not initialised or unknown channel/device, -2 invalid argument.
package com.ixlator.android.media;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.view.SurfaceView;

public class AcmveVideoApi {

	private static final String[] CODECS = { "VP8", "H264" };
	private static final String[] CAMERAS = { "Camera 0, Facing front, Orientation 270", "Camera 1, Facing back, Orientation 90" };
	private static final int[] CAMERA_ORIENTATION = { 270, 90 };

	static class Channel {
		int sendPt = -1, recvPt = -1, width, height, fps, targetBitrate, maxBitrate;
		String remoteHost;
		int remoteRtpPort, remoteRtcpPort;
		boolean sending, receiving, staticFrame, nack, rendering;
		SurfaceView renderer;
	}

	static class Capture {
		int camera, channel = -1, rotation;
		boolean capturing, rendering;
		SurfaceView renderer;
	}

	private final Context context;
	private boolean initialized;
	private int nextChannel, nextCapture = 1000;
	private int localRtpPort;
	private final Map<Integer, Channel> channels = new HashMap<Integer, Channel>();
	private final Map<Integer, Capture> captures = new HashMap<Integer, Capture>();

	public AcmveVideoApi(Context context) {
		this.context = context;
	}

	public synchronized int Init() {
		initialized = true;
		return 0;
	}

	public synchronized int Terminate() {
		if (!initialized)
			return -1;
		channels.clear();
		captures.clear();
		initialized = false;
		return 0;
	}

	public int NumberOfCodecs() {
		return CODECS.length;
	}

	public String GetCodec(int index) {
		return index >= 0 && index < CODECS.length ? CODECS[index] : null;
	}

	public synchronized int CreateChannel() {
		if (!initialized)
			return -1;
		int id = nextChannel++;
		channels.put(id, new Channel());
		return id;
	}

	public synchronized int DeleteChannel(int channel) {
		return channels.remove(channel) != null ? 0 : -1;
	}

	public synchronized int SetNACKStatus(int channel, boolean enable) {
		Channel c = channels.get(channel);
		if (c == null)
			return -1;
		c.nack = enable;
		return 0;
	}

	public int GetCameraOrientation(int camera) {
		return camera >= 0 && camera < CAMERAS.length ? CAMERA_ORIENTATION[camera] : -1;
	}

	public synchronized int SetSendCodec(int channel, int pt, int codecType, int targetBitrate, int maxBitrate, int width, int height, int fps) {
		Channel c = channels.get(channel);
		if (c == null)
			return -1;
		if (pt < 0 || pt > 127 || width <= 0 || height <= 0 || fps <= 0)
			return -2;
		c.sendPt = pt;
		c.targetBitrate = targetBitrate;
		c.maxBitrate = maxBitrate;
		c.width = width;
		c.height = height;
		c.fps = fps;
		return 0;
	}

	public synchronized int SetReceiveCodec(int channel, int pt, int codecType, int targetBitrate, int maxBitrate, int width, int height, int fps) {
		Channel c = channels.get(channel);
		if (c == null)
			return -1;
		if (pt < 0 || pt > 127)
			return -2;
		c.recvPt = pt;
		return 0;
	}

	public synchronized int SetSendDestination(int channel, String host, int rtpPort, int rtcpPort, int sourceRtpPort, int sourceRtcpPort) {
		Channel c = channels.get(channel);
		if (c == null)
			return -1;
		if (host == null || rtpPort <= 0 || rtpPort > 65535)
			return -2;
		c.remoteHost = host;
		c.remoteRtpPort = rtpPort;
		c.remoteRtcpPort = rtcpPort;
		return 0;
	}

	public synchronized int SetLocalReceiver(int channel, int rtpPort, int rtcpPort, String ip) {
		if (!initialized)
			return -1;
		if (rtpPort < 0 || rtpPort > 65535)
			return -2;
		localRtpPort = rtpPort;
		return 0;
	}

	public synchronized int StartSend(int channel) {
		Channel c = channels.get(channel);
		if (c == null)
			return -1;
		if (c.sendPt < 0 || c.remoteHost == null)
			return -2;
		c.sending = true;
		return 0;
	}

	public synchronized int StopSend(int channel) {
		Channel c = channels.get(channel);
		if (c == null)
			return -1;
		c.sending = false;
		return 0;
	}

	public synchronized int StartReceive(int channel) {
		Channel c = channels.get(channel);
		if (c == null)
			return -1;
		if (c.recvPt < 0)
			return -2;
		c.receiving = true;
		return 0;
	}

	public synchronized int StopReceive(int channel) {
		Channel c = channels.get(channel);
		if (c == null)
			return -1;
		c.receiving = false;
		return 0;
	}

	public synchronized int StartSendStaticFrameOnChannel(int channel, boolean flag) {
		Channel c = channels.get(channel);
		if (c == null)
			return -1;
		c.staticFrame = true;
		return 0;
	}

	public synchronized int StopSendStaticFrameOnChannel(int channel) {
		Channel c = channels.get(channel);
		if (c == null)
			return -1;
		c.staticFrame = false;
		return 0;
	}

	public int NumberOfCaptureDevices() {
		return CAMERAS.length;
	}

	public String GetCaptureDevice(int index) {
		return index >= 0 && index < CAMERAS.length ? CAMERAS[index] : null;
	}

	/** Returns the capture id for camera index, or -1. */
	public synchronized int AllocateCaptureDevice(int index) {
		if (!initialized || index < 0 || index >= CAMERAS.length)
			return -1;
		for (Capture cap : captures.values())
			if (cap.camera == index)
				return -1;
		Capture cap = new Capture();
		cap.camera = index;
		int id = nextCapture++;
		captures.put(id, cap);
		return id;
	}

	public synchronized int ReleaseCaptureDevice(int captureId) {
		return captures.remove(captureId) != null ? 0 : -1;
	}

	public synchronized int ConnectCaptureDevice(int captureId, int channel) {
		Capture cap = captures.get(captureId);
		if (cap == null || !channels.containsKey(channel))
			return -1;
		cap.channel = channel;
		return 0;
	}

	/** Disconnects whatever capture device feeds the channel. */
	public synchronized int DisconnectCaptureDevice(int channel) {
		for (Capture cap : captures.values()) {
			if (cap.channel == channel) {
				cap.channel = -1;
				return 0;
			}
		}
		return -1;
	}

	public synchronized int SetRotation(int captureId, int degrees) {
		Capture cap = captures.get(captureId);
		if (cap == null)
			return -1;
		if (degrees % 90 != 0)
			return -2;
		cap.rotation = degrees;
		return 0;
	}

	public synchronized int StartCapture(int captureId) {
		Capture cap = captures.get(captureId);
		if (cap == null)
			return -1;
		cap.capturing = true;
		return 0;
	}

	public synchronized int StopCapture(int captureId) {
		Capture cap = captures.get(captureId);
		if (cap == null)
			return -1;
		cap.capturing = false;
		return 0;
	}

	/** id is a capture id (local preview) or a channel id (remote stream). */
	public synchronized int AddRenderer(int id, SurfaceView view) {
		if (view == null)
			return -2;
		Capture cap = captures.get(id);
		if (cap != null) {
			cap.renderer = view;
			return 0;
		}
		Channel c = channels.get(id);
		if (c == null)
			return -1;
		c.renderer = view;
		return 0;
	}

	public synchronized int RemoveRenderer(int id) {
		Capture cap = captures.get(id);
		if (cap != null) {
			cap.renderer = null;
			cap.rendering = false;
			return 0;
		}
		Channel c = channels.get(id);
		if (c == null)
			return -1;
		c.renderer = null;
		c.rendering = false;
		return 0;
	}

	public synchronized int StartRender(int id) {
		Capture cap = captures.get(id);
		if (cap != null) {
			cap.rendering = cap.renderer != null;
			return cap.rendering ? 0 : -2;
		}
		Channel c = channels.get(id);
		if (c == null)
			return -1;
		c.rendering = c.renderer != null;
		return c.rendering ? 0 : -2;
	}

	public synchronized int StopRender(int id) {
		Capture cap = captures.get(id);
		if (cap != null) {
			cap.rendering = false;
			return 0;
		}
		Channel c = channels.get(id);
		if (c == null)
			return -1;
		c.rendering = false;
		return 0;
	}
}
