/*
 * Reads datagrams from a UDP listen point's socket in a loop. It copies each one into an
 * exact-size array attached to a new TransportInfo for the sender, logs it (decrypted for display
 * when encrypted) and puts it on UdpTransport's shared queue for the parser threads. pleaseStop
 * ends the loop by setting the flag and closing the socket. pleasePause sets the flag and blocks
 * until run finishes; UdpListenPoint.continueReceiver then resumes by starting a new thread,
 * because a finished thread cannot be restarted.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.util.SipCryptography;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;

/**
 * UDP receiver thread
 *
 */
public class UdpReceiverThread extends Thread {
    private static final String TAG_RECEIVE = "UdpReceive",
                                TAG_RECEIVER_ADD = "UdpReceiverAdd";

    static final int SIP_MESSAGE_MAX_SIZE_KB = 20;
    /**
     * 20 * 1024 = 20480 bytes, reused for every datagram; DatagramSocket drops whatever part of a
     * larger datagram does not fit.
     */
    byte[] buffer = new byte[1024 * SIP_MESSAGE_MAX_SIZE_KB];
    UdpListenPoint udpListenPoint;
    /**
     * volatile so that a flag set from a caller's thread is seen by the receive loop.
     */
    volatile boolean pleaseStop; 
    /**
     * Set only by pleasePause, so that the finishing run wakes the waiting caller.
     */
    boolean pleaseNotify;
    boolean stopped;

    public UdpReceiverThread(UdpListenPoint udpListenPoint) {
        super("UdpReceiverThread listen point=" +
                udpListenPoint.localHost.getHostAddress() + ":" + udpListenPoint.localPort);
        this.udpListenPoint = udpListenPoint;
    }

    public void run() {
        if(Log.isLoggable(TAG_RECEIVER_ADD, Log.DEBUG)){
            Log.d(TAG_RECEIVER_ADD, getName() + " started");
        }

        DatagramPacket dp = new DatagramPacket(buffer, buffer.length);

        while(!pleaseStop) {
            try {
                // receive datagram from in-out socket
                dp.setLength(buffer.length);
                // The length is reset above because receive leaves it at the previous datagram's
                // size, which would otherwise cap the next one; a timeout arrives as
                // InterruptedIOException and simply retries after the stop flag is checked again.
                udpListenPoint.inOutSocket.receive(dp);

            }catch(InterruptedIOException ex) {
                //try again
                continue;

            }catch (IOException ex) {
                // Closing the socket in pleaseStop makes receive throw, and the flag separates
                // that shutdown from a real socket error, which is logged.
                if(!pleaseStop){ // if not pleased stop, seems socket error
                    Log.e(TAG_RECEIVE, getName() + " inSocket.receive error: ", ex);
                }

                continue;
            }

            final byte[] smallBuffer;
            final TransportInfo transportInfo;

            try {
                // copy datagram array
                final int packetLength = dp.getLength();
                if(packetLength == 0) {
                    Log.i(TAG_RECEIVE, "dropped packet with zero length");
                    continue;
                }

                // The copy is needed because the next receive overwrites buffer while parser
                // threads still handle this packet.
                smallBuffer = new byte[packetLength];
                System.arraycopy(buffer, 0, smallBuffer, 0, smallBuffer.length);

                // create TransportInfo
                transportInfo = new TransportInfo(dp.getAddress(), dp.getPort(), udpListenPoint);
                // The sender's address and port over this UDP listen point become the single
                // remote address, with the bytes attached as data.
                transportInfo.setData(smallBuffer);

            }catch (Throwable ex) {
                Log.e(TAG_RECEIVE, "buffer copy", ex);
                continue;
            }

            // print datagram
            new String(smallBuffer);
            boolean isLog = true;

            if(isLog){
                try{
                    StringBuffer sb = new StringBuffer();
                    sb.append("\r\n");
                    sb.append("========== Received =========").append("\r\n");
                    sb.append("= transport UDP").append("\r\n");
                    sb.append("= remote ").append(dp.getAddress().getHostAddress());
                    sb.append(':').append(dp.getPort()).append("\r\n");
                    sb.append("= local ").append(udpListenPoint.localHost.getHostAddress());
                    sb.append(':').append(udpListenPoint.localPort).append("\r\n");

                    // Decryption here only feeds the log text; the queued data stays as received,
                    // and the parser decrypts it on its own.
                    if(SipCryptography.isEncrypted(smallBuffer)){
                        sb.append("========= encrypted =========").append("\r\n");
                        SipCryptography cryptography = SipCryptography.getInstance();
                        byte[] plainText = cryptography.decrypt(smallBuffer);
                        sb.append(new String(plainText));
                        sb.
                            append("===============================================================").
                            append("\r\n");

                    }else{
                        sb.append("=============================").append("\r\n");
                        sb.append(new String(smallBuffer));
                        sb.
                            append("===============================================================").
                            append("\r\n");
                    }

                    Log.d(TAG_RECEIVE, sb.toString());
                    
                }catch(Throwable ex) {
                    Log.e(TAG_RECEIVE, "message print", ex);
                }
            }

            // put transportInfo to UDP queue
            try {
                // The counter goes up before put, so it also counts a datagram whose put then
                // fails.
                UdpTransport.receiveMessagesNumber.getAndIncrement();
                UdpTransport.queue.put(transportInfo);
                
            }catch(Throwable ex) {
                Log.e(TAG_RECEIVE, "queue error", ex);
            }
        }

        if(Log.isLoggable(TAG_RECEIVER_ADD, Log.DEBUG)){
            Log.d(TAG_RECEIVER_ADD, getName() + " stopped");
        }

        stopped = true;

        // Only a pausing caller waits on this monitor; it can be entered because wait in
        // pleasePause released it.
        if(pleaseNotify) {
            synchronized(this) {
                notifyAll();
            }
        }
    }

    public void pleaseStop() {
        pleaseStop = true;
        // Closing the socket unblocks a receive in progress, so the loop sees the flag at once.
        udpListenPoint.inOutSocket.close();
    }

    /**
     * The monitor is released inside wait so that run can notify, and interrupts are swallowed
     * while waiting continues. The socket stays open, so the thread ends only after its current
     * receive returns or times out.
     */
    public synchronized void pleasePause() {
        pleaseNotify = true;
        pleaseStop = true;
        while(!stopped) {
            try {
                wait();
            }catch(InterruptedException ex) {
            }
        }
    }
}
