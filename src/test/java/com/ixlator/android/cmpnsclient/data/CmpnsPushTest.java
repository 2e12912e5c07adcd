/*
 * Runs CmpnsApi, PushMessageHandler and CmpnsService against a CmpnsStandInServer that serves both
 * REST and a TLS push socket on the loopback address. A PKCS12 store made once with keytool
 * supplies the key and the trusted certificate to both sides. The main test fetches the push
 * configuration over REST and runs the handler's blocking start on its own thread. It waits for
 * the server to see the connection, then sends pushes and checks the acknowledgements and the
 * broadcasts the handler raises. Other tests cover REST login, an unknown user, and the service
 * binder, wake locks and error broadcast.
 */
package com.ixlator.android.cmpnsclient.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;

import com.ixlator.android.cmpnsclient.Prefs;
import com.ixlator.android.cmpnsclient.service.C2DMServiceConfiguration;
import com.ixlator.android.cmpnsclient.service.CmpnsAddress;
import com.ixlator.android.cmpnsclient.service.CmpnsService;
import com.ixlator.android.cmpnsclient.service.ICmpnsApiService;
import com.ixlator.android.cmpnsclient.service.PushMessageHandler;
import com.oblezo.standin.cmpns.CmpnsStandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * CMPNS push through CmpnsApi, PushMessageHandler (as CmpnsAlarmAndLocks drives it) and the
 * CmpnsService binder, against the CMPNS stand-in on 127.0.0.1 (REST and the TLS push socket).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CmpnsPushTest {

    /**
     * Protects both the store and its key, and is also handed to the server, the handler and the
     * service configuration.
     */
    private static final String PASSWORD = "push-pass";
    /**
     * Made once for the class and shared by every test, each opening its own stream on it.
     */
    private static File keyStore;

    private CmpnsStandInServer cmpns;
    private Application context;

    /** A PKCS12 with one key pair whose certificate is also trusted: client and server both use it. */
    @BeforeClass
    public static void makeKeyStore() throws Exception {
        File dir = Files.createTempDirectory("cmpns").toFile();
        keyStore = new File(dir, "push.p12");
        File cert = new File(dir, "push.cer");
        // The keytool of the running JVM, so no tool on the PATH is needed.
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        // The CN is the loopback address the clients connect to, and the key pair is valid for two
        // days, enough for one run.
        run(keytool, "-genkeypair", "-alias", "push", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", PASSWORD,
            "-keypass", PASSWORD);
        run(keytool, "-exportcert", "-alias", "push", "-keystore", keyStore.getPath(), "-storepass", PASSWORD,
            "-file", cert.getPath());
        // Importing the exported certificate as a trusted entry into the same store lets one file
        // act as both key store and trust store.
        run(keytool, "-importcert", "-noprompt", "-alias", "trusted", "-file", cert.getPath(), "-keystore",
            keyStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
    }

    private static void run(String... command) throws Exception {
        // Merging stderr and draining the output keeps keytool from blocking on a full pipe; a
        // non-zero exit fails the setup.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        assertEquals(0, process.waitFor());
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        cmpns = new CmpnsStandInServer(30);
        cmpns.addUser("alice");
        // Both ports are given as 0 and read back through getHttpPort and getPushPort.
        cmpns.start(0, 0, new FileInputStream(keyStore), PASSWORD);
        CmpnsApi.init(context, "http://127.0.0.1:" + cmpns.getHttpPort(), "alice", "en", 1, 0, 0);
    }

    @After
    public void tearDown() {
        cmpns.stop();
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms for up to 30 seconds, then asserts once more, so a timeout fails with
        // an assertion rather than passing.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /**
     * Returns the first START_ACTION broadcast whose message extra contains the text, or null if
     * none does.
     */
    private Intent broadcastWith(String text) {
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            if (CmpnsService.START_ACTION.equals(intent.getAction()) && intent.getStringExtra("message").contains(text)) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void configurationTlsLoginKeepAliveAndPushes() throws Exception {
        final CmpnsConfiguration configuration = CmpnsApi.getConfiguration();
        assertEquals("127.0.0.1", configuration.getIp());
        assertEquals(cmpns.getPushPort(), configuration.getPort());

        final PushMessageHandler handler = new PushMessageHandler();
        // start runs until the push connection ends, which the join at the end relies on, so it
        // gets its own thread; checked exceptions are rethrown unchecked.
        Thread listener = new Thread(() -> {
            try {
                handler.start(context, new FileInputStream(keyStore), "POP-1", PASSWORD, configuration, 30, false);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        listener.start();
        // POP-1 is the registration id passed to start, under which the server tracks the
        // connection and addresses pushes.
        waitFor(() -> cmpns.isConnected("POP-1"));

        handler.sendKeepAlive();
        waitFor(() -> cmpns.getDevice("alice", "null").lastKeepAlive > 0);

        Map<String, String> call = new HashMap<String, String>();
        call.put("callId", "call-1");
        call.put("edgeIp", "127.0.0.1");
        // push returns the message id, and the server adds it to acked once the handler
        // acknowledges it.
        final String incoming = cmpns.push("POP-1", CmpnsService.CMPNS_INCOMING_CALL_NOTIFICATION, "", call);
        waitFor(() -> cmpns.acked.contains(incoming));

        cmpns.addCallInfo("push-7", "call-2", "+15550003", 1000L);
        Map<String, String> missed = new HashMap<String, String>();
        missed.put("token", "push-7");
        final String missedId = cmpns.push("POP-1", CmpnsService.CMPNS_MISSED_CALL_NOTIFICATION, "", missed);
        waitFor(() -> cmpns.acked.contains(missedId));
        // Running the main looper delivers the broadcasts posted while the pushes were handled.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(broadcastWith("call-1"));
        assertNotNull(broadcastWith("push-7"));

        // the configuration the app hands the service (C2dmUtils), here without static call info
        new Prefs(context).setConfiguration(new C2DMServiceConfiguration("en", 1, 0, 0, "OS_2_1_AND_DOWN", "alice",
            Collections.singletonList(new CmpnsAddress("127.0.0.1", cmpns.getHttpPort())), PASSWORD, 0, "", null, null,
            60, 30, 0, false, false));
        // push-7 was registered with addCallInfo above, so exactly one record comes back, with
        // caller +15550003.
        CallDetails[] details = CmpnsApi.getCallInfo("push-7", "alice");
        assertEquals(1, details.length);
        assertEquals("+15550003", details[0].getCaller());

        // Stopping the server ends the listener's connection, and the thread must finish within
        // the ten-second join.
        cmpns.stop();
        listener.join(10000);
        assertFalse(listener.isAlive());
    }

    @Test
    public void unknownUserGetsNoConfiguration() throws Exception {
        // Re-initialised as a user the server does not know, the configuration call returns null
        // instead of throwing.
        CmpnsApi.init(context, "http://127.0.0.1:" + cmpns.getHttpPort(), "mallory", "en", 1, 0, 0);
        assertNull(CmpnsApi.getConfiguration());
    }

    @Test
    public void restLoginAppClosedKeepAlive() throws Exception {
        LoginResponse login = CmpnsApi.login("app", "15", "POP-2", "alice", "alice", "pw", "example.net", "127.0.0.1",
            5060, "UDP");
        assertTrue(login.isOperationSuccess());
        assertEquals(30, login.getKeepAliveIntervalSeconds());
        // appClosed sets the flag in the server's stored login, and keepAlive clears it again.
        CmpnsApi.appClosed("POP-2", "alice", "example.net");
        assertTrue(cmpns.logins.get("alice").getBoolean("appClosed"));
        CmpnsApi.keepAlive("POP-2", "alice", "example.net");
        assertFalse(cmpns.logins.get("alice").getBoolean("appClosed"));
    }

    @Test
    public void loginWithAQuoteInThePassword() throws Exception {
        assertTrue(CmpnsApi.login("app", "15", "POP-2", "alice", "alice", "p\"w", "example.net", "127.0.0.1", 5060, "UDP")
            .isOperationSuccess());
        // The quote survives encoding, so the server stores the password exactly as given.
        assertEquals("p\"w", cmpns.logins.get("alice").getString("sipPassword"));
    }

    @Test
    public void logoffReleasesTheLocksOfTheSocketMode() throws Exception {
        // A stored registration id and a configuration with both lock fields set make the service
        // hold a wake lock after create; logoff must release it.
        new Prefs(context).setDeviceRegistrationID("POP-1");
        new Prefs(context).setConfiguration(new C2DMServiceConfiguration("en", 1, 0, 0, "OS_2_1_AND_DOWN", "alice",
            Collections.singletonList(new CmpnsAddress("127.0.0.1", cmpns.getHttpPort())), PASSWORD, 0, "", "LOCK", "LOCK",
            60, 30, android.util.Log.DEBUG, false, false));
        CmpnsService service = Robolectric.buildService(CmpnsService.class).create().get();
        PowerManager.WakeLock cpuLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(cpuLock.isHeld());
        ICmpnsApiService.Stub.asInterface(service.onBind(new Intent())).logoff();
        assertFalse(cpuLock.isHeld());
    }

    @Test
    public void aCloudRegistrationErrorIsBroadcast() {
        // onError is called directly with a registration error, and the last broadcast must then
        // be TOKEN_ACTION with type TOKEN_ERROR.
        Robolectric.buildService(CmpnsService.class).create().get().onError(context, "SERVICE_NOT_AVAILABLE");
        Intent token = shadowOf(context).getBroadcastIntents().get(shadowOf(context).getBroadcastIntents().size() - 1);
        assertEquals(CmpnsService.TOKEN_ACTION, token.getAction());
        assertEquals(CmpnsService.TOKEN_ERROR, token.getStringExtra("type"));
    }

    @Test
    public void serviceBinderGivesTokenStatusAndLogsOff() throws Exception {
        CmpnsService service = Robolectric.buildService(CmpnsService.class).create().get();
        ICmpnsApiService api = ICmpnsApiService.Stub.asInterface(service.onBind(new Intent()));
        // A freshly created service has no token yet but does report a status.
        assertNull(api.getToken());
        assertNotNull(api.getStatus());
        api.logoff();
    }
}
