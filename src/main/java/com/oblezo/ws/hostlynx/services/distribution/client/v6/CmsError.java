/*
 * Gives errors a v6 type built from one message string, which is passed to the base constructor.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;

public class CmsError extends BCmsError {
	public CmsError(String msg) {
		super(msg);
	}
}
