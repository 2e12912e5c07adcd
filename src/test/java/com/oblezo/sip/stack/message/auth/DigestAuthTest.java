/*
 * Drives digest authentication through parsed SIP text: the server builds a challenge, the client
 * builds a credential from the reparsed challenge, and the server checks the reparsed retry.
 * Separate tests cover MD5 and MD5-sess with qop auth, auth-int body hashing, and nonce binding
 * and expiry. Another test checks that a failed result keeps its own request's credential when
 * another thread fails a check. The AKA part checks Milenage outputs against fixed vectors and
 * then rebuilds an AKA nonce to confirm the digest uses RES as the password.
 */
package com.oblezo.sip.stack.message.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oblezo.sip.stack.message.Authorization;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Digest authentication (RFC 2617) between the client side (DigestCredential from a 401 challenge)
 * and the server side (ServerAuthUtil with NonceUtil); AKA (RFC 3310) through AkaMD5 and Milenage
 * on 3GPP TS 35.207/35.208 test set 1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DigestAuthTest {

    /**
     * The %s fills the Via branch and %d the CSeq, so each retry is a new transaction while the
     * Call-ID stays fixed, which keeps a Call-ID-bound nonce valid across the first and retried
     * request.
     */
    static final String REGISTER = "REGISTER sip:example.test SIP/2.0\r\n"
            + "Via: SIP/2.0/UDP 127.0.0.1:5070;branch=z9hG4bK-%s\r\n"
            + "From: <sip:alice@example.test>;tag=a1\r\n"
            + "To: <sip:alice@example.test>\r\n"
            + "Call-ID: reg-1@127.0.0.1\r\n"
            + "CSeq: %d REGISTER\r\n"
            + "Content-Length: 0\r\n\r\n";

    static SipMessage parse(String text) throws Exception {
        return SipMessage.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), false);
    }

    /** The server challenges, the client answers, the server checks; with the given algorithm. */
    static boolean roundTrip(String algorithm, String clientPassword) throws Exception {
        SipRequest first = (SipRequest) parse(String.format(REGISTER, "1", 1));
        // server: 401 with a nonce bound to the Call-ID
        DigestChallenge challenge = ServerAuthUtil.createChallenge("example.test", first.getCallId(), "", null);
        // The algorithm is set after createChallenge, so one challenge builder serves both MD5 and
        // MD5-sess.
        challenge.setAlgorithm(algorithm);
        SipResponse r401 = new SipResponse();
        r401.setStatusCode(401);
        // Via, From, To, Call-ID and CSeq are copied from the request so the 401 answers that
        // request.
        r401.setHeaders(first.getHeaders(SipHeader.VIA));
        r401.setFrom(first.getFrom());
        r401.setTo(first.getTo());
        r401.setCallId(first.getCallId());
        r401.setCSeq(first.getCSeq());
        r401.addHeader(new com.oblezo.sip.stack.message.WWWAuthenticate(challenge), false);
        // Serialising and reparsing makes the client read the challenge as it would off the wire.
        SipResponse received = (SipResponse) parse(r401.toString());

        // client: the retried REGISTER carries the credential
        DigestChallenge got = (DigestChallenge) received.getWWWAuthenticate(true).getChallenge();
        SipRequest second = (SipRequest) parse(String.format(REGISTER, "2", 2));
        // The credential is computed from the second request's method and URI with the reparsed
        // challenge.
        second.addHeader(new Authorization(new DigestCredential(second, got, "alice", clientPassword)), false);
        SipRequest atServer = (SipRequest) parse(second.toString());

        return ServerAuthUtil.checkAuthentication(atServer, 30000, new CheckServerAuthCallback() {
            public boolean authenticationPassed(SipRequest request, DigestCredential credential) {
                // The server-side password is fixed, so a client using any other password produces
                // a response that fails this check.
                return ServerAuthUtil.checkCredential(request, credential, "secret");
            }
        }, true);
    }

    @Test
    public void md5AndMd5SessWithQopAuth() throws Exception {
        assertTrue(roundTrip("MD5", "secret"));
        assertTrue(roundTrip("MD5-sess", "secret"));
        // The same exchange with a wrong client password must fail.
        assertFalse(roundTrip("MD5", "wrong"));
        // RFC 2617: the digest-uri sent is the Request-URI
        SipRequest register = (SipRequest) parse(String.format(REGISTER, "3", 3));
        DigestChallenge challenge = ServerAuthUtil.createChallenge("example.test", register.getCallId(), "", null);
        String sent = new Authorization(new DigestCredential(register, challenge, "alice", "secret")).toString();
        assertTrue(sent, sent.contains("uri=\"" + register.getRequestURL() + "\""));
    }

    @Test
    public void failedCredentialOfOneRequestIsNotOverwrittenByAnother() throws Exception {
        // One challenge is shared by both requests, so both credentials carry the same nonce.
        DigestChallenge challenge = ServerAuthUtil.createChallenge("example.test", "reg-1@127.0.0.1", "", null);
        final SipRequest[] requests = new SipRequest[2];
        String[] users = {"alice", "bob"};
        for (int i = 0; i < 2; i++) {
            requests[i] = (SipRequest) parse(String.format(REGISTER, "5" + i, 5));
            requests[i].addHeader(new Authorization(new DigestCredential(requests[i], challenge, users[i], "wrong")), false);
        }
        // Refuses every credential, so both checks end with INVALID_CREDENTIALS.
        final CheckServerAuthCallback refuse = new CheckServerAuthCallback() {
            public boolean authenticationPassed(SipRequest request, DigestCredential credential) {
                return false;
            }
        };
        // The first result is taken before the other thread runs, and it is inspected only after
        // that thread finishes, so the assertions see whatever state the second check left behind.
        ServerAuthUtil.AuthenticationResult alice = ServerAuthUtil.checkDetailedAuthentication(requests[0], 30000, refuse, false);
        // meanwhile bob's request fails on another thread
        Thread other = new Thread() {
            public void run() {
                ServerAuthUtil.checkDetailedAuthentication(requests[1], 30000, refuse, false);
            }
        };
        other.start();
        // join makes the second check complete before the assertions run.
        other.join();
        assertEquals(ServerAuthUtil.AuthenticationResult.INVALID_CREDENTIALS, alice);
        assertEquals("alice", alice.getDigestCredential().getUserName());
    }

    /**
     * Returns the MD5 of the UTF-8 text as a hex string, matching the hex form used inside digest
     * computations.
     */
    static String md5(String text) throws Exception {
        return HexString.toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void authIntHashesTheBodyIntoA2() throws Exception {
        // Content-Length 5 matches the five-byte body, so the body is the exact entity hashed for
        // auth-int.
        SipRequest message = (SipRequest) parse(String.format(REGISTER, "4", 4)
                .replace("REGISTER", "MESSAGE").replace("Content-Length: 0\r\n\r\n", "Content-Length: 5\r\n\r\nhello"));
        DigestChallenge challenge = new DigestChallenge("example.test", null, "n1", "MD5");
        challenge.setQopOptions(new String[] {"auth-int"});
        DigestCredential c = new DigestCredential(message, challenge, "alice", "secret");
        // RFC 2617: A2 = method:digest-uri:H(entity-body)
        String ha2 = md5("MESSAGE:" + c.getUri() + ":" + md5("hello"));
        // HA1 is MD5 of user:realm:password, and the response hashes HA1:nonce:nc:cnonce:qop:HA2.
        // nc and cnonce are read back from the credential because the client generates them
        // itself.
        assertEquals(md5(md5("alice:example.test:secret") + ":n1:" + c.getNc() + ":" + c.getCnonce() + ":auth-int:" + ha2),
                c.getResponse());
    }

    @Test
    public void nonceOfOtherCallOrTooOldIsRefused() {
        long now = System.currentTimeMillis();
        String nonce = NonceUtil.createNonce(now, "call-a", "", null);
        // The window from 1000 ms before to 1000 ms after creation contains the creation time, so
        // the nonce passes.
        assertEquals(NonceUtil.CheckResult.OK, NonceUtil.checkNonce(nonce, "call-a", now - 1000, now + 1000, "", null));
        assertEquals(NonceUtil.CheckResult.WRONG_HASH, NonceUtil.checkNonce(nonce, "call-b", now - 1000, now + 1000, "", null));
        // A lower bound one millisecond after creation puts the nonce's time outside the window,
        // which counts as expired rather than a hash mismatch.
        assertEquals(NonceUtil.CheckResult.EXPIRED, NonceUtil.checkNonce(nonce, "call-a", now + 1, now + 1000, "", null));
    }

    // 3GPP TS 35.207 / 35.208, test set 1
    static final byte[] K = HexString.toBytes("465b5ce8b199b49faa5f0a2ee238a6bc");
    /**
     * Lengths in bytes: RAND 16, SQN 6, AMF 2 and OP 16, as the Milenage functions and the nonce
     * layout below expect.
     */
    static final byte[] RAND = HexString.toBytes("23553cbe9637a89d218ae64dae47bf35");
    static final byte[] SQN = HexString.toBytes("ff9bb4d0b607");
    static final byte[] AMF = HexString.toBytes("b9b9");
    static final byte[] OP = HexString.toBytes("cdc202d5123e20f62b6d676ac72cb318");

    @Test
    public void milenageTestSet1() throws Exception {
        Rijndael32Bit r = new Rijndael32Bit();
        r.init(K);
        // The cipher is keyed with K once; OPc is derived from OP under that key and then fed to
        // every f function.
        byte[] opC = Milenage.computeOpC(r, OP);
        assertEquals("cd63cb71954a9f4e48a5994e37a02baf", HexString.toHex(opC));
        // Output lengths: f1 gives an 8-byte MAC, f2 an 8-byte RES, f3 and f4 16 bytes each, and
        // f5 a 6-byte AK.
        assertEquals("4a9ffac354dfafb3", HexString.toHex(Milenage.f1(r, RAND, opC, SQN, AMF)));
        assertEquals("a54211d5e3ba50bf", HexString.toHex(Milenage.f2(r, RAND, opC)));
        assertEquals("b40ba9a3c58b2a05bbf0d987b21bf8cb", HexString.toHex(Milenage.f3(r, RAND, opC)));
        assertEquals("f769bcd751044604127672711c6d3441", HexString.toHex(Milenage.f4(r, RAND, opC)));
        assertEquals("aa689c648370", HexString.toHex(Milenage.f5(r, RAND, opC)));
    }

    @Test
    public void akaV1ResponseUsesRes() throws Exception {
        Rijndael32Bit r = new Rijndael32Bit();
        r.init(K);
        byte[] opC = Milenage.computeOpC(r, OP);
        byte[] ak = Milenage.f5(r, RAND, opC);
        byte[] mac = Milenage.f1(r, RAND, opC, SQN, AMF);
        // Nonce layout, 32 bytes in all: RAND at 0–15, SQN xor AK at 16–21, AMF at 22–23, and MAC
        // at 24–31, since 16+6+2+8 = 32.
        byte[] raw = new byte[32];
        System.arraycopy(RAND, 0, raw, 0, 16);
        // SQN is masked with AK from f5; the receiver recovers it by xoring the same bytes with
        // its own f5 output.
        for (int i = 0; i < 6; i++) raw[16 + i] = (byte) (SQN[i] ^ ak[i]);
        System.arraycopy(AMF, 0, raw, 22, 2);
        System.arraycopy(mac, 0, raw, 24, 8);
        String nonce = Base64.getEncoder().encodeToString(raw);

        SipRequest register = (SipRequest) parse(String.format(REGISTER, "3", 3));
        DigestChallenge challenge = new DigestChallenge("example.test", null, nonce, "AKAv1-MD5");
        challenge.setQopOptions(new String[] {"auth"});
        // The password joins the K, OP and AMF hex values with dashes, the same values as the
        // constants above, so the credential can derive RES from them and the nonce.
        DigestCredential c = new DigestCredential(register, challenge, "alice@example.test",
                "465b5ce8b199b49faa5f0a2ee238a6bc-cdc202d5123e20f62b6d676ac72cb318-b9b9");

        // RFC 3310: the password of the digest is RES (f2 of test set 1)
        byte[] res = HexString.toBytes("a54211d5e3ba50bf");
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update("alice@example.test:example.test:".getBytes(StandardCharsets.US_ASCII));
        // HA1 appends the raw RES bytes after the user:realm: prefix, not their hex text.
        String ha1 = HexString.toHex(md.digest(res));
        // With qop auth and no body, HA2 hashes only method:uri.
        String ha2 = HexString.toHex(MessageDigest.getInstance("MD5").digest(("REGISTER:" + c.getUri()).getBytes()));
        String expected = HexString.toHex(MessageDigest.getInstance("MD5").digest(
                (ha1 + ":" + nonce + ":" + c.getNc() + ":" + c.getCnonce() + ":auth:" + ha2).getBytes()));
        assertEquals(expected, c.getResponse());
        // The credential keeps the nonce exactly as given, so decoding it returns the same 32
        // bytes built above.
        assertArrayEquals(raw, Base64.getDecoder().decode(c.getNonce()));
    }
}
