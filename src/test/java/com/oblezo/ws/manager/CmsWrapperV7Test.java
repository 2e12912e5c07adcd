package com.oblezo.ws.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.standin.cms.CmsStandInServer;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS.FieldVisibilityStatus;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAdditionalClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryRequest;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientMessage;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientVoipPolicyRule;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BMobileDeviceInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BMobileDeviceRequestParams;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BQueryApplicationUsersRequestParams;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfoUpdate;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.integration.client.v2.AvailableDomainsResultWrapperV2;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import testsupport.CmsTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * CMS version 7 (the default brand's) through CmsWrapper as LoginManager and LoginHandler call
 * it, against the CMS stand-in on 127.0.0.1.
 */
@RunWith(CmsTestRunner.class)
@Config(application = android.app.Application.class)
public class CmsWrapperV7Test {

    private CmsStandInServer cms;
    private Context context;
    private CmsStandInServer.User alice;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        cms = new CmsStandInServer();
        // combinedLogin reports this SIP address and port back, as the login test checks.
        cms.setSipServer("127.0.0.1", 5070);
        alice = cms.addUser("alice", "secret", "example.net", "1001");
        // The viral query later matches the address-book entry with this number and drops the
        // other one.
        alice.phoneNumber = "+15550001";
        cms.addDomain("example.org", "NL", "Netherlands");
        // The login test expects version "3" and exactly this content written to its file.
        cms.setLanguageFile("example.net", "en", 3, "<strings/>");
        // Port 0 lets the system choose; the actual port is read back for the URL.
        cms.start(0);
        CmsWrapper.setCMSVersion(CmsWrapper.CMSVersion.version7);
        String url = "http://127.0.0.1:" + cms.getPort();
        // Re-initialized before every test, which also undoes the other base URL set in the
        // redirect test.
        CmsWrapper.init(url, url, context, "test", new ArrayList<String>(), false);
        // With plain headers the redirect test can read the password header as the literal
        // "secret".
        CmsWrapper.setUseBase64Headers(false);
    }

    @After
    public void tearDown() {
        cms.stop();
    }

    /** getToken, first authentication, activation and combined login, as LoginHandler chains them. */
    private BCombinedLoginResultWrapper login() {
        // The token must come first; later calls in this chain run with it.
        assertNotNull(CmsWrapper.getToken());
        BAuthenticateResultWrapper arw = CmsWrapper.firstAuthenticate("alice", "secret", "example.net");
        assertTrue(arw.isOperationResult());
        assertEquals("1001", arw.getCustomerId());
        BActivateResultWrapperV2 activate = CmsWrapper.activateV2("alice", "secret", "example.net", "-1");
        assertTrue(activate.isOperationResult());
        CmsWrapper.setUniqueUserIdentifier(activate.getUniqueUserIdentifier());
        return CmsWrapper.combinedLogin();
    }

    @Test
    public void loginGivesSipAccountLanguageFileAndPushToken() throws Exception {
        File file = new File(context.getFilesDir(), "language.xml");
        ClientLanguageResourceResultWrapper lang = CmsWrapper.getClientLanguageResource("example.net", "en", "Android", "-1",
            file.getPath());
        assertTrue(lang.isOperationResult());
        assertEquals("3", lang.getLanguageVerion());
        // Trimmed so that surrounding whitespace in the written file does not matter.
        assertEquals("<strings/>", new String(Files.readAllBytes(file.toPath())).trim());

        BCombinedLoginResultWrapper clrw = login();
        assertNotNull(clrw);
        assertEquals(OperationFailureReasons.NONE, clrw.getFr());
        assertEquals("alice", clrw.getAcc().getSc().getUn());
        assertEquals("127.0.0.1", clrw.getAcc().getSc().getSsa());
        assertEquals(5070, clrw.getAcc().getSc().getSsp());
        assertEquals("example.net", clrw.getAcc().getSc().getDn());

        assertTrue(CmsWrapper.updatePushToken("push-1", "com.example").isOperationResult());
        String uuid = CmsWrapper.getUniqueUserIdentifier();
        assertEquals("push-1", cms.getDevice(uuid).pushToken);

        // a remembered user comes back with the second authentication (the key from activation)
        assertTrue(CmsWrapper.secondAuthenticate("alice", "example.net").isOperationResult());
    }

    /** The login's client configuration, written as JSON either way, reads back with its lists and codecs. */
    @Test
    public void clientConfigurationSurvivesItsJson() throws Exception {
        BSimplifiedBasicClientConfiguration cc = login().getCc();
        for (String json : new String[] { cc.toJsonString(), cc.toJsonObject().toString() }) {
            // Both JSON forms must parse back through the same constructor and give the same
            // header value and codec list.
            BSimplifiedBasicClientConfiguration back = new BSimplifiedBasicClientConfiguration(new JSONObject(json));
            assertEquals(cc.getHnp(), back.getHnp());
            assertEquals(4, back.getCp().size());
            assertEquals("PCMU/8000", back.getCp().get(0).getCdc());
        }
    }

    /** The login result and its parts, written as JSON either way, read back the same. */
    @Test
    public void loginResultSurvivesItsJson() throws Exception {
        BCombinedLoginResultWrapper clrw = login();
        // The content has '/' and '+' in it, so the round trips below check that JSON escaping
        // does not change those characters.
        clrw.getUiu().getCp().get(0).setContent("SEVMUC/+cGFnZQ==");
        for (String json : new String[] { clrw.getUiu().toJsonString(), clrw.getUiu().toJsonObject().toString() }) {
            BUiInfoUpdate uiu = new BUiInfoUpdate(new JSONObject(json));
            assertEquals(2, uiu.getCp().size());
            assertEquals("SEVMUC/+cGFnZQ==", uiu.getCp().get(0).getContent());
        }
        // A rule is serialized and parsed alone first; "04" must come back as text with its
        // leading zero and wifi as 1.
        BClientVoipPolicyRule rule = new BClientVoipPolicyRule(new JSONObject(new BClientVoipPolicyRule("204", "04", 1, 0)
            .toJsonString()));
        assertEquals("04", rule.getMnc());
        assertEquals(1, rule.getWifi());
        // Appended to the login's own rule list so the acc round trip below carries it.
        clrw.getAcc().getVpr().add(rule);
        for (String json : new String[] { clrw.getAcc().toJsonString(), clrw.getAcc().toJsonObject().toString() }) {
            BAdditionalClientConfiguration acc = new BAdditionalClientConfiguration(new JSONObject(json));
            assertEquals("alice", acc.getSc().getUn());
            assertEquals(FieldVisibilityStatus.READ_ONLY_HIDDEN, acc.getFv().getApv());
            assertEquals("204", acc.getVpr().get(0).getMcc());
        }
        for (String json : new String[] { clrw.toJsonString(), clrw.toJsonObject().toString() }) {
            BCombinedLoginResultWrapper back = new BCombinedLoginResultWrapper(new JSONObject(json));
            assertEquals(OperationFailureReasons.NONE, back.getFr());
            assertEquals("alice", back.getUn());
            assertEquals("PCMU/8000", back.getCc().getCp().get(0).getCdc());
            assertEquals("alice", back.getAcc().getSc().getUn());
            // The whole login result is checked last, so nested parts such as acc and uiu must
            // also serialize inside their parent.
            assertEquals(clrw.getDa(), back.getDa());
            assertEquals("SEVMUC/+cGFnZQ==", back.getUiu().getCp().get(0).getContent());
        }
    }

    /** The viral query request, written as JSON either way, reads back with both its parts. */
    @Test
    public void applicationUsersQueryRequestSurvivesItsJson() throws Exception {
        BMobileDeviceRequestParams params = new BMobileDeviceRequestParams("uid-1");
        params.setCnt(DistributionEnums.MobileTransports.LTE);
        params.setNt(DistributionEnums.NetworkType.WIFI);
        params.setMdi(new BMobileDeviceInfo());
        BQueryApplicationUsersRequestParams p = new BQueryApplicationUsersRequestParams(params,
            new BApplicationUsersQueryRequest("NL", new ArrayList<BNativeAddressBookEntry>()), true);
        for (String json : new String[] { p.toJsonString(), p.toJsonObject().toString() }) {
            // The whole JSON text after a round trip must equal the original, so any field lost
            // from either the device params or the query request fails.
            assertEquals(p.toJsonString(), new BQueryApplicationUsersRequestParams(new JSONObject(json)).toJsonString());
        }
    }

    /** Below API level 9 the generated device ID is the device's Android ID. */
    @Test
    public void froyoDeviceIdIsTheAndroidId() {
        AndroidAdapter.init(context, false);
        // Robolectric lets the test write the secure setting the generators read.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", new DeviceIDGeneratorFroyo().generateDeviceID());
    }

    /** From API level 26 on an app sees no serial ("unknown"), so the device ID is the Android ID. */
    @Test
    public void deviceIdWithoutSerialIsTheAndroidId() {
        AndroidAdapter.init(context, false);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // Precondition: with the serial reported as "unknown", the generator has to fall back to
        // the Android ID.
        assertEquals("unknown", android.os.Build.SERIAL);
        assertEquals("9774d56d682e549c", DeviceIdGenerator.generateDeviceID());
    }

    /** The CMS moves the first authentication on to another host (localhost for 127.0.0.1). */
    @Test
    public void theUsersPasswordFollowsNoRedirectToAnotherHost() throws Exception {
        final List<String> seen = new ArrayList<String>();
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records each request's path and raw password header, then answers 303 pointing at
        // localhost on this same server. If the redirect were followed, a second entry would
        // appear.
        server.createContext("/", exchange -> {
            seen.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("password"));
            exchange.getResponseHeaders().set("Location", "http://localhost:" + server.getAddress().getPort() + "/elsewhere");
            exchange.sendResponseHeaders(303, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            CmsWrapper.init(url, url, context, "test", new ArrayList<String>(), false);
            assertNull(CmsWrapper.firstAuthenticate("alice", "secret", "example.net"));
            // Exactly one entry: the password reached only the first host, and firstAuthenticate
            // returns null without a result.
            assertEquals("[/rest/DistributionClientRESTServiceV7/firstAuthenticateV2/ secret]", seen.toString());
        } finally {
            // Stopped in finally so a failed assert does not leave the port bound.
            server.stop(0);
        }
    }

    /** A language file that can't be written is not reported as downloaded. */
    @Test
    public void languageFileThatCannotBeSavedFails() throws Exception {
        // An empty regular file named plain makes plain/language.xml impossible to create, since
        // its parent is not a directory.
        File plain = new File(context.getFilesDir(), "plain");
        Files.write(plain.toPath(), new byte[0]);
        ClientLanguageResourceResultWrapper lang = CmsWrapper.getClientLanguageResource("example.net", "en", "Android", "-1",
            new File(plain, "language.xml").getPath());
        assertFalse(lang.isOperationResult());
        assertNotNull(CmsWrapper.getLastErrorFromCMS());
    }

    @Test
    public void wrongPasswordAndUnknownUserGiveTheirReasons() {
        // Only the token is needed for the failed authentications below; its value is not checked.
        CmsWrapper.getToken();
        // Failures return null, and the reason is read afterwards through getLastErrorFromCMS: a
        // wrong password gives ACCESS_DENIED, an unknown user gives USER_DOES_NOT_EXIST.
        assertNull(CmsWrapper.firstAuthenticate("alice", "wrong", "example.net"));
        assertEquals(OperationFailureReasons.ACCESS_DENIED, CmsWrapper.getLastErrorFromCMS().getFailureReason());
        assertNull(CmsWrapper.firstAuthenticate("bob", "secret", "example.net"));
        assertEquals(OperationFailureReasons.USER_DOES_NOT_EXIST, CmsWrapper.getLastErrorFromCMS().getFailureReason());
        assertNull(CmsWrapper.activateV2("alice", "wrong", "example.net", "-1"));
        assertEquals(OperationFailureReasons.ACCESS_DENIED, CmsWrapper.getLastErrorFromCMS().getFailureReason());
    }

    @Test
    public void keepAliveCarriesClientMessages() {
        assertNotNull(login());
        String uuid = CmsWrapper.getUniqueUserIdentifier();
        BKeepAliveResultWrapper ka = CmsWrapper.keepAlive();
        assertEquals(OperationFailureReasons.NONE, ka.getFr());
        // With nothing queued, the message list is null rather than empty.
        assertNull(ka.getMsg());

        cms.queueMessage(uuid, "RELOAD_CONFIGURATION");
        cms.queueMessage(uuid, "SIGN_OFF");
        ka = CmsWrapper.keepAlive();
        // Both queued messages arrive in one keep-alive, in the order they were queued.
        assertEquals(2, ka.getMsg().size());
        assertEquals(BClientMessage.ClientMessageTypes.RELOAD_CONFIGURATION, ka.getMsg().get(0).getMessageType());
        assertEquals(BClientMessage.ClientMessageTypes.SIGN_OFF, ka.getMsg().get(1).getMessageType());

        CmsWrapper.logout();
        assertFalse(cms.getDevice(uuid).loggedIn);
        assertEquals(OperationFailureReasons.LOGIN_REQUIRED, CmsWrapper.keepAlive().getFr());
    }

    @Test
    public void smsViralQueryDomainsCallInfoAndStaticRegistrar() throws Exception {
        assertNotNull(login());
        assertTrue(CmsWrapper.sendSms("hello", "+15550002").isOr());
        // Each recorded SMS is an array holding the number at index 1 and the text at index 2.
        assertEquals("hello", cms.sentSms.get(0)[2]);
        assertEquals("+15550002", cms.sentSms.get(0)[1]);

        BNativeAddressBookEntry known = new BNativeAddressBookEntry();
        known.setUid("1");
        known.setPhoneNumber("+15550001");
        BNativeAddressBookEntry stranger = new BNativeAddressBookEntry();
        stranger.setUid("2");
        stranger.setPhoneNumber("+15559999");
        List<BNativeAddressBookEntry> entries = new ArrayList<BNativeAddressBookEntry>();
        entries.add(known);
        entries.add(stranger);
        BApplicationUsersQueryResultWrapper users = CmsWrapper.queryApplicationUsers("NL", entries, false);
        // Of the two entries only the one with alice's number comes back, and it is marked as
        // having the app.
        assertEquals(1, users.getApplicationUsers().size());
        assertEquals("+15550001", users.getApplicationUsers().get(0).getPhoneNumber());
        assertTrue(users.getApplicationUsers().get(0).isHasApp());

        AvailableDomainsResultWrapperV2 domains = CmsWrapper.getAvailableDomains();
        assertTrue(domains.isOperationResult());
        assertEquals(2, domains.getAvailableDomain().size());

        // Call info is keyed by this push token, which getCallInfo passes below, not the token
        // registered at login.
        cms.addCallInfo("push-2", "call-7", "+15550003", 1000L);
        CallInfoResultWrapper info = CmsWrapper.getCallInfo(context, "push-2", "alice");
        assertEquals(1, info.getCallInfo().size());
        assertEquals("+15550003", info.getCallInfo().get(0).getCaller());

        assertTrue(CmsWrapper.addUserToStaticRegistrar("alice", "example.net").isOperationResult());
        assertTrue(cms.isInStaticRegistrar("alice", "example.net"));
        assertTrue(CmsWrapper.deleteUserFromStaticRegistrar("alice", "example.net").isOperationResult());
        assertFalse(cms.isInStaticRegistrar("alice", "example.net"));
    }

    @Test
    public void deactivateReactivateResetAndUninstall() {
        assertNotNull(login());
        String uuid = CmsWrapper.getUniqueUserIdentifier();
        // "1001" is the customer ID that alice was created with and that first authentication
        // returned.
        assertTrue(CmsWrapper.deactivateService("1001").isOperationResult());
        assertFalse(alice.serviceActive);
        // While deactivated, keep-alive reports SERVICE_IS_DISABLED.
        assertEquals(OperationFailureReasons.SERVICE_IS_DISABLED, CmsWrapper.keepAlive().getFr());
        assertTrue(CmsWrapper.reactivateService("1001").isOperationResult());
        assertTrue(alice.serviceActive);
        assertTrue(CmsWrapper.resetService("1001").isOperationResult());
        assertTrue(CmsWrapper.uninstallServiceForDevice().isOperationResult());
        assertNull(cms.getDevice(uuid));
    }
}
