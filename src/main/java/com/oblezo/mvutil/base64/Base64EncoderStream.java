package com.oblezo.mvutil.base64;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base64 (RFC 2045) encoding output stream. Bytes are buffered in groups of three; flush() writes
 * the last, padded group, so the output is complete after flush() without close().
 */
public class Base64EncoderStream extends FilterOutputStream {

    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private final byte[] group = new byte[3];
    private int groupLen = 0;
    /** Characters per line; -1 (or any value below 4) means no line breaks. */
    private final int bytesPerLine;
    private int lineLen = 0;

    public Base64EncoderStream(OutputStream out) {
        this(out, 76);
    }

    public Base64EncoderStream(OutputStream out, int bytesPerLine) {
        super(out);
        this.bytesPerLine = bytesPerLine < 4 ? -1 : (bytesPerLine / 4) * 4;
    }

    @Override
    public void write(int b) throws IOException {
        group[groupLen++] = (byte) b;
        if (groupLen == 3) {
            encodeGroup();
        }
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        for (int i = 0; i < len; i++) {
            write(b[off + i]);
        }
    }

    @Override
    public void flush() throws IOException {
        if (groupLen > 0) {
            encodeGroup();
        }
        out.flush();
    }

    @Override
    public void close() throws IOException {
        flush();
        out.close();
    }

    private void encodeGroup() throws IOException {
        if (bytesPerLine > 0 && lineLen >= bytesPerLine) {
            out.write('\r');
            out.write('\n');
            lineLen = 0;
        }
        int b0 = group[0] & 0xff;
        int b1 = groupLen > 1 ? group[1] & 0xff : 0;
        int b2 = groupLen > 2 ? group[2] & 0xff : 0;
        out.write(ALPHABET[b0 >> 2]);
        out.write(ALPHABET[((b0 & 0x03) << 4) | (b1 >> 4)]);
        out.write(groupLen > 1 ? ALPHABET[((b1 & 0x0f) << 2) | (b2 >> 6)] : '=');
        out.write(groupLen > 2 ? ALPHABET[b2 & 0x3f] : '=');
        lineLen += 4;
        groupLen = 0;
    }
}
