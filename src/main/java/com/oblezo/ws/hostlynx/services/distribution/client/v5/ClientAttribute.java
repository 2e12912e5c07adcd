/*
 * Subclass whose only member is a constructor that forwards a type string and a value string to
 * the base attribute.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientAttribute;

@SuppressWarnings({"UnusedDeclaration"})
public class ClientAttribute extends BClientAttribute
{

    public ClientAttribute(String type, String value) {
        super(type, value);
    }

}
