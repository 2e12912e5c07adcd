/*
 * Adds nothing of its own; all token result state and behaviour come from the v4 base class.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6.token;

import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;

public class TokenResultWrapper extends BTokenResultWrapper {
}
