/*
 * Empty subclass of the base address book entry, so lists of v5 entries are accepted by
 * ApplicationUsersQueryRequest.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;

@SuppressWarnings({"UnusedDeclaration"})
public class NativeAddressBookEntry extends BNativeAddressBookEntry
{
}
