/*
 * Keeps one TLS connection to the push server and blocks the calling thread in start() while it
 * lasts. start opens a TCP socket, wraps it in TLS, sends a login authorization, arms the
 * keep-alive alarm and then reads length-prefixed messages. Reading stops when the socket fails,
 * or after one message if requested. Each message other than an empty one or the keep-alive reply
 * "{}" is acknowledged and then handed to CmpnsService. sendKeepAlive is public and not called
 * inside the class; the static instance gives other code a handle to it. A Timer thread and the
 * reading thread share keepAliveCheck, and the Timer thread closes the connection when no reply
 * came back.
 */
package com.ixlator.android.cmpnsclient.service;

import android.content.Context;

import com.ixlator.android.cmpnsclient.data.AckMessage;
import com.ixlator.android.cmpnsclient.data.AuthorizationMessage;
import com.ixlator.android.cmpnsclient.data.CmpnsConfiguration;
import com.ixlator.android.cmpnsclient.data.KeepAliveMessage;
import com.ixlator.android.cmpnsclient.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class PushMessageHandler {
	
	private static final String TAG = "PushMessageHandler";
    private Socket socket;
    /**
     * Milliseconds, or -1 when the configured value is negative. Only values above zero arm the
     * alarm in startKeepAlive, so 0 or below disables keep-alives.
     */
    private int keepAliveInterval;
    /**
     * Milliseconds, never clamped. A negative value skips the timeout timer entirely, and 0 makes
     * it fire at once.
     */
    private long keepAliveTimeout;
    private String deviceRegistrationId = null;
    private String authToken;
    /**
     * Non-null while a timeout check is pending. sendKeepAlive sends nothing while it is set, so
     * at most one check runs at a time.
     */
    private Timer keepAliveTimeoutTimer;
    /**
     * Set true by start and by every "{}" received. The timer task closes the connection when it
     * finds the flag false and otherwise clears it.
     */
    private boolean keepAliveCheck = true;
    /**
     * Set by the constructor and cleared to null when start returns, whatever the outcome.
     */
    public static PushMessageHandler instance;
    private Context context;

    public interface MessageCallback {
        public void messageReceived(String messageText);
    }

    public PushMessageHandler() {
        instance = this;
    }

    /**
     * Set connection parameters
     */
    private void setParameters(int keepAliveInterval, int keepAliveTimeout) {
        // For example, interval 30 becomes 30000 ms and interval -5 becomes -1. A timeout of 10
        // becomes 10000 ms.
        if (keepAliveInterval < 0) {
            this.keepAliveInterval = -1;
        } else {
            this.keepAliveInterval = keepAliveInterval * 1000;
        }
        this.keepAliveTimeout = keepAliveTimeout * 1000;
    }

    private boolean isConnected() {
        if (this.socket == null) {
            return false;
        }
        // A java.net.Socket keeps reporting connected after close once it has ever connected. So
        // this mainly tells whether a socket object is held.
        return this.socket.isConnected();
    }

    /**
     * Connect to the push server and listen till the connection closes or fails.
     *
     * @param context  -- Used to report push state, deliver messages and schedule keep alive alarms
     * @param keyStore -- PKCS12 key store holding the device certificate used for the TLS connection
     * @param deviceRegistrationId -- Added to the login, ack and keep alive messages to the push server
     * @param tlsPassword -- Password to TLS connection to the push server
     * @param cmpnsConfiguration -- Holds the push server IP and port, the keep alive interval, and the token sent to the Push Server on login
     * @param keepAliveTimeout -- After sending a keep alive packet to the push server this timer waits for a response. If no response arrived during this time, the connection is assumed to be broken.
     * @param closeConnectionAfterPush -- If true, the connection is closed after getting one push. If false, the connection to the Push server stays open.
     */
    public void start(Context context, InputStream keyStore,
			String deviceRegistrationId, String tlsPassword,
			CmpnsConfiguration cmpnsConfiguration, int keepAliveTimeout,
			boolean closeConnectionAfterPush) {
		// Stored first because openTcpSocket, closeConnection and the listening loop all report
		// through this context.
		this.context = context;
		setParameters(cmpnsConfiguration.getKeepaliveInterval(),
				keepAliveTimeout);
		// Reset so the first timeout check after a fresh start clears the flag instead of closing
		// the new connection.
		keepAliveCheck = true;
		this.deviceRegistrationId = deviceRegistrationId;

		try {
			// Drops any socket from an earlier run; otherwise openTcpSocket would keep reusing a
			// still-connected old socket.
			checkSocket();
			openTcpSocket(cmpnsConfiguration.getIp(), cmpnsConfiguration.getPort());
			// openTcpSocket leaves the field null when connecting fails, after reporting
			// SOCKET_ERROR, and start then just returns.
			if (this.socket != null) {
				// Becomes null if the handshake fails. The following steps then throw, and the
				// catch below, finding no connection, reports CERTIFICATE_ERROR.
				this.socket = SecurityHndler.getTLSSocket(this.socket, keyStore, tlsPassword);
				this.authToken = SecurityHndler.encryptAuthToken(cmpnsConfiguration.getAuthToken());
				AuthorizationMessage authorizationMessage = new AuthorizationMessage(
						this.authToken, deviceRegistrationId, "login");
				// The login goes out before listening starts. Its send result is not checked here.
				sendPacket(authorizationMessage.toJsonString());
				startKeepAlive();
				// Blocks until the loop ends or throws.
				listenToSocket(closeConnectionAfterPush);
			}
		} catch (Throwable t) {
			// Only a failure with no socket is reported as CERTIFICATE_ERROR; errors on a live
			// connection are just logged.
			if (!isConnected()) {
				CmpnsService.startApplicationOnPushStateChanged(context,
						CmpnsService.PushState.CERTIFICATE_ERROR);
			}
			Log.e(TAG, "Oops ", t);
		}
		instance = null;
	}

    private void checkSocket() {
        if (this.socket != null) {
            try {
                this.socket.close();
                this.socket = null;
            } catch (Throwable t) {
                Log.e(TAG, "Oops ", t);
            }
        }
    }
    

	private Socket openTcpSocket(String ip, int port) {
		// A fresh socket is made only when none is open and connected; start has always cleared
		// the field beforehand.
		if(this.socket == null || this.socket.isClosed() || !this.socket.isConnected()) {
	        try {
	            InetAddress addr = InetAddress.getByName(ip);
	            this.socket = new Socket(addr, port);
	            this.socket.setKeepAlive(true);
	        } catch (Throwable t) {
	        	Log.e(TAG, "Oops ", t);
	        }
	        // Any failure above leaves no connected socket, so SOCKET_ERROR is reported and the
	        // returned value is null or unconnected.
	        if (!isConnected()) {
	        	CmpnsService.startApplicationOnPushStateChanged(context, CmpnsService.PushState.SOCKET_ERROR);
	        }
		}
		return this.socket;
    }
	
    /**
     * Called from a failed send, from the timeout timer thread and after a single push. Closing
     * the socket makes the blocked read in startListening fail, which ends the loop.
     */
    public void closeConnection() {
        Log.d(TAG,"close Connection");
        CmpnsAlarmAndLocks.cancleAlarm(context);
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException e) {
            	Log.e(TAG,"Oops ",e);
            }
        }
        // Cleared even when close threw, so later sends see no socket.
        this.socket = null;
    }

    /**
     * Returns true only after a successful write and flush. Null text or no socket gives false
     * without sending. An IOException closes the whole connection. A new writer with the platform
     * default charset is made on each call.
     */
    private boolean sendPacket(String text) {
        boolean success = false;
        if (text == null) {
            Log.e(TAG, "Text to send is null. Won't send.");
        } else if (this.socket != null) {
            try {
                // The packet may carry the auth token, so its content is not logged
                Log.d(TAG, "Send packet");
                BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(this.socket.getOutputStream()));
                wr.write(text);
                wr.flush();
                success = true;
            } catch (IOException e) {
                closeConnection();
                Log.e(TAG, "Oops ", e);
            }
        }
        return success;
    }

    private int bytesToInt(byte[] bytes) {
        // Big-endian: bytes 00 00 01 02 give 258. bytes[0] is not masked, so a first byte of 0x80
        // or more gives a negative length, which startListening rejects.
        return (bytes[0] << 24) + ((bytes[1] & 0xFF) << 16) + ((bytes[2] & 0xFF) << 8) + (bytes[3] & 0xFF);
    }

    private void listenToSocket(boolean closeConnectionAfterPush) {
        try {
            Log.i(TAG, "*************************************");
            Log.i(TAG, "* Socket ready. Starting to listen! *");
            Log.i(TAG, "*************************************");
            startListening(closeConnectionAfterPush);
        } catch (IOException e) {
            // Every IOException from the loop (closed socket, bad length, empty message, failed
            // ack) is reported as DISCONNECTED. Other exceptions reach start's catch.
            CmpnsService.startApplicationOnPushStateChanged(context, CmpnsService.PushState.DISCONNECTED);
            Log.e(TAG, "Socket failure", e);
        }
    }

    private void startListening(boolean closeConnectionAfterPush) throws IOException {
    	Log.d(TAG,"Start listening on TLS socket port:" + this.socket.getPort());
    	// SUCCESS is reported once the TLS socket exists, before any message arrives.
    	CmpnsService.startApplicationOnPushStateChanged(context, CmpnsService.PushState.SUCCESS);
    	BufferedInputStream bis = new BufferedInputStream(this.socket.getInputStream());
        while (true) {
        	// Each message is prefixed by its length as a 4-byte big-endian int
        	byte[] bufLength = new byte[4];
        	// At end of stream nothing is filled, the buffer stays zero and the length is 0. The
        	// empty message below then ends the loop.
        	bis.read(bufLength, 0, 4);
        	int length = bytesToInt(bufLength);
        	if (length < 0) {
        		throw new IOException("Invalid message length: " + length);
        	}
        	// May return fewer bytes than length if the stream ends partway.
        	byte[] bytes = readMessage(bis, length);
            String msg = new String(bytes);
            Log.d(TAG,"Received message: " + msg);
            if (msg != null) {
                // An empty body is treated as a lost connection.
                if(msg.equals("")){
                    throw new IOException();
                }
                // Keep-alive replies are neither acknowledged nor delivered.
                if(!checkKeepAliveMsg(msg)) {
	                // Delivery waits for a sent ack. If the ack fails, the message is never
	                // delivered and the loop ends.
	                if(!sendAck(msg)){
	                	Log.e(TAG, "Failed to send Ack. throw IOException");
	                    throw new IOException();
	                }
	                CmpnsService.startApplicationOnMessage(context,msg);
                }
            }
            // When true, the loop stops after the first frame of any kind, a keep-alive reply
            // included.
            if(closeConnectionAfterPush ==true) {
            	break;
            }
        }
        Log.d(TAG,"close Connection After Push");
        closeConnection();
    }
    
    private byte[] readMessage(InputStream in, int length) throws IOException {
        // The buffer is capped at 8192 so a large declared length is not allocated up front. A
        // length of 20000 is read in pieces of at most 8192. A length of 0 skips the loop and
        // returns an empty array.
        int chunkSize = Math.min(length, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int read = in.read(chunk, 0, Math.min(chunk.length, remaining));
            // End of stream stops early, and only the bytes read so far are returned.
            if (read < 0) {
                break;
            }
            out.write(chunk, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }

    private boolean checkKeepAliveMsg(String msg) {
    	 boolean isKeepAlive = false;
         // Only the exact text "{}" matches; variants with spaces count as normal messages.
         if(msg.equals("{}")) {
         	isKeepAlive = true;
         	keepAliveCheck = true;
         }
         return isKeepAlive;
    }
    
    private boolean sendAck(String msg) {
        boolean result = false;
        String ack = null;
        try {
            // Any JSONException from parsing the message or building the ack yields false, which
            // ends the listening loop.
            CmpnsMessage cmpnsMessage = new CmpnsMessage(msg);
            ack = new AckMessage(deviceRegistrationId, cmpnsMessage.getMessageId(), "ack").toJsonString();
            result = sendPacket(ack);
            Log.e(TAG, "send ack result: " + result);
        } catch (JSONException e) {
        	Log.e(TAG,"Failed to send Ack: "+ack,e);
        }
        return result;
    }
    
    private void startKeepAlive() {
        // The alarm is cancelled before being set so that only one stays active. The timeout is
        // only logged here; it is used in startKeepAliveTimeoutTimer.
        if(this.keepAliveInterval > 0){
			CmpnsAlarmAndLocks.cancleAlarm(context);

			Log.d(TAG,"start KeepAlive: "+ (keepAliveInterval / 1000) + " seconds");
			if (this.keepAliveTimeout > 0) {
				Log.d(TAG,"start KeepAliveTimeOut: "+(keepAliveTimeout / 1000) + " seconds");
			}
			CmpnsAlarmAndLocks
					.setKeepAliveAlarm(context, keepAliveInterval);
		}
    }
    
	public void sendKeepAlive() {
		// Skipped while a timeout check is still pending.
		if(keepAliveTimeoutTimer == null) {
			try {
				String msg = getKeepAliveMessage();
				// The send result is not checked; the timeout timer starts either way.
				sendPacket(msg);
				Log.d(TAG,"sendPacket keep alive: " + msg);
				startKeepAliveTimeoutTimer();
	        } catch (Throwable e) {
	        	Log.d(TAG,"keep alive failed");
	        }
		}
    }

	private String getKeepAliveMessage() throws JSONException {
		return new KeepAliveMessage(this.deviceRegistrationId)
				.toJsonString();
	}


    private void startKeepAliveTimeoutTimer() {
        // Zero schedules the check at once; a negative value schedules nothing, so
        // keepAliveTimeoutTimer stays null.
        if (this.keepAliveTimeout >= 0) {
        	keepAliveTimeoutTimer = new Timer();
            this.keepAliveTimeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The flag covers the time since the previous check. Example: start sets it
                    // true, so the first check only clears it. If no "{}" arrives before the next
                    // check, that check finds it false and closes.
                    if(!keepAliveCheck) {
                    	Log.d(TAG,"keepAliveCheck falied");
                        closeConnection();
                    }
                    else {
                    	keepAliveCheck = false;
                    }
                    // Cleared so the next sendKeepAlive can send again.
                    keepAliveTimeoutTimer = null;
                }
            }, this.keepAliveTimeout);
        }
    }
}
