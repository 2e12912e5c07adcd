/*
 * Transaction states; code compares their ordinals, so their order must stay.
 */
package com.oblezo.sip.stack.transaction;

/** Transaction states of RFC 3261 17. */
public enum TransactionState
{
	CREATED, TRYING, PROCEEDING, COMPLETED, CONFIRMED, TERMINATED
}
