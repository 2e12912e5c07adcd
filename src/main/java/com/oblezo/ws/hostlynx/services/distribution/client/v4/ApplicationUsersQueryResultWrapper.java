/*
 * Result type of queryApplicationUsers in the service interface, adding nothing to its base class.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;

public class ApplicationUsersQueryResultWrapper extends BApplicationUsersQueryResultWrapper {
}
