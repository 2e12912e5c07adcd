/*
 * Checks the SIP stack's network state through MVPhoneCommands, which is static and shared by
 * every test in the class. That is why each test starts with initPhone and ends with clearNet:
 * without clearNet, a listen point opened by one test would still be set when the next test runs.
 */
package com.oblezo.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.sip.stack.transport.Transport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.net.InetAddress;

/**
 * The SIP stack's network set-up: setNet opens the listen point and hands the DNS servers (the
 * device's and the extra_dns_servers setting) to dnsjava; stopping SipPhoneService closes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SipPhoneServiceTest {

    @Before
    public void initPhone() throws Exception {
        // The adapter has to be initialised with the Robolectric application before initPhone, so
        // the phone commands have a context to work with.
        AndroidAdapter.init(RuntimeEnvironment.getApplication(), false);
        MVPhoneCommands.initPhone();
    }

    @After
    public void clearNet() throws Exception {
        // Runs after every test, including one that failed, so isNetInitialized starts out false
        // for the next test.
        MVPhoneCommands.clearNet();
    }

    @Test
    public void setNetAddsTheExtraDnsServersOfTheSetting() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        // The address given as the third argument comes first in the comma-separated dns.server
        // property, followed by 127.0.0.1. That is the order dnsjava reads.
        assertTrue(MVPhoneCommands.setNet(Transport.UDP, local, InetAddress.getByName("127.0.0.3"), null));
        assertEquals("127.0.0.3,127.0.0.1", System.getProperty("dns.server"));
    }

    @Test
    public void stoppingTheServiceClosesTheListenPoint() throws Exception {
        MVPhoneCommands.setNet(Transport.UDP, InetAddress.getByName("127.0.0.1"), null, null);
        // create() runs the service's onCreate, which must leave the listen point from setNet
        // open. destroy() then runs onDestroy, which closes it.
        ServiceController<SipPhoneService> service = Robolectric.buildService(SipPhoneService.class).create();
        assertTrue(MVPhoneCommands.isNetInitialized());

        service.destroy();
        assertFalse(MVPhoneCommands.isNetInitialized());
    }
}
