/*
 * Gives the result of application user queries a v6 type and adds nothing to its base.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;

public class ApplicationUsersQueryResultWrapper extends BApplicationUsersQueryResultWrapper {
}
