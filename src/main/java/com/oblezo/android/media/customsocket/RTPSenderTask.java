/*
 * Relays outbound RTP from the engine to the peer: it binds its own socket on engineSendPort, and
 * for each datagram the engine sends there rewrites the destination to remoteRTPHost and
 * remoteRTPPort and sends it through senderRTPSocket. It stops when receive or send throws, as
 * when stopSendSocket closes its sockets, or when the channel's entry is gone after a packet, and
 * then closes its listening socket.
 */
package com.oblezo.android.media.customsocket;

import com.oblezo.mvutil.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;

public class RTPSenderTask implements Runnable {
	/**
	 * Volatile because stopSendSocket closes it from another thread to break the blocking receive.
	 */
	volatile DatagramSocket receiveSocket;
	private final int channel;
	private static final String TAG = "RTPSenderTask";
	
	public RTPSenderTask(int channel) {
		this.channel = channel;
	}
	
	@Override
	public void run() {
		
		byte[] buf;
		DatagramPacket p;
	
		CustomSocketInfo info = CustomSocketManager.customSocketList.get(channel);
		
		if (info != null && info.useCustomSocket) {
			try {
				Log.d(TAG,"creating receiver socket on " + Inet4Address.getLocalHost() + ":" + info.engineSendPort);
			
					receiveSocket = new DatagramSocket(info.engineSendPort);
				
			}
			catch (Exception e) {
				Log.d(TAG,"oops: " + e.getMessage());
			}
		
			//Stop this task when channel is stopped
			buf = new byte[4096];
			while (true) {
				p = new DatagramPacket(buf,buf.length);
				try {
					Log.d(TAG,"waiting on packet");
					receiveSocket.receive(p);
					Log.d(TAG,"RTP packet received: " + p.getLength());
					
					// The host name is resolved again for every packet and must match the address
					// senderRTPSocket is connected to.
					p.setAddress(InetAddress.getByName(info.remoteRTPHost));
					p.setPort(info.remoteRTPPort);
					
					info.senderRTPSocket.send(p);
					
				}
				catch (IOException ioe) {
					Log.d(TAG,"oops, io exception: " + ioe.getMessage());
					break; //aborting thread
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
