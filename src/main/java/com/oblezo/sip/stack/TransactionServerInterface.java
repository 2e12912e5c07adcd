/*
 * Registered per method in SipUserAgent, it receives only requests that no transaction or dialog
 * claimed.
 */
package com.oblezo.sip.stack;

import com.oblezo.sip.stack.transaction.ServerTransaction;

/** A server of one request method: gets each new server transaction of that method. */
public interface TransactionServerInterface
{
	void incomingTransaction(ServerTransaction transaction);
}
