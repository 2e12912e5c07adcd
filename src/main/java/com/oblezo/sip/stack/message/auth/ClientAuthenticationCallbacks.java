/*
 * Single-method callback that maps a realm name to a SecurityTriad.
 */
package com.oblezo.sip.stack.message.auth;

/** Gives the credentials for a realm when a request is challenged. */
public interface ClientAuthenticationCallbacks
{
	SecurityTriad getSecurityTriad(String realm);
}
