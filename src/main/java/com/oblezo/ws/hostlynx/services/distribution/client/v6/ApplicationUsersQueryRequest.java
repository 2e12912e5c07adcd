/*
 * Holds a v6 request to query application users, built from a country prefix and a native address
 * book list.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryRequest;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;

import java.util.List;

public class ApplicationUsersQueryRequest extends BApplicationUsersQueryRequest {

	/**
	 * The wildcard list type accepts a list of any BNativeAddressBookEntry subtype, such as the v6
	 * NativeAddressBookEntry, and both arguments go unchanged to the base constructor.
	 */
	public ApplicationUsersQueryRequest(String countryPrefix,
			List<? extends BNativeAddressBookEntry> nativeAddressBook) {
		super(countryPrefix, nativeAddressBook);
	}

}
