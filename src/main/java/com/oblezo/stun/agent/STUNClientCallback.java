/*
 * Receives a client's single outcome, either the parsed reply or a timeout, together with the
 * caller's userData.
 */
package com.oblezo.stun.agent;

import com.oblezo.stun.message.STUNMessage;

public interface STUNClientCallback
{
	public void response(STUNMessage response, Object userData);

	public void responseTimeout(Object userData);
}
