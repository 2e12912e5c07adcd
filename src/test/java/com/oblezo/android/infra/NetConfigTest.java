/*
 * Checks how the network state reported by ConnectivityManager and WifiManager turns into
 * NetConfig: its type, local address and DNS servers, plus the Wi-Fi lock. connect() fakes the
 * connectivity state through Robolectric shadows. setUp sets NetConfig's static fallback DNS
 * fields to loopback, so a result built from them is predictable. tearDown releases the Wi-Fi
 * lock, so a lock taken by the Wi-Fi test is not still held in the next test.
 */
package com.oblezo.android.infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.oblezo.mvutil.network.NetworkUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;

// A plain Application: these jobs need only AndroidAdapter's context, not PhApp's start-up.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NetConfigTest {

    private Context context;
    private ConnectivityManager cm;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AndroidAdapter.init(context, false);
        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // These fallback values only show up when the system gives no DNS, as in the mobile test.
        NetConfig.fallbackDns1 = "127.0.0.1";
        NetConfig.fallbackDns2 = "127.0.0.1";
    }

    @After
    public void tearDown() {
        AndroidAdapter.releaseWifiLock();
    }

    /**
     * Marks the given type CONNECTED and active, and the other of Wi-Fi and mobile DISCONNECTED. A
     * value that matches neither, such as -1, leaves no active network at all.
     */
    private void connect(int activeType) {
        NetworkInfo active = null;
        for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
            if (type == activeType) {
                // The arguments are subtype 0, available and connected.
                active = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true);
            }
        }
        shadowOf(cm).setActiveNetworkInfo(active);
        for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
            // The active type reuses the same NetworkInfo object, so the active-network lookup and
            // the per-type lookup agree.
            shadowOf(cm).setNetworkInfo(type, type == activeType ? active
                    : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, false));
        }
    }

    @Test
    public void wifiReportsDhcpAddressesAndTakesTheWifiLock() throws Exception {
        connect(ConnectivityManager.TYPE_WIFI);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;   // 127.0.0.1, first octet in the low byte
        dhcp.dns1 = 0x0200007f;        // 127.0.0.2
        dhcp.dns2 = 0x0300007f;        // 127.0.0.3
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setDhcpInfo(dhcp);

        // Both getNetworkType overloads are exercised: this one takes the context, the mobile test
        // passes the ConnectivityManager.
        assertEquals(NetworkUtils.ConnectionState.WIFI_NETWORK, NetworkUtils.getNetworkType(context));
        assertEquals(ConnectivityManager.TYPE_WIFI, NetworkUtils.getNetworkTypeAsInt(cm));
        // The first update moves the config from nothing to Wi-Fi, so it reports a change.
        assertTrue(AndroidAdapter.updateNetConfig());
        NetConfig nc = AndroidAdapter.getNetConfig();
        assertEquals(NetConfig.Type.WIFI, nc.getType());
        // The local address comes from the DHCP info, not from the host's interfaces.
        assertEquals(InetAddress.getByName("127.0.0.1"), nc.getLocalIP());
        assertEquals(InetAddress.getByName("127.0.0.2"), nc.getDNS1());
        assertEquals(InetAddress.getByName("127.0.0.3"), nc.getDNS2());
        // Updating onto Wi-Fi took exactly one Wi-Fi lock.
        assertEquals(1, shadowOf(wm).getActiveLockCount());
        // The network state has not changed since the last update, so no change is reported.
        assertFalse(AndroidAdapter.updateNetConfig());
    }

    @Test
    public void mobileWithoutSystemDnsUsesTheFallbackSetting() {
        connect(ConnectivityManager.TYPE_MOBILE);
        assertEquals(NetworkUtils.ConnectionState.MOBILE_NETWORK, NetworkUtils.getNetworkType(cm));
        NetConfig nc = NetConfig.get(context);
        // Without DHCP info, the mobile address comes from the host's interfaces, so the expected
        // type depends on the machine running the test.
        if (NetworkUtils.getLocalIPAddress() == null) {
            // a machine without a non-loopback interface: no mobile address, so no network
            assertEquals(NetConfig.Type.NONE, nc.getType());
        } else {
            assertEquals(NetConfig.Type.MOBILE, nc.getType());
            // No DNS is reported for mobile here, so both servers come from the fallback fields
            // set in setUp.
            assertEquals("127.0.0.1", nc.getDNS1().getHostAddress());
            assertEquals("127.0.0.1", nc.getDNS2().getHostAddress());
        }
    }

    @Test
    public void noConnection() {
        // -1 matches neither Wi-Fi nor mobile, so connect() sets no active network.
        connect(-1);
        assertFalse(NetworkUtils.isConnectedToNetwork(context));
        assertEquals(NetworkUtils.ConnectionState.NO_CONNECTION, NetworkUtils.getNetworkType(cm));
        assertEquals(NetConfig.Type.NONE, NetConfig.get(context).getType());
    }
}
