/*
 * Follows the same interception flow as its parent, with one difference: the forwarded broadcast
 * carries REMOTE_CALL set to true.
 */
package com.oblezo.android.pico;

/**
 * The interception activity for a remote SIP account (enabled by OutCallReceiver only when the CMS
 * names a remote SIP account server): the call is handed on marked as a remote call.
 */
public class CallVideoInterceptionActivity extends CallInterceptionActivity {

	@Override
	protected boolean isRemoteCall() {
		return true;
	}
}
