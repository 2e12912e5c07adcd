/*
 * Plain enum with no data; each constant is only a tag that callers tell apart.
 */
package com.oblezo.sip.stack.dialog;

/** Why a re-INVITE or UPDATE failed. */
public enum ReinviteFail
{
	CANCELED, AUTHORIZATION, PROCEEDING_TIMEOUT, RESPONSE_TIMEOUT, TRANSPORT_ERROR, RECEIVE_NON_OK
}
