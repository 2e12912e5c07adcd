/*
 * Holds a v6 name and value attribute, and the constructor passes both strings straight to the
 * base.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientAttribute;

public class ClientAttribute extends BClientAttribute {
	public ClientAttribute(String name, String value) {
		super(name, value);
	}
}
