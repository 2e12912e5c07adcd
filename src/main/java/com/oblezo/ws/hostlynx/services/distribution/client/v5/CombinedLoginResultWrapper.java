/*
 * Result type of both combinedLogin overloads and of combinedLoginWithUiInfo. It offers two
 * constructors, one empty and one that passes an authorization token string to the base class.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

@SuppressWarnings({"UnusedDeclaration"})
public class CombinedLoginResultWrapper extends BCombinedLoginResultWrapper
{

    public CombinedLoginResultWrapper(String authorizationToken) {
        super(authorizationToken);
    }

    public CombinedLoginResultWrapper() {
    }

}
