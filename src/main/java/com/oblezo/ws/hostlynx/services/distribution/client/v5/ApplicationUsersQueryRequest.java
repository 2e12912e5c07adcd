/*
 * Request type whose only member is a constructor. It passes a country string and a list of
 * entries of any BNativeAddressBookEntry subtype straight to the base class.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryRequest;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;

import java.util.List;

@SuppressWarnings({"UnusedDeclaration"})
public class ApplicationUsersQueryRequest extends BApplicationUsersQueryRequest
{


    public ApplicationUsersQueryRequest(String country, List<? extends BNativeAddressBookEntry> addressBookEntries) {
        super(country, addressBookEntries);
    }

}
