/*
 * Empty subclass of the base query result, used as the return type of the v5 queryApplicationUsers
 * call.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;

@SuppressWarnings({"UnusedDeclaration"})
public class ApplicationUsersQueryResultWrapper extends BApplicationUsersQueryResultWrapper
{
}
