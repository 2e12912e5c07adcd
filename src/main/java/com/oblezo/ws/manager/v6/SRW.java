/*
 * Adapts the v6 SignupResultWrapper to BaseSRW by passing it straight to the superclass
 * constructor.
 */
package com.oblezo.ws.manager.v6;

import com.oblezo.ws.hostlynx.services.distribution.client.v6.SignupResultWrapper;
import com.oblezo.ws.manager.BaseSRW;

public class SRW extends BaseSRW {

    public SRW(SignupResultWrapper sr) {
        super(sr);
    }
}
