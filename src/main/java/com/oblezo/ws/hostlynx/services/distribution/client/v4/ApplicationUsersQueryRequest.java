/*
 * Query request that passes a country string and a list of address-book entries unchanged to its
 * base constructor; the wildcard type accepts a list of any entry subclass, such as
 * NativeAddressBookEntry.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryRequest;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;

import java.util.List;

public class ApplicationUsersQueryRequest extends BApplicationUsersQueryRequest {

    public ApplicationUsersQueryRequest(String country, List<? extends BNativeAddressBookEntry> entries) {
        super(country, entries);
    }
}
