/*
 * Reads the device's current network connection into a value object of connection type, local IP
 * and two DNS servers. get checks WiFi first, then mobile, and otherwise returns a NONE config.
 * WiFi values come from the DHCP info. Mobile values come from the local address and the
 * net.dns1/net.dns2 system properties, falling back to the configured addresses when neither
 * property gives one. Any failure to read the basics yields a NONE config rather than an
 * exception.
 */
package com.oblezo.android.infra;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetConfig {
	static final String TAG="MVNetConfig";

	/**
	 * Mobile fallback DNS servers, used when the system gives none: a setting (OpenDNS
	 * 208.67.222.222 and 208.67.220.220 in the original), pointed at this machine here.
	 */
	public static String fallbackDns1 = "127.0.0.1";
	public static String fallbackDns2 = "127.0.0.1";
	
	/**
	 * The label passed to each constant is returned by getName; toString uses the constant's
	 * name() instead.
	 */
	public enum Type {
		NONE("None"),
		WIFI("WiFi"),
		MOBILE("3G"),
		WIMAX("WiMax"),
		BLUETOOTH("Bluetooth");
		
		private String name;
		
		Type(String name){
			this.name=name;
		}
		
		public String getName(){
			return name;
		}
	};
	
	private final Type type;
	/**
	 * The DNS fields follow the same rule as localIP: null when unknown, and always null for the
	 * NONE config.
	 */
	InetAddress localIP = null; // null means we cannot get it!
	InetAddress dns1    = null;
	InetAddress dns2    = null;
	
	// No internet connection
	NetConfig() {
		type = Type.NONE;
	}
	
	NetConfig(Type type, InetAddress localIP, InetAddress dns1, InetAddress dns2) {
		this.type = type;
		this.localIP = localIP;
		this.dns1 = dns1;
		this.dns2 = dns2;
	}
	
	/**
	 * Configs are equal when types match and each address pair is either both null or equal. For
	 * example, this.dns2 null versus other.dns2 set gives false, and the reverse gives false
	 * through InetAddress.equals(null).
	 */
	@Override
	public boolean equals(Object o) {
	    boolean o_equalsflag = (o instanceof NetConfig);
	    if(o_equalsflag == true){
	    	NetConfig other = (NetConfig) o;
	    	/* it is ok if both LocalIp are null */ 
	    	if( ((localIP == null) && (other.localIP != null)) || ((dns1 == null) && (other.dns1 != null)) || ((dns2 == null) && (other.dns2 != null)) )
	    		o_equalsflag = false;
	    	else if( (type == other.type) && ((localIP == null) || localIP.equals(other.localIP) )  &&  ( (dns1 == null) || dns1.equals(other.dns1) ) && ( (dns2 == null) || dns2.equals(other.dns2))
	    			)
	    		o_equalsflag = true;
	    	else
	    		o_equalsflag = false;
		}
	    return o_equalsflag;
	}
	
	public Type getType() { return type; }
	public InetAddress getLocalIP() { return localIP; }
	public InetAddress getDNS1() { return dns1; }
	public InetAddress getDNS2() { return dns2; }

	public String toString() {
		if(type == Type.NONE)
			return "No network";
		else
			return type.name()+" ip="+localIP+" dns1="+dns1+" dns2="+dns2;
	}
	
	/**
	 * WiFi wins when both networks report connected.
	 */
	public static NetConfig get(Context context) {
		// get network conditions. If wifi is connected get it. else if cellular is connected, get it
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo infoWiFi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI); 
		NetworkInfo info3g = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); 

		if (infoWiFi.isConnected()) {
			return getWiFi(context);
		}
		else if (info3g.isConnected()) {
			return get3G(context);
		}
		else {
			// No Internet connection
			return new NetConfig();
		}
	}
	
	private static NetConfig get4G(Context context) {
		//TODO: implement 4G when it is available
		return null;
	}
	
	/**
	 * Returns NONE if the WiFi manager or its DHCP info is unavailable; the integer fields are
	 * converted through NetworkUtils.intToIP.
	 */
	private static NetConfig getWiFi(Context context) {
		Log.d(TAG, "WiFi is connected");
		
		// WiFi - we can get everything via getDhcpInfo
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wm == null) {
			Log.e(TAG, "cannot get wifi manager");
			return new NetConfig();
		}
		
		DhcpInfo di = wm.getDhcpInfo();
		Log.d(TAG, "dhcpInfo="+di);
		if (di == null) {
			Log.e(TAG, "cannot get dhcpInfo");
			return new NetConfig();
		}

		InetAddress localIP = NetworkUtils.intToIP(di.ipAddress);
		InetAddress dns1    = NetworkUtils.intToIP(di.dns1);
		InetAddress dns2    = NetworkUtils.intToIP(di.dns2);
		Log.d(TAG, "WiFi "+di);
		return new NetConfig(Type.WIFI, localIP, dns1, dns2);
	}
	
	/**
	 * Without a local address it returns NONE at once, before any DNS lookup.
	 */
	private static NetConfig get3G(Context context) {
		// Mobile
		InetAddress localIP = NetworkUtils.getLocalIPAddress();
		if (localIP == null) {
			Log.e(TAG, "cannot get 3G local IP");
			return new NetConfig();
		}
		
		InetAddress dns1 = null;
		InetAddress dns2 = null;
		
		try {
			// DNS1
			String sDns1 = NetworkUtils.getSystemProp("net.dns1");
			String sDns2 = NetworkUtils.getSystemProp("net.dns2");
			Log.d(TAG, "getprop net.dns1="+sDns1+" net.dns2="+sDns2);
			
			if (sDns1 != null && sDns1.length()>0) {
				dns1 = InetAddress.getByName(sDns1);
			}
			if (sDns2 != null && sDns2.length()>0) {
				dns2 = InetAddress.getByName(sDns2);
			}
			
		} catch (Exception e1) {
			Log.e(TAG, "cannot get system 3G dns", e1);
		}
		
		try {
			// The fallback applies only when both properties are missing or unparsable; if just
			// one was read, the other stays null.
			if (dns1 == null && dns2 == null) {
				Log.w(TAG, "cannot get DNS from system property, so use the fallback DNS instead");
                // Numeric addresses, so getByName parses them without a network lookup.
                dns1 = InetAddress.getByName(fallbackDns1);
                dns2 = InetAddress.getByName(fallbackDns2);
			}
		} catch (UnknownHostException e) {
			Log.e(TAG, "cannot resolve", e);
			return new NetConfig();
		}

		return new NetConfig(Type.MOBILE, localIP, dns1, dns2);
	}
	
	/**
	 * This is the way to get MAC address!
	 */
	public static String getWifitMacAddress()
	{
		// Reads the MAC address from the current connection info, using the application context
		// held by AndroidAdapter.
		WifiManager wifiMan = (WifiManager) AndroidAdapter.getContext().getSystemService(Context.WIFI_SERVICE);  
		WifiInfo wifiInf = wifiMan.getConnectionInfo(); 
		
		return wifiInf.getMacAddress();
	}
}
