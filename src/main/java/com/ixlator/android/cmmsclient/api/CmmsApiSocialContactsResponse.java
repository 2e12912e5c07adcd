package com.ixlator.android.cmmsclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Encapsulates a set of <code>{@link CmmsApiSocialApplicationContact}</code> and <code>{@link CmmsApiSocialContact}</code>.
 */
public class CmmsApiSocialContactsResponse extends  BaseCmmsObject {

    private final List<CmmsApiSocialApplicationContact> applicationUsers = new ArrayList<CmmsApiSocialApplicationContact>();
    private final List<CmmsApiSocialContact> nonApplicationUsers = new ArrayList<CmmsApiSocialContact>();

    /**
     * Constructor
     *
     * @param applicationUsers    List of application contacts
     * @param nonApplicationUsers List of regular social contacts
     */
    public CmmsApiSocialContactsResponse(List<CmmsApiSocialApplicationContact> applicationUsers,
                                         List<CmmsApiSocialContact> nonApplicationUsers) {
        // Copies both lists; a null list throws NullPointerException. The two lists are not
        // checked against each other, so a contact may appear in both.
        this.applicationUsers.addAll(applicationUsers);
        this.nonApplicationUsers.addAll(nonApplicationUsers);
    }

    /**
     * Retrieve list of application contacts
     *
     * @return List of application contacts
     */
    public List<CmmsApiSocialApplicationContact> getApplicationUsers() {
        // Read-only view; changes throw UnsupportedOperationException.
        return Collections.unmodifiableList(applicationUsers);
    }

    /**
     * Retrieve list of regular social contacts
     *
     * @return List of regular social contacts
     */
    public List<CmmsApiSocialContact> getNonApplicationUsers() {
        // Read-only view; changes throw UnsupportedOperationException.
        return Collections.unmodifiableList(nonApplicationUsers);
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CmmsApiSocialContactsResponse");
        sb.append("{applicationUsers=").append(applicationUsers);
        sb.append(", nonApplicationUsers=").append(nonApplicationUsers);
        sb.append('}');
        return sb.toString();
    }
}
