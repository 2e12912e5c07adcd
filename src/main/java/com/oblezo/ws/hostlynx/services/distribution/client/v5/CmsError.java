/*
 * Subclass whose only member is a constructor that passes an error string to the base error class.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;

@SuppressWarnings({"UnusedDeclaration"})
public class CmsError extends BCmsError
{

    public CmsError(String error) {
        super(error);
    }

}
