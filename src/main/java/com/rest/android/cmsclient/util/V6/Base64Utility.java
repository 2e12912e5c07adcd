package com.rest.android.cmsclient.util.V6;

import com.oblezo.mvutil.base64.Base64DecoderStream;
import com.oblezo.mvutil.base64.Base64EncoderStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Static helpers that wrap Base64DecoderStream and Base64EncoderStream over in-memory byte arrays.
 */
public abstract class Base64Utility {
        /**
         * The decode method is used to decode a String that has been encoded
         * based upon the Base64 algorithm. This method calls the decode method
         * with a byte[] argument.
         * @param str The String to decode.
         * @return a byteArray of decoded bytes.
         */
        public static byte[] decode(String str) throws IOException {
                // getBytes() uses the platform default charset, so non-ASCII text may convert
                // differently across devices.
                return decode(str.getBytes());
        }

        public static byte[] decode(byte[] bytes) throws IOException {
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                Base64DecoderStream base64Decoder = new Base64DecoderStream(bais);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int ch;
                // read() returns a negative value only at end of stream; every decoded byte (0 to
                // 255) is copied.
                while ((ch = base64Decoder.read()) >= 0)
                {
                baos.write(ch);
                }

                return baos.toByteArray();
        }

        static public String encode(String str) throws IOException {
                return encode(str.getBytes());
        }

        static public String encode(byte[] bytes) throws IOException
        {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The -1 argument is passed as is; its meaning is set by Base64EncoderStream.
                Base64EncoderStream base64Encoder = new Base64EncoderStream(baos, -1);

                base64Encoder.write(bytes, 0, bytes.length);
                // Flushing before toByteArray() matters because the encoder may still hold
                // buffered bytes.
                base64Encoder.flush();
                baos.flush();

                // The String is built with the platform default charset.
                return new String(baos.toByteArray());
        }
}
