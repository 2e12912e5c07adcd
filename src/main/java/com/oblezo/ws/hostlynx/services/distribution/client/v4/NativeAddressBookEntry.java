/*
 * Address-book entry type accepted in the entry list of ApplicationUsersQueryRequest.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;

public class NativeAddressBookEntry extends BNativeAddressBookEntry{
}
