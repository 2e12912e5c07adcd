/*
 * Sets up a real SIP call inside Robolectric. kamailio and a far-end phone logged in as bob start
 * once for the class. The test itself brings up the audio engine service, the phone engine and
 * alice's account over UDP against that kamailio. Once alice is registered and bob's call has
 * produced one session, a CONNECTIVITY_ACTION broadcast with a disconnected Wi-Fi NetworkInfo goes
 * to the manifest receivers. The test then checks that the session list is empty and that bob sees
 * the call end. After each test, all calls are hung up and the engine service is destroyed.
 */
package com.oblezo.android.pico.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.codec.CodecUtils;
import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.media.service.AudioEngineService;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.miniphone.FarEndPhone;
import com.oblezo.miniphone.Phone;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;

import testsupport.Kamailio;

/**
 * CONNECTIVITY_CHANGE with the network gone, sent to the manifest's EventsReceiver while a call
 * rings (bob on kamailio calls alice), hangs the call up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventsReceiverHangupTest {

    /**
     * Static because they are started in BeforeClass and stay up for the whole class.
     */
    private static Kamailio kamailio;
    private static FarEndPhone bob;
    /**
     * Per test; stopPhone destroys it, and it stays null if the test fails before building the
     * service.
     */
    private ServiceController<AudioEngineService> engine;

    @BeforeClass
    public static void startServers() throws Exception {
        kamailio = new Kamailio();
        kamailio.start();
        bob = new FarEndPhone();
        bob.start(kamailio.port(), Kamailio.BOB, Kamailio.BOB_PASSWORD);
    }

    @AfterClass
    public static void stopServers() throws Exception {
        // The null checks let teardown run even when startServers failed partway.
        if (bob != null) bob.stop();
        if (kamailio != null) kamailio.stop();
    }

    @After
    public void stopPhone() {
        // Calls are hung up while the engine still exists, and the looper is idled so the hangup's
        // main-thread work runs before the service is destroyed.
        MVPhoneCommands.hangupAll();
        shadowOf(Looper.getMainLooper()).idle();
        if (engine != null) engine.destroy();
    }

    /**
     * Polls every 50 ms for up to 30 seconds, idling the main looper each round so posted
     * callbacks run; the final assertTrue checks once more, so a timeout fails the test.
     */
    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    @Test
    public void lostNetworkHangsUpTheCall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidAdapter.init(app, false);
        engine = Robolectric.buildService(AudioEngineService.class).create();
        // The binder of the service built in this process is registered for its component, so
        // startAudioService's bind receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioEngineService.class),
                engine.get().onBind(new Intent()));
        AudioEngineConnection.startAudioService();
        shadowOf(Looper.getMainLooper()).idle();
        BSimplifiedBasicClientConfiguration cc = new BSimplifiedBasicClientConfiguration();
        // A login result allowing all networks is assigned straight to LoginManager's static clrw,
        // as if a CMMS login had returned it.
        cc.setCpl(DistributionEnums.ConnectionPolicy.ALL_NETWORKS);
        LoginManager.clrw = new BCombinedLoginResultWrapper();
        LoginManager.clrw.setCc(cc);
        Prefs.setEnableApllicationOnModeChange(true);
        MVPhoneCommands.initPhone();
        // Codecs come from the app's supported_codec_list resource.
        CodecUtils.setCodecsForStandAlone(R.array.supported_codec_list, false, false);
        // Both addresses passed here are kamailio's host, and the transport is UDP.
        MVPhoneCommands.setNet(Transport.UDP, InetAddress.getByName(Kamailio.HOST), InetAddress.getByName(Kamailio.HOST), null);
        MVPhoneCommands.updateAccount(Kamailio.ALICE, Kamailio.ALICE, Kamailio.ALICE_PASSWORD, "Alice",
                Kamailio.DOMAIN + ":" + kamailio.port(), Transport.UDP, Kamailio.HOST, kamailio.port());
        // login returns before registration completes, so the wait below blocks until the engine
        // reports it.
        Phone.instance().login(MVPhoneCommands.getAccount(), true);
        waitFor(() -> MVPhoneCommands.isRegistered());
        // bob dials alice through kamailio, and the incoming call shows up as the single session
        // counted by getSessions.
        bob.send("call alice");
        waitFor(() -> MVPhoneCommands.getSessions().size() == 1);

        LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
        NetworkInfo gone = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, gone));
        // Idling runs the receiver on the main thread, so the session count can be checked right
        // after.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, MVPhoneCommands.getSessions().size());
        // bob must report the call terminated, which shows the hangup went out over SIP and did
        // not only clear the local session list.
        bob.await("terminated", 30);
    }
}
