package com.oblezo.mvutil.base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base64 (RFC 2045) decoding input stream. Characters outside the alphabet (line breaks, spaces)
 * are skipped; '=' ends the data.
 */
public class Base64DecoderStream extends FilterInputStream {

    private final byte[] decoded = new byte[3];
    private int decodedLen = 0;
    private int decodedPos = 0;
    private boolean eof = false;

    public Base64DecoderStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        if (decodedPos >= decodedLen) {
            fill();
            if (decodedLen == 0) {
                return -1;
            }
        }
        return decoded[decodedPos++] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = 0;
        while (n < len) {
            int c = read();
            if (c < 0) {
                break;
            }
            b[off + n++] = (byte) c;
        }
        return (n == 0 && len > 0) ? -1 : n;
    }

    @Override
    public int available() throws IOException {
        return ((in.available() * 3) / 4) + (decodedLen - decodedPos);
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    /** Decodes the next group of four characters into {@link #decoded}. */
    private void fill() throws IOException {
        decodedLen = 0;
        decodedPos = 0;
        if (eof) {
            return;
        }
        int[] vals = new int[4];
        int n = 0;
        while (n < 4) {
            int c = in.read();
            if (c < 0 || c == '=') {
                eof = true;
                break;
            }
            int v = value(c);
            if (v >= 0) {
                vals[n++] = v;
            }
        }
        if (n >= 2) {
            decoded[decodedLen++] = (byte) ((vals[0] << 2) | (vals[1] >> 4));
        }
        if (n >= 3) {
            decoded[decodedLen++] = (byte) ((vals[1] << 4) | (vals[2] >> 2));
        }
        if (n == 4) {
            decoded[decodedLen++] = (byte) ((vals[2] << 6) | vals[3]);
        }
    }

    private static int value(int c) {
        if (c >= 'A' && c <= 'Z') return c - 'A';
        if (c >= 'a' && c <= 'z') return c - 'a' + 26;
        if (c >= '0' && c <= '9') return c - '0' + 52;
        if (c == '+') return 62;
        if (c == '/') return 63;
        return -1;
    }

    /**
     * Decodes a Base64 byte array.
     */
    public static byte[] decode(byte[] inbuf) {
        Base64DecoderStream decoder = new Base64DecoderStream(new ByteArrayInputStream(inbuf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            int c;
            while ((c = decoder.read()) >= 0) {
                out.write(c);
            }
        } catch (IOException e) {
            // a ByteArrayInputStream does not throw
        }
        return out.toByteArray();
    }
}
