/*
 * Holds the process-wide Android Context and the intent-service flag set by init, and tracks the
 * current network state. updateNetConfig reads a fresh NetConfig, remembers it, reports whether it
 * changed, and keeps a WiFi lock held only while the network type is WIFI. The is-network queries
 * read the stored config, so updateNetConfig must have run at least once before they are used.
 * init must run before any method that uses the context.
 */
package com.oblezo.android.infra;

import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiManager;

import com.oblezo.mvutil.Log;

public class AndroidAdapter {

    static final String TAG = "MVAdapter";
    
    private static Context context;
    private static boolean useIntentService;
    
    public static Resources originalResources;
    
    public static void init(Context _context, boolean _useIntentService) {
        context = _context;
        useIntentService = _useIntentService;
    }

    public static Context getContext() {
        return context;
    }
    
    public static boolean useIntentService() {
        return useIntentService;
    }
    
    private static NetConfig lastNetConfig;
    public static synchronized boolean updateNetConfig() {
        NetConfig netConfig = NetConfig.get(getContext());
        // The result is true whenever the fresh config does not equal the stored one; the stored
        // value is replaced either way.
        boolean rv = !netConfig.equals(lastNetConfig);
        if (rv) {
            Log.d(TAG, "network changed: " + lastNetConfig + " --> " + netConfig);
        }
        lastNetConfig = netConfig;
        // Reads the config just stored above, so the lock follows the latest network type.
        if (getNetConfig().getType() == NetConfig.Type.WIFI) {
            acquireWifiLock();
        } else {
            releaseWifiLock();
        }
        return rv;
    }
    
    public static NetConfig getNetConfig() {
        return lastNetConfig;
    }
    
    public static boolean isNetworkAvailable() {
        return getNetConfig().getType() != NetConfig.Type.NONE;
    }
    
    public static boolean isNetwork3G () {
        return getNetConfig().getType() == NetConfig.Type.MOBILE;
    }
    
    public static boolean isNetWorkWiFi () {
        return getNetConfig().getType() == NetConfig.Type.WIFI;
    }
    
    public static synchronized boolean isWifiEnabled() {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiMgr.isWifiEnabled();
    }
    
    public static synchronized void enableWifi(boolean b) {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiMgr.setWifiEnabled(b);
    }
    
    private static WifiManager.WifiLock wifiLock;
    public static synchronized void acquireWifiLock() {
        if (wifiLock == null) {
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiMgr.createWifiLock("wifilock");
        }
        // Acquires only when not already held, so repeated updateNetConfig calls on WiFi do not
        // stack acquisitions.
        if (!wifiLock.isHeld()) {
            Log.d(TAG, "acquire Wifi lock");
            wifiLock.acquire();
        }
    }
    
    public static synchronized void releaseWifiLock() {
        if (wifiLock != null) {
            if (wifiLock.isHeld()) {
                Log.d(TAG, "release Wifi lock");
                wifiLock.release();
                // The reference is dropped after release, so the next acquireWifiLock creates a
                // new lock.
                wifiLock = null;
            }
        }
    }
}
