package com.oblezo.ws.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.oblezo.android.pico.PicoUtils;
import com.oblezo.standin.cms.CmsStandInServer;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV3;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientMessage;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.ValidateUserResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.NumberManipulationResourceResultWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import testsupport.CmsTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * CMS login through CmsWrapper for versions 4, 5 and 6 (Hessian), 5-JSON and 8 (REST), against
 * the CMS stand-in on 127.0.0.1.
 */
@RunWith(CmsTestRunner.class)
@Config(application = android.app.Application.class)
public class CmsWrapperOtherVersionsTest {

    private CmsStandInServer cms;
    private Context context;
    private CmsStandInServer.User alice;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        cms = new CmsStandInServer();
        cms.setSipServer("127.0.0.1", 5070);
        alice = cms.addUser("alice", "secret", "example.net", "1001");
        alice.phoneNumber = "+15550001";
        cms.addDevice("uuid-alice", alice);
        // Started with 0, and the actual port is read back through getPort when init builds the
        // URL.
        cms.start(0);
    }

    @After
    public void tearDown() {
        cms.stop();
    }

    private void init(CmsWrapper.CMSVersion version) {
        CmsWrapper.setCMSVersion(version);
        String url = "http://127.0.0.1:" + cms.getPort();
        CmsWrapper.init(url, url, context, "test", new ArrayList<String>(), false);
    }

    /** Versions 4, 5 and 5-JSON log in by the device's UUID: token, then combined login. */
    private void uuidLogin(CmsWrapper.CMSVersion version) {
        init(version);
        assertNotNull(version.name(), CmsWrapper.getToken());
        CmsWrapper.setUniqueUserIdentifier("uuid-alice");
        // Combined login finds the account by the UUID alone; its SIP config must carry the user
        // and server set in setUp.
        BCombinedLoginResultWrapper clrw = CmsWrapper.combinedLogin();
        assertNotNull(version.name(), clrw);
        assertEquals("alice", clrw.getAcc().getSc().getUn());
        assertEquals("127.0.0.1", clrw.getAcc().getSc().getSsa());
        assertEquals(5070, clrw.getAcc().getSc().getSsp());

        cms.queueMessage("uuid-alice", "SIGN_OFF");
        BKeepAliveResultWrapper ka = CmsWrapper.keepAlive();
        assertEquals(BClientMessage.ClientMessageTypes.SIGN_OFF, ka.getMsg().get(0).getMessageType());

        // Takes a fresh token before the failing login with an unknown UUID, which returns null
        // and leaves USER_DOES_NOT_EXIST as the last error.
        CmsWrapper.getToken();
        CmsWrapper.setUniqueUserIdentifier("uuid-unknown");
        assertNull(CmsWrapper.combinedLogin());
        assertEquals(OperationFailureReasons.USER_DOES_NOT_EXIST, CmsWrapper.getLastErrorFromCMS().getFailureReason());
    }

    /** Version 4 SMS reaches the CMS with its destination and text in the service's order; the app's callback request too. */
    @Test
    public void version4HessianLoginSmsAndCallback() {
        uuidLogin(CmsWrapper.CMSVersion.version4);
        // uuidLogin ends with the unknown UUID set, so alice's UUID and a new token are restored
        // before the SMS.
        CmsWrapper.setUniqueUserIdentifier("uuid-alice");
        CmsWrapper.getToken();
        assertTrue(CmsWrapper.sendSms("hi", "+15550002").isOr());
        assertArrayEquals(new String[] { "alice", "+15550002", "hi" }, cms.sentSms.get(0));
        assertTrue(PicoUtils.doCallBackCall("+15550003"));
        assertArrayEquals(new String[] { "alice", "+15550003" }, cms.callbacks.get(0));
    }

    @Test
    public void version5HessianLoginAndSms() {
        uuidLogin(CmsWrapper.CMSVersion.version5);
        CmsWrapper.setUniqueUserIdentifier("uuid-alice");
        CmsWrapper.getToken();
        assertTrue(CmsWrapper.sendSms("hi", "+15550002").isOr());
        assertEquals("+15550002", cms.sentSms.get(0)[1]);
        // Version 5 calls triggerCallback directly; only the destination field of the recorded
        // entry is checked.
        assertNotNull(CmsWrapper.triggerCallback("+15550003"));
        assertEquals("+15550003", cms.callbacks.get(0)[1]);
    }

    @Test
    public void version5JsonLogin() {
        uuidLogin(CmsWrapper.CMSVersion.version5JSON);
    }

    @Test
    public void version6AuthenticateActivateAndLogin() {
        // Version 6 has no device pre-bound login here: a bad password and an unknown user both
        // give null, each with its own reason.
        init(CmsWrapper.CMSVersion.version6);
        assertNotNull(CmsWrapper.getToken());
        assertNull(CmsWrapper.firstAuthenticate("alice", "wrong", "example.net"));
        assertEquals(OperationFailureReasons.ACCESS_DENIED, CmsWrapper.getLastErrorFromCMS().getFailureReason());
        assertNull(CmsWrapper.firstAuthenticate("bob", "secret", "example.net"));
        assertEquals(OperationFailureReasons.USER_DOES_NOT_EXIST, CmsWrapper.getLastErrorFromCMS().getFailureReason());

        assertTrue(CmsWrapper.firstAuthenticate("alice", "secret", "example.net").isOperationResult());
        BActivateResultWrapperV2 activate = CmsWrapper.activateV2("alice", "secret", "example.net", "1001");
        assertTrue(activate.isOperationResult());
        // The UUID comes from activation, not from setUp's device, and must be set before
        // combinedLogin.
        CmsWrapper.setUniqueUserIdentifier(activate.getUniqueUserIdentifier());
        BCombinedLoginResultWrapper clrw = CmsWrapper.combinedLogin();
        assertEquals("alice", clrw.getAcc().getSc().getUn());
        assertEquals(1, CmsWrapper.getAvailableDomains().getAvailableDomain().size());
    }

    @Test
    public void version8ValidateActivateLoginAndNumberManipulation() throws Exception {
        // The token "oauth-1" maps to alice's number, and the number-manipulation file for
        // example.net has version 2 and the content "<rules/>".
        cms.addAccessToken("oauth-1", Arrays.asList("+15550001"));
        cms.setNumberManipulationFile("example.net", 2, "<rules/>");
        init(CmsWrapper.CMSVersion.version8);
        assertNotNull(CmsWrapper.getToken());

        // Unlike firstAuthenticate in version 6, a failed validateUser returns a wrapper with a
        // false result rather than null.
        assertFalse(CmsWrapper.validateUser("oauth-bad").isOperationResult());
        assertEquals(OperationFailureReasons.ACCESS_DENIED, CmsWrapper.getLastErrorFromCMS().getFailureReason());
        ValidateUserResultWrapper vurw = CmsWrapper.validateUser("oauth-1");
        assertTrue(vurw.isOperationResult());
        assertEquals(Arrays.asList("+15550001"), vurw.getMobileNumbers());

        // Version 8 activates by phone number; a number no user has gives USER_DOES_NOT_EXIST.
        assertFalse(CmsWrapper.activate("+15559999").isOperationResult());
        assertEquals(OperationFailureReasons.USER_DOES_NOT_EXIST, CmsWrapper.getLastErrorFromCMS().getFailureReason());
        BActivateResultWrapperV3 arw = CmsWrapper.activate("+15550001");
        assertTrue(arw.isOperationResult());
        CmsWrapper.setUniqueUserIdentifier(arw.getUniqueUserIdentifier());
        BCombinedLoginResultWrapper clrw = CmsWrapper.combinedLogin();
        assertNotNull(clrw);
        assertEquals("alice", clrw.getAcc().getSc().getUn());

        File file = new File(context.getFilesDir(), "NumberManipulation.xml");
        // Asking with version "-1" fetches the file: the result reports version "2" and the
        // content is written to the given path.
        NumberManipulationResourceResultWrapper nm = CmsWrapper.getNumberManipulationResource("example.net", "-1", file.getPath());
        assertTrue(nm.isOperationResult());
        assertEquals("2", nm.getLanguageVerion());
        assertEquals("<rules/>", new String(Files.readAllBytes(file.toPath())));
        // Asking again with the current version "2" must still report success.
        assertTrue(CmsWrapper.getNumberManipulationResource("example.net", "2", file.getPath()).isOperationResult());
    }
}
