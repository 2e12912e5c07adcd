/*
 * Causes attached to a state change: normal start, timeouts, non-2xx responses, BYE, cancellation
 * and transport failure.
 */
package com.oblezo.sip.stack.dialog;

/** The cause that goes with a dialog state change. */
public enum DialogSubstate
{
	INIT, PROCEEDING_TIMEOUT, RESPONSE_TIMEOUT, REINV_RESPONSE_TIMEOUT, SEND_NON_OK, RECEIVE_NON_OK,
	SEND_BYE, RECEIVE_BYE, CANCELED, TRANSPORT_ERROR
}
