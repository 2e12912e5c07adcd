/*
 * On any broadcast, whatever its action or extras, asks the shared XMPP adapter to reopen its
 * connection.
 */
package com.oblezo.android.engine.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class XMPPAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		XMPPAdapter.getInstance().reopenConnection();
	}
}
