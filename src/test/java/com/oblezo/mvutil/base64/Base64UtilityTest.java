/*
 * Checks Base64 encoding and decoding against a known padded value and against every byte value,
 * checks that the encoder stream emits its last padded group on flush, and checks that AESUtil's
 * typed encryption gives the same single-line text on every call and decrypts back.
 */
package com.oblezo.mvutil.base64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

public class Base64UtilityTest {

    @Test
    public void encodesAndDecodesWithPadding() throws Exception {
        assertEquals("QWxhZGRpbjpvcGVuIHNlc2FtZQ==", Base64Utility.encode("Aladdin:open sesame"));
        assertEquals("Aladdin:open sesame", new String(Base64Utility.decode("QWxhZGRpbjpvcGVuIHNlc2FtZQ==")));
        // 256 bytes leave one byte over at the end, so the round trip also covers double padding.
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) i;
        }
        assertArrayEquals(all, Base64DecoderStream.decode(Base64Utility.encode(all).getBytes()));
    }

    @Test
    public void encoderStreamCompletesOnFlushWithoutClose() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Base64EncoderStream encoder = new Base64EncoderStream(out);
        encoder.write("user:pw".getBytes());
        encoder.flush();
        assertEquals("dXNlcjpwdw==", out.toString());
    }

    @Test
    public void typedEncryptionIsDeterministicAndReversible() throws Exception {
        String key = AESUtil.encrypt("PREF_KEY", AESUtil.TYPE_KEY);
        assertEquals(key, AESUtil.encrypt("PREF_KEY", AESUtil.TYPE_KEY));
        assertEquals(-1, key.indexOf('\n'));
        assertEquals("PREF_KEY", AESUtil.decrypt(key, AESUtil.TYPE_KEY));
    }
}
