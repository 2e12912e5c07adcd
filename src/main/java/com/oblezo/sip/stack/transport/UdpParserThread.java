/*
 * Takes entries from the UDP queue, where each TransportInfo carries one received datagram as its
 * data. The bytes are decrypted when marked encrypted, then parsed into a locked, checked
 * SipMessage and passed with the TransportInfo to the stack core. A packet that fails to parse is
 * logged, quietly when it looks like keep-alive filler, and a request whose headers did parse gets
 * a 400 reply. A null entry ends the thread.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.Via;
import com.oblezo.sip.stack.util.SipCryptography;
import com.oblezo.sip.stack.util.SipUtil;

import java.io.ByteArrayInputStream;

/**
 * UDP parser thread collects UDP messages from UdpQueue,
 * parses into SipMessage object and leaves to SipCore
 * for further processing.
 *
 */
class UdpParserThread extends Thread {
    private static final String TAG_PARSER = "UdpParser", TAG_PARSER_ADD = "UdpParserAdd";
    /**
     * Shared by all instances so that thread names get distinct suffixes: #0, #1 and so on.
     */
    static int incrementValue;
    private final UdpQueue udpQueue;

    UdpParserThread(UdpQueue udpQueue) {
        super("UdpParserThread#" + incrementValue++);
        this.udpQueue = udpQueue;
    }

    public void run() {
        if(Log.isLoggable(TAG_PARSER_ADD, Log.DEBUG)){
            Log.d(TAG_PARSER_ADD, getName() + " started");
        }

        while(true) {
            // receive packet
            TransportInfo transportInfo = udpQueue.get();
            if(transportInfo == null) {
                break;
            }

            // parse to SIP message
            byte[] packet = (byte[]) transportInfo.getData();
            // Encryption is detected on the raw bytes, and the flag is kept so the parsed message
            // can be marked encrypted.
            boolean isEncrypted = SipCryptography.isEncrypted(packet);
            if(isEncrypted){
                final SipCryptography cryptography = SipCryptography.getInstance();
                packet = cryptography.decrypt(packet);
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(packet);
            SipMessage message = null;
            // The raw bytes leave the TransportInfo before it goes on to the core; the local
            // packet variable keeps them for error logging.
            transportInfo.setData(null);

            try {
                // message is set as soon as the headers parse, so a later failure in the body, the
                // check or the Via step still leaves a request to answer with 400.
                message = SipMessage.parseHeaders(bais, false);
                message.parseBody(bais);
                if(isEncrypted){
                    SipCryptography.setEncrypted(message);
                }

                message.lock();
                message.messageCheck();
                if(message.isRequest()) {
                    TransportManager.checkViaReceived((SipRequest) message, transportInfo);
                }
            }catch (Throwable ex) {
                if(isKeepAliveMessage(packet)){
                    if(Log.isLoggable(TAG_PARSER, Log.DEBUG)){
                        Log.d(TAG_PARSER, getName()
                                + " Seems keep alive message: ### " + viewFilter(packet) + " ###");
                    }

                }else{
                    Log.e(TAG_PARSER, getName()
                        + " Parsing Error, Message is: ### " + viewFilter(packet) + " ###", ex);
                }

                // send Bad Request 400
                try {
                    // Responses, and packets whose headers never parsed, get no reply; the 400
                    // goes to a TransportInfo built from the top Via and the receiving one.
                    if(message != null && message.isRequest()) {
                        SipResponse response400 = SipUtil.buildResponse400((SipRequest) message);
                        Via topVia = message.getVia(true);
                        TransportInfo viaTI = TransportManager.createResponseTI(topVia, transportInfo);
                        UdpTransport.sendMessage(response400, viaTI, 0);
                    }
                }catch (Throwable ex2) {
                    // Failures while answering are only logged, so the loop keeps running.
                    Log.e(TAG_PARSER, "can't send 400 Bad Response", ex2);
                }

                continue;
            }

            // all is ready, leave to sip core
            try {
                // Exceptions from the core are logged with the packet text, and the loop moves on
                // to the next entry.
                TransportManager.core.incomingMessage(message, transportInfo);

            }catch (Throwable ex) {
                Log.e(TAG_PARSER, getName()
                    + " Exception during processing sip message: ----------\r\n"
                        + new String(packet) + "\r\n--------------\r\n", ex);
            }
        }

        if(Log.isLoggable(TAG_PARSER_ADD, Log.DEBUG)){
            Log.d(TAG_PARSER_ADD, getName() + " stopped");
        }
    }

    /**
     * Filtrates the input packet array, by changing
     * lf on dots and cr on tildes.
     *
     * @param packet input packet for viewing
     * @return clean string
     */
    private static String viewFilter(byte[] packet) {
        // Keeps a packet on one log line: "OK\r\n" becomes "OK~.".
        return new String(packet).replace('\n', '.').replace('\r', '~');
    }

    /**
     * Checks if message is keep alive message
     * and unworthy for parsing.
     *
     * @param packet income packet
     * @return true if packet is keep alive message
     */
    private static boolean isKeepAliveMessage(byte[] packet) {

        boolean result = false;

        // Keep-alive means at most 10 bytes, each of them CR, LF or zero: "\r\n\r\n" qualifies,
        // "\r\nX" does not, and 11 CRs fail the length test.
        if(packet.length <= 10){
            for(int i = 0; i < packet.length; ++i){
                final byte ch = packet[i];
                if(ch != '\r' && ch != '\n' && ch != 0){
                    return result;
                }
            }

            return true;
        }

        return result;
    }
}
