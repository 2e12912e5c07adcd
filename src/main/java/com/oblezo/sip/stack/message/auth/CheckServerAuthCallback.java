/*
 * Server-side hook that takes a request with its Digest credential and answers with a boolean.
 */
package com.oblezo.sip.stack.message.auth;

import com.oblezo.sip.stack.message.SipRequest;

/** Server side check of the credential of a request. */
public interface CheckServerAuthCallback
{
	boolean authenticationPassed(SipRequest request, DigestCredential credential);
}
