/*
 * Result of the combined login calls; one constructor forwards an authorization token to the base
 * class, and the other implicitly calls the base no-argument constructor.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

public class CombinedLoginResultWrapper extends BCombinedLoginResultWrapper {
    public CombinedLoginResultWrapper(String authorizationToken) {
        super(authorizationToken);
    }
    public CombinedLoginResultWrapper() {
    }
}
