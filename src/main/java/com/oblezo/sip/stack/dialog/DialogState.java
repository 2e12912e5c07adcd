/*
 * Lists the states a dialog moves through, from its creation until it is terminated.
 */
package com.oblezo.sip.stack.dialog;

/** States of a dialog (RFC 3261 12), with OPENING and MODIFYING for the INVITE/re-INVITE in progress. */
public enum DialogState
{
	CREATED, EARLY, OPENING, OPEN, MODIFYING, TERMINATED
}
