/*
 * Forwards each connectivity broadcast to CmpnsConnectivityIntentService under the same action,
 * and checks whether an active network is connected.
 */
package com.ixlator.android.cmpnsclient.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receives connectivity changes and hands them to CmpnsConnectivityIntentService, which resyncs
 * or closes the push connection.
 */
public class CmpnsConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, CmpnsConnectivityIntentService.class);
        // Copying the action lets the service tell which broadcast arrived.
        service.setAction(intent.getAction());
        context.startService(service);
    }

    public static boolean isConnectionAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a missing active network both count as no connection.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
