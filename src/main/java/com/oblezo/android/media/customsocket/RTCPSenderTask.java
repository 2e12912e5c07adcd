/*
 * Relays RTCP from the engine to the peer: it binds a socket on engineSendPort+1, and for each
 * datagram received there rewrites the destination to remoteRTPHost at remoteRTPPort+1 and sends
 * it through the channel's senderRTCPSocket. The loop ends when a receive or send throws,
 * including when stopChannel closes the socket, or when the channel's map entry is gone after a
 * packet; the listening socket is then closed.
 */
package com.oblezo.android.media.customsocket;

import com.oblezo.mvutil.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class RTCPSenderTask implements Runnable {
	volatile DatagramSocket receiveSocket;
	private final int channel;
	private static final String TAG = "RTCPSenderTask";
	
	public RTCPSenderTask(int channel) {
		this.channel = channel;
	}
	
	@Override
	public void run() {
		CustomSocketInfo info = CustomSocketManager.customSocketList.get(channel);
		DatagramPacket p;
		if (info != null && info.useCustomSocket) {
			Log.d(TAG,"creating receiver socket");
			try{
				// If binding fails, receiveSocket stays null and the first receive throws, ending
				// the loop at once.
				receiveSocket = new DatagramSocket(info.engineSendPort+1);
			}
			catch (Exception e) { 
				Log.d(TAG,"oops: " + e.getMessage());
			}
			//Stop this task when channel is stopped
			while (true) {
				byte[] buf = new byte[1024];
				p = new DatagramPacket(buf,buf.length);
				try {
					Log.d(TAG,"waiting on packet");
					receiveSocket.receive(p);
					Log.d(TAG,"RTCP packet received: " + p.getLength());
					
					
					p.setAddress(InetAddress.getByName(info.remoteRTPHost));
					p.setPort(info.remoteRTPPort+1);
						
					info.senderRTCPSocket.send(p);
					
				}
				catch (Exception e) {
					Log.d(TAG,"oops, aborting receive thread: " + e.getMessage());
					break; //aborting thread
				}
				
				info = CustomSocketManager.customSocketList.get(channel);
				if ((info == null) || (info.useCustomSocket == false)) {
						Log.d(TAG,"info is null or custom socket is not set, aborting thread");
					    break;
				}
			}
			if (receiveSocket != null) {
				receiveSocket.close();
			}
		}
		else Log.d(TAG,"info is null or custom socket is not set");
	}
}
