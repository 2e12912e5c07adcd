/*
 * Error type carrying one message string, passed unchanged to its base constructor.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;

public class CmsError extends BCmsError {

    public CmsError(String error) {
        super(error);
    }
}
