/*
 * Gives the v5 token result its own type name; all state and behavior come from the v4 base class.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5.token;

import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;

public class TokenResultWrapper extends BTokenResultWrapper {
}
