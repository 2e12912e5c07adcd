package com.oblezo.android.media.customsocket;

import com.oblezo.mvutil.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class RTCPReceiverTask implements Runnable {
	private DatagramSocket receiveSocket;
	private final int channel;
	private static final String TAG = "RTCPReceiverTask";
	
	public RTCPReceiverTask(int channel) {
		this.channel = channel;
	}
	
	@Override
	//This task forwards RTCP packets received from the remote host to the engine
	//If incoming RTP is disabled, received packets are dropped
	public void run() {
		CustomSocketInfo info = CustomSocketManager.customSocketList.get(channel);
		DatagramPacket p;
		if (info != null && info.useCustomSocket) {
			Log.d(TAG,"creating receiver socket");
			//Stop this task when channel is stopped
			while (true) {
				// Packets longer than 1024 bytes are truncated to the buffer.
				byte[] buf = new byte[1024];
				p = new DatagramPacket(buf,buf.length);
				try {
					Log.d(TAG,"waiting on packet");
					info.senderRTCPSocket.receive(p);
					Log.d(TAG,"RTP packet received: " + p.getLength());
					
					// Checked per packet, so setUseIncomingRTP takes effect without restarting the
					// thread.
					if (info.useIncomingRtp) {
						//set engine receive port
						
						p.setPort(info.engineReceivePort+1);
						p.setAddress(InetAddress.getLocalHost());
						
						info.engineRTCPSocket.send(p);
					}
					else Log.d(TAG,"RTP packet received, but not send to engine, incoming RTP is not enabled");
				}
				catch (Exception e) {
					Log.d(TAG,"oops, aborting receive thread: " + e.getMessage());
					// Closing the socket in stopChannel lands here and ends the thread.
					break;
				}
				
				// Info is re-fetched each loop so a removed channel stops the thread after its
				// next packet.
				info = CustomSocketManager.customSocketList.get(channel);
				if ((info == null) || (info.useCustomSocket == false)) {
					Log.d(TAG,"info is null or custom socket is not set, aborting thread");
					break;
				}
			}
		}
		else Log.d(TAG,"info is null or custom socket is not set");
	}
}
