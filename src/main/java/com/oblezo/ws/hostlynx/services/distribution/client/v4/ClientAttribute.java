/*
 * Attribute made of a type string and a value string, both handed unchanged to the base
 * constructor.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientAttribute;

public class ClientAttribute extends BClientAttribute {

    public ClientAttribute(String type, String value) {
        super(type, value);
    }
}
