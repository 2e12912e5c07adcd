package com.ixlator.android.cmmsclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Encapsulates a set of <code>{@link com.ixlator.android.cmmsclient.api.CmmsApiApplicationUserAddressBookEntry}</code>.
 *
 * Application user are users that are also subscribers to the service.
 */
public class CmmsApiAddressBookSyncResponse extends BaseCmmsObject {

    private final List<CmmsApiApplicationUserAddressBookEntry> entries = new ArrayList<CmmsApiApplicationUserAddressBookEntry>();

    /**
     * Constructor for json serialization into an instance
     *
     * @param entries List of application contacts
     */
    public CmmsApiAddressBookSyncResponse(List<CmmsApiApplicationUserAddressBookEntry> entries) {
        // Copies the caller's list, so later changes to it do not reach this object. A null list
        // throws NullPointerException, and the entry objects themselves are shared.
        this.entries.addAll(entries);
    }

    /**
     * Retrieve the list of contacts
     *
     * @return List of application contacts
     */
    public List<CmmsApiApplicationUserAddressBookEntry> getEntries() {
        // Read-only view over the copy; trying to change it throws UnsupportedOperationException.
        return Collections.unmodifiableList(entries);
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CmmsApiAddressBookSyncResponse");
        sb.append("{entries='").append(entries).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
