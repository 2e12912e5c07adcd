/*
 * Delegates to a socket input stream and loops on read timeouts; available and close pass straight
 * through.
 */
package com.oblezo.sip.stack.transport;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

/**
 * Socket input stream whose reads wait through the socket's SO_TIMEOUT: a timeout only
 * lets the reader look again, so a message is never cut by an idle pause. A closed socket
 * ends the read with its IOException.
 */
public class InputStreamWrapper extends InputStream {

    private final InputStream in;

    public InputStreamWrapper(InputStream in) {
        this.in = in;
    }

    @Override
    public int read() throws IOException {
        while (true) {
            try {
                // End of stream (-1) and every other IOException return or propagate unchanged, so
                // only a timeout loops.
                return in.read();
            } catch (SocketTimeoutException e) {
                // no data yet, wait again
            }
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        while (true) {
            try {
                // Bulk reads get the same retry; the call is repeated with the same offset and
                // length.
                return in.read(b, off, len);
            } catch (SocketTimeoutException e) {
                // no data yet, wait again
            }
        }
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
