/*
 * Holds a v6 combined login result, which can be created with or without a login request token.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

public class CombinedLoginResultWrapper extends BCombinedLoginResultWrapper {
	
	public CombinedLoginResultWrapper(String loginRequestToken) {
		super(loginRequestToken);
	}
	/**
	 * Leaves the token unset and relies on the base class's no-argument constructor.
	 */
	public CombinedLoginResultWrapper() {
	}
}
