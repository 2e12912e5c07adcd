/*
 * Relays inbound RTP from the peer to the engine: it blocks on the channel's senderRTPSocket,
 * bound to localRTPPort, and forwards each datagram to localhost at engineReceivePort through
 * engineRTPSocket while useIncomingRtp is true, otherwise dropping it.
 */
package com.oblezo.android.media.customsocket;

import com.oblezo.mvutil.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;

public class RTPReceiverTask implements Runnable {
	private DatagramSocket receiveSocket;
	private final int channel;
	private static final String TAG = "RTPReceiverTask";
	
	public RTPReceiverTask(int channel) {
		this.channel = channel;
	}
	
	@Override
	public void run() {
		
		byte[] buf;
		DatagramPacket p;
		
		CustomSocketInfo info = CustomSocketManager.customSocketList.get(channel);
		
		if (info != null && info.useCustomSocket) {
			try {
			Log.d(TAG,"creating receiver socket on " + Inet4Address.getLocalHost() + ":" + info.localRTPPort);
			}
			catch (Exception e) {
				Log.d(TAG,"oops: " + e.getMessage());
		}
		
			//Stop this task when channel is stopped
			buf = new byte[4096];
			while (true) {
				 // A fresh packet per pass resets its length to the whole 4096-byte buffer, since
				 // receive shrinks it to the last datagram's size; the buffer itself is reused,
				 // which works because each packet is sent before the next receive.
				 p = new DatagramPacket(buf,buf.length);
				try {
					Log.d(TAG,"waiting on packet");
					info.senderRTPSocket.receive(p);
					Log.d(TAG,"RTP packet received: " + p.getLength());
					
					if (info.useIncomingRtp) {
						//set engine receive port
						p.setPort(info.engineReceivePort);
						p.setAddress(InetAddress.getLocalHost());
						
						info.engineRTPSocket.send(p);
					}
					else Log.d(TAG,"RTP packet received, but not send to engine, incoming RTP is not enabled");
				}
				catch (IOException ioe) {
					Log.d(TAG,"oops, io exception: " + ioe.getMessage());
					break; //aborting thread
				}
				catch (Exception e) {
					Log.d(TAG,"oops, aborting receive thread: " + e.getMessage());
					break; //aborting thread
				}
				// Rechecked after each packet, so a removed channel stops the loop only once
				// another datagram arrives or the socket is closed.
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
