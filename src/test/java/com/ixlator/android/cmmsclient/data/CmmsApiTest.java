package com.ixlator.android.cmmsclient.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.ixlator.android.cmmsclient.api.CmmsApiAddressBookSyncResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiBlackListManipulationInstruction;
import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiRawAddressBookEntry;
import com.ixlator.android.cmmsclient.api.CmmsApiResourceAllocation;
import com.ixlator.android.cmmsclient.api.CmmsApiSignupResponse;
import com.oblezo.standin.cmms.CmmsStandInServer;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The CMMS jobs through CmmsApi as the Paltel/SBB/Pelephone/Peerless logins and SocialManager
 * call it, against the CMMS stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CmmsApiTest {

    private CmmsStandInServer cmms;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        cmms = new CmmsStandInServer("example.net");
        cmms.setSipServer("127.0.0.1", 5070);
        cmms.addSubscriber("+97250001");
        cmms.addSubscriber("+97250002");
        cmms.start(0);
        // The URL takes the port from getPort() after start(0), so this call must follow start.
        // The eleventh argument is false here; firstInitThatKeepsTheUrlPosition repeats init with
        // true.
        CmmsApi.init(context, new String[] { "http://127.0.0.1:" + cmms.getPort() }, "Paltel", "en", 1, 0, 0,
            "provider", "vendor", "Android", false, false, "v1.0");
    }

    @After
    public void tearDown() {
        // CmmsApi's domain name is static. balanceWithADomainName sets it, and without this reset
        // the later tests would keep it.
        CmmsApi.setDomainName(null);
        cmms.stop();
    }

    /** Validation by SMS code, signup and login, as PaltelLoginHandler chains them. */
    private CmmsApiSignupResponse signUp(String phone) throws Exception {
        CmmsApi.validateMobileNumber("-", phone, "IL", "en", false, "SMS", phone, "", "");
        return CmmsApi.signup(cmms.sentCodes.get(phone));
    }

    @Test
    public void validateSignUpLoginAndPushToken() throws Exception {
        CmmsApiSignupResponse signup = signUp("+97250001");
        assertEquals("+97250001", signup.getPhoneNumber());
        assertEquals(signup.getUsername(), CmmsApi.getUserName());

        CmmsApiLoginResponse login = CmmsApi.login();
        // The login's first resource must be the SBC at the SIP address given in setUp, and the
        // first service's password attribute must equal the password from signup.
        CmmsApiResourceAllocation sbc = login.getResources().get(0);
        assertEquals("com.ixlator.resource.voip.sbc", sbc.getResourceType());
        assertEquals("127.0.0.1", sbc.getIp());
        assertEquals(5070, sbc.getPort());
        assertEquals(signup.getPassword(), login.getServices().get(0).getAttribute("com.ixlator.cmms.application.call.authentication.password"));

        CmmsApi.updatePushToken("push-9");
        assertEquals("push-9", cmms.getSubscriber("+97250001").pushToken);
        assertEquals("EUR", CmmsApi.getBalance().getCurrency());
        assertEquals("example.net", CmmsApi.getDomainList().getDomainListObjects().get(0).getDomainName());
    }

    /** A service's attributes written out as JSON read back as the same attributes. */
    @Test
    public void serviceAttributesSurviveTheirJson() throws Exception {
        ServiceDefinition service = new ServiceDefinition("com.ixlator.cmms.service.call",
            Collections.singletonMap("codec", "PCMU"));
        // Writes the service out as a JSON string and rebuilds it through the JSONObject
        // constructor; the codec attribute must come back as PCMU.
        assertEquals("PCMU", new ServiceDefinition(new JSONObject(service.toJsonString())).getAttribute("codec"));
    }

    @Test
    public void firstInitThatKeepsTheUrlPosition() throws Exception {
        // Clearing the CMMSAPI preferences makes this the first init on the device; the call
        // differs from setUp's only in its eleventh argument, true.
        context.getSharedPreferences("CMMSAPI", Context.MODE_PRIVATE).edit().clear().commit();
        CmmsApi.init(context, new String[] { "http://127.0.0.1:" + cmms.getPort() }, "Paltel", "en", 1, 0, 0,
            "provider", "vendor", "Android", true, false, "v1.0");
        assertEquals("+97250001", signUp("+97250001").getPhoneNumber());
    }

    @Test
    public void balanceWithADomainName() throws Exception {
        signUp("+97250001");
        CmmsApi.setDomainName("example.net");
        assertEquals("EUR", CmmsApi.getBalance().getCurrency());
    }

    @Test
    public void wrongValidationCodeIsRefused() throws Exception {
        CmmsApi.validateMobileNumber("-", "+97250001", "IL", "en", false, "SMS", "+97250001", "", "");
        // Uses 0000 unless that is the real code, and 0001 if it is, so the submitted code always
        // differs from the one sent.
        String wrong = cmms.sentCodes.get("+97250001").equals("0000") ? "0001" : "0000";
        try {
            CmmsApi.signup(wrong);
            fail("signup with a wrong code");
        } catch (JsonManagerException e) {
            assertEquals(403, e.httpStatusCode);
        }
    }

    @Test
    public void addressBookSyncFindsApplicationUsersAndBlackList() throws Exception {
        // Both numbers are registered so that 0002 is an application user; 0001 signs up last, so
        // it is the account doing the sync.
        signUp("+97250002");
        signUp("+97250001");
        // Only Bob's number belongs to a subscriber. The sync therefore returns a single entry,
        // matched back by native id 7, and drops Eve's number.
        CmmsApiRawAddressBookEntry friend = new CmmsApiRawAddressBookEntry(7, "Bob", "", "",
            new ArrayList<String>(), Arrays.asList("+97250002"));
        CmmsApiRawAddressBookEntry stranger = new CmmsApiRawAddressBookEntry(8, "Eve", "", "",
            new ArrayList<String>(), Arrays.asList("+97259999"));
        CmmsApiAddressBookSyncResponse sync = CmmsApi.checkAddressBookRecords(true, Arrays.asList(friend, stranger), null, null);
        assertEquals(1, sync.getEntries().size());
        assertEquals(7, sync.getEntries().get(0).getNativeEntryId());
        // The server-side user id of that entry is the one the block instruction names.
        long bobId = sync.getEntries().get(0).getUserId();

        CmmsApi.performBlackListManipulation(Collections.singletonList(new CmmsApiBlackListManipulationInstruction(bobId,
            "+97250002", true, false, "USER", null, null, null)));
        List<CmmsApiBlackListManipulationInstruction> blocked = CmmsApi.getBlackListStatus();
        assertEquals(1, blocked.size());
        assertTrue(blocked.get(0).isBlockCall());
    }

    @Test
    public void blackListKeepsALocalNumber() throws Exception {
        signUp("+97250001");
        // A number without a country prefix, for user id 9, must come back from the black list
        // unchanged.
        CmmsApi.performBlackListManipulation(Collections.singletonList(new CmmsApiBlackListManipulationInstruction(9,
            "0501234567", true, false, "USER", null, null, null)));
        assertEquals("0501234567", CmmsApi.getBlackListStatus().get(0).getPrimaryPhoneNumber());
    }

    @Test
    public void socialConnectContactsAndDisconnect() throws Exception {
        signUp("+97250002");
        signUp("+97250001");
        // Bob's social friend carries a subscriber's number and Eve's carries none, which gives
        // one application user and one non-application user below.
        cmms.addSocialFriend("FACEBOOK", "fb-bob", "Bob", "+97250002");
        cmms.addSocialFriend("FACEBOOK", "fb-eve", "Eve", null);
        CmmsApi.connectSocialNetwork("FACEBOOK", "fb-token");
        assertEquals("FACEBOOK", CmmsApi.socialNetworkConnectionCompleted("FACEBOOK").getType());
        SocialContactsResponse contacts = CmmsApi.getSocialContactsPaging("FACEBOOK", "ALL", 0, 100);
        assertEquals(1, contacts.getApplicationUsers().size());
        assertEquals("fb-bob", contacts.getApplicationUsers().get(0).getSocialContact().getSocialId());
        assertEquals(1, contacts.getNonApplicationUsers().size());
        CmmsApi.disconnectSocialNetwork("FACEBOOK");
        try {
            CmmsApi.getSocialContactsPaging("FACEBOOK", "ALL", 0, 100);
            fail("contacts of a disconnected network");
        } catch (JsonManagerException e) {
            assertEquals(404, e.httpStatusCode);
        }
    }

    @Test
    public void popupClientStatusSmsCallInfoAndUserByImei() throws Exception {
        CmmsApiSignupResponse signup = signUp("+97250001");
        String user = signup.getUsername();
        // The popup starts unsigned for a new user and signPopup flips it; client status 2 is
        // stored and read back as given.
        assertFalse(CmmsApi.getPopup(user).popupSigned);
        assertTrue(CmmsApi.signPopup(user));
        assertTrue(CmmsApi.getPopup(user).popupSigned);
        assertTrue(CmmsApi.updateClientStatus(user, 2));
        assertEquals(2, CmmsApi.getClientStatus(user));

        assertTrue(CmmsApi.sendSms(user, "+97250002", "hello"));
        assertEquals("hello", cmms.sentSms.get(0)[2]);

        cmms.addCallInfo("push-3", "call-1", "+97250002", 1000L);
        assertEquals("+97250002", CmmsApi.getCallInfo("push-3", user).getCallInfo().get(0).getCaller());

        assertTrue(CmmsApi.getUserCredentials(cmms.getSubscriber("+97250001").imei));
        assertEquals(user, CmmsApi.getUserName());
    }

    /** An empty call-info body is an error, not a reply without calls. */
    @Test(expected = JsonManagerException.class)
    public void emptyCallInfoBodyIsAnError() throws Exception {
        // Built locally as a 200 reply whose body is zero bytes and handed to the manager with no
        // network call; the test passes only if getJsonObject throws.
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.setEntity(new StringEntity(""));
        ((CmmsManager) CmmsManager.getInstance(context, false)).getJsonObject(response);
    }
}
