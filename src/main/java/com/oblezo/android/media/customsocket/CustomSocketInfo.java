/*
 * Per-channel state for a UDP relay between a remote peer and the local engine: sockets, relay
 * tasks and their threads, ports and the send callback, all set by
 * CustomSocketManager.startChannel.
 */
package com.oblezo.android.media.customsocket;

import com.ixlator.android.media.auxiliary.ExternalTransportWrapperCallbackAC;

import java.net.DatagramSocket;

public class CustomSocketInfo {
	public RTPSenderTask senderRTPTask;
	public Thread senderRTPThread;
	public RTPReceiverTask receiverRTPTask;
	public Thread receiverRTPThread;
	public RTCPSenderTask senderRTCPTask;
	public Thread senderRTCPThread;
	public RTCPReceiverTask receiverRTCPTask;
	public Thread receiverRTCPThread;
	public DatagramSocket engineRTPSocket;
	public DatagramSocket engineRTCPSocket;
	public DatagramSocket senderRTPSocket;
	public DatagramSocket senderRTCPSocket;
	/**
	 * Set 10 below localRTPPort and remoteRTPPort respectively; the RTCP ports used with them are
	 * each one higher.
	 */
	public int engineReceivePort;
	public int engineSendPort;
	public int localRTPPort;
	public boolean useIncomingRtp = true;
	public boolean useCustomSocket = false;
	public String remoteRTPHost;
	public int remoteRTPPort;
	public ExternalTransportWrapperCallbackAC senderTask;
}
