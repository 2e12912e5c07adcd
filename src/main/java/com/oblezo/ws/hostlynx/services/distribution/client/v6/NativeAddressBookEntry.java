/*
 * Gives address book entries a v6 type, usable in the list argument of
 * ApplicationUsersQueryRequest.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;

public class NativeAddressBookEntry extends BNativeAddressBookEntry {
}
