/*
 * Static helpers with no state. getCurrentWifiConfiguration finds the saved WifiConfiguration for
 * the connection WifiManager reports. getSecurity sorts a configuration into one of the four
 * SECURITY_ constants. A caller checks the first result for null before passing it to the second,
 * because getSecurity reads its fields directly.
 */
package com.oblezo.android.pico.net;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.oblezo.android.infra.AndroidAdapter;

import java.util.List;

/**
 * Wi-Fi helpers for the title bar state: the configuration of the network the device is on, and
 * how that network is secured.
 */
public class NetUtils {

	public static final int SECURITY_NONE = 0;
	public static final int SECURITY_WEP = 1;
	public static final int SECURITY_PSK = 2;
	public static final int SECURITY_EAP = 3;

	/**
	 * The saved configuration of the current Wi-Fi network, matched by network id, or null when not
	 * on Wi-Fi or the network is not among the configured ones.
	 */
	public static WifiConfiguration getCurrentWifiConfiguration() {
		WifiManager wifiManager = (WifiManager) AndroidAdapter.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			return null;
		}
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// WifiInfo reports a network id of -1 when no network is connected.
		if (wifiInfo == null || wifiInfo.getNetworkId() == -1) {
			return null;
		}
		List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
		// getConfiguredNetworks can return null, for example while Wi-Fi is off.
		if (configurations == null) {
			return null;
		}
		for (WifiConfiguration configuration : configurations) {
			if (configuration.networkId == wifiInfo.getNetworkId()) {
				return configuration;
			}
		}
		return null;
	}

	/**
	 * SECURITY_NONE (0) for an open network, else SECURITY_WEP, SECURITY_PSK or SECURITY_EAP.
	 */
	public static int getSecurity(WifiConfiguration config) {
		// Checked in order: PSK, then EAP or 802.1X, then WEP. A configuration allowing both PSK
		// and EAP counts as PSK.
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
			return SECURITY_PSK;
		}
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
			return SECURITY_EAP;
		}
		// WEP is inferred from the first WEP key being set. With no key management bit and no key,
		// the network is open.
		return (config.wepKeys[0] != null) ? SECURITY_WEP : SECURITY_NONE;
	}
}
