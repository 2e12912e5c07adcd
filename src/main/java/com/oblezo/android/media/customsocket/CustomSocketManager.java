/*
 * Starts and stops per-channel UDP relays between a remote RTP peer and the local engine, keeping
 * each channel's CustomSocketInfo in a shared static map keyed by channel. startChannel resolves
 * the host, opens two sockets toward the peer and two toward the engine on localhost, registers
 * the info, then launches four relay threads that read the map to find their sockets and to learn
 * when to stop. stopChannel closes the sockets and interrupts the threads.
 */
package com.oblezo.android.media.customsocket;

import com.ixlator.android.media.auxiliary.AcmveApi;
import com.ixlator.android.media.auxiliary.ExternalTransportWrapperCallbackAC;
import com.oblezo.android.media.AudioEngineACException;
import com.oblezo.mvutil.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.concurrent.ConcurrentHashMap;

public class CustomSocketManager {

	protected static final String TAG = "CustomSocketManager";
	/**
	 * Shared with every relay task; a task exits when its channel's entry is gone or its
	 * useCustomSocket is false.
	 */
	public static ConcurrentHashMap<Integer,CustomSocketInfo> customSocketList = new ConcurrentHashMap<Integer,CustomSocketInfo>();
	
	/**
	 * Both static fields are overwritten by each startChannel setup, so they reflect the most
	 * recently started channel.
	 */
	public static InetAddress host = null;
	public static DatagramPacket packet;
	
	/**
	 * Returns null when useCustomSocket is false and also when the host lookup or any socket bind
	 * fails; in those cases nothing is put in the map and no thread starts.
	 */
	public static CustomSocketInfo startChannel(int channel, String remoteRTPHost, int remoteRTPPort, int localRTPPort, boolean useCustomSocket, boolean useIncomingRtp) throws AudioEngineACException
	{
		
		CustomSocketInfo info = null;
		
		if (useCustomSocket) {
			info = new CustomSocketInfo();
			info.useCustomSocket = true;
			info.useIncomingRtp = useIncomingRtp;
			info.localRTPPort = localRTPPort;
			info.remoteRTPHost = remoteRTPHost;
			info.remoteRTPPort = remoteRTPPort;
			// For example, localRTPPort 5000 and remoteRTPPort 6000 give engine receive ports
			// 4990/4991 and engine send ports 5990/5991 for RTP/RTCP.
			info.engineReceivePort = localRTPPort-10;
			info.engineSendPort = remoteRTPPort-10;
			final InetAddress remoteHost;
			
			try {
				// On lookup failure setup stops and no channel is started.
				remoteHost = Inet4Address.getByName(remoteRTPHost);
				host = remoteHost;
			}
			catch (Exception e) {
				Log.d(TAG,"oops: " + e.getMessage());
				return null;
			}
			
			
			// Each method copies exactly inputLength bytes from the engine's buffer and sends them
			// through the peer-facing socket, looking the channel up again so a stopped channel is
			// only logged.
			ExternalTransportWrapperCallbackAC callback = new ExternalTransportWrapperCallbackAC() {
				
				//Sends an RTCP packet produced by the engine to the remote host
				public void SendRTCPPacketWrapperCallback(int channelIndex, byte[] inputBuffer, int inputLength) {
					CustomSocketInfo info = customSocketList.get(channelIndex);
					if (info != null && info.useCustomSocket) {
						try {
							byte[] packetData=new byte[inputLength];
							 for(int i=0;i<inputLength;i++)
								   packetData[i]=inputBuffer[i];
							 DatagramPacket packet =new DatagramPacket(packetData,packetData.length);
							 packet.setAddress(remoteHost);
							 packet.setPort(info.remoteRTPPort+1);
							 info.senderRTCPSocket.send(packet);
						}
						catch (Throwable e)
						{
							Log.d(TAG,"oops: " + e.getMessage());
						}
					}
					else Log.d(TAG,"SendRTCPPacketWrapperCallback info is null or no custom socket used/: " + channelIndex);
				}
				
				//Sends an RTP packet produced by the engine to the remote host
				public void SendPacketWrapperCallback(int channelIndex, byte[] inputBuffer, int inputLength) {
					CustomSocketInfo info = customSocketList.get(channelIndex);
					
					if (info != null && info.useCustomSocket) {
						try {
							byte[] packetData=new byte[inputLength];
							 for(int i=0;i<inputLength;i++)
								   packetData[i]=inputBuffer[i];
							 DatagramPacket packet =new DatagramPacket(packetData,packetData.length);
							 packet.setAddress(remoteHost);
							 packet.setPort(info.remoteRTPPort);
							 info.senderRTPSocket.send(packet);
						}
						catch (Throwable e)
						{
							Log.d(TAG,"oops: " + e.getMessage());
						}
					}
					else Log.d(TAG,"SendRTPPacketWrapperCallback info is null or no custom socket used/: " + channelIndex);
				}
			};
						

			try {
		    packet = new DatagramPacket(new byte[4096],4096);
			packet.setAddress(remoteHost);
			packet.setPort(info.remoteRTPPort);
			

			// Bound to localRTPPort so the peer's RTP arrives here, and connected so only
			// datagrams from remoteHost:remoteRTPPort are accepted; RTCP uses the next port of
			// each pair.
			info.senderRTPSocket = new DatagramSocket(info.localRTPPort);
			info.senderRTPSocket.connect(remoteHost, info.remoteRTPPort);
			
		
			info.senderRTCPSocket = new DatagramSocket(info.localRTPPort+1);
			info.senderRTCPSocket.connect(remoteHost, info.remoteRTPPort+1);
			
			info.engineRTPSocket = new DatagramSocket();
			info.engineRTPSocket.connect(InetAddress.getLocalHost(),info.engineReceivePort);
			
			info.engineRTCPSocket = new DatagramSocket();
			info.engineRTCPSocket.connect(InetAddress.getLocalHost(),info.engineReceivePort+1);
		
			}
			catch (Exception e)
			{
				Log.d(TAG,"oops: " + e.getMessage());
				return null;
			}
			
			info.senderTask = callback;
			info.receiverRTPTask = new RTPReceiverTask(channel);
			info.receiverRTPThread = new Thread(info.receiverRTPTask);
			info.receiverRTCPTask = new RTCPReceiverTask(channel);
			info.receiverRTCPThread = new Thread(info.receiverRTCPTask);
			
			info.senderRTPTask = new RTPSenderTask(channel);
			info.senderRTPThread = new Thread(info.senderRTPTask);
			info.senderRTCPTask = new RTCPSenderTask(channel);
			info.senderRTCPThread = new Thread(info.senderRTCPTask);
			// Must happen before the threads start, since each task's run reads this map at once
			// and returns without working if the channel is absent.
			customSocketList.put(channel, info);
			
			info.receiverRTPThread.start();
			info.receiverRTCPThread.start();
			info.senderRTPThread.start();
			info.senderRTCPThread.start();
		}
		
		return info;
	}
	
	/**
	 * Returns 1 when the flag was set and -1 when the channel is unknown or has no custom socket;
	 * relay tasks read the flag per packet, so the change applies from the next datagram.
	 */
	public static int setUseIncomingRTP(int channel, boolean useIncomingRtp)
	{
		int result = -1;
		
		CustomSocketInfo info = customSocketList.get(channel);
		
		if (info != null && info.useCustomSocket)
		{
			info.useIncomingRtp = useIncomingRtp;
			result = 1;
			customSocketList.put(channel, info);
		}
		else Log.d(TAG,"setUseIncomingRTP info is null or not usecustomsocket");
		
		return result;
	}
	
	public static void stopChannel(int channel)
	{
		AcmveApi.DeRegisterExternalTransportWrapperCallback(channel);
		CustomSocketInfo info = customSocketList.get(channel);
		
		if (info != null && info.useCustomSocket)
		{
		
			// Closing the sockets unblocks the tasks' receive calls, making them throw and leave
			// their loops; removing the entry afterwards also stops any loop at its next map
			// check.
			stopSendSocket(info);
			stopReceiveSocket(info);
		
			customSocketList.remove(channel);
		}
		else Log.d(TAG,"stopChannel info is null or not usecustomsocket");
	}
	
	private static void stopSendSocket(CustomSocketInfo info)
	{
			info.senderRTPSocket.close();
			info.senderRTCPSocket.close();
			info.senderRTPThread.interrupt();
			info.senderRTCPThread.interrupt();
			// The tasks' own listening sockets are closed here too; they may be null if a task has
			// not yet bound or failed to bind.
			if (info.senderRTPTask.receiveSocket != null) info.senderRTPTask.receiveSocket.close();
			if (info.senderRTCPTask.receiveSocket != null) info.senderRTCPTask.receiveSocket.close();
	}
	
	private static void stopReceiveSocket(CustomSocketInfo info)
	{
			info.engineRTPSocket.close();
			info.engineRTCPSocket.close();
			info.receiverRTCPThread.interrupt();
			info.receiverRTPThread.interrupt();
	}
	
}
