/*
 * Names four special states, from no connection to failed initialization.
 */
package com.ixlator.android.cmmsclient.data;

enum SpecialType {
	NOT_CONNECTED,
	AUTHENTICATE_ERROR,
	CONNECTION_TIMEOUT,
	INITALIZE_ERROR
}
