package com.ixlator.android.cmmsclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Encapsulates a set of <code>{@link CmmsApiSingleUserRanking}</code>.
 */
public class CmmsApiContactsRanking extends BaseCmmsObject {

    private final List<CmmsApiSingleUserRanking> applicationUserRankings = new ArrayList<CmmsApiSingleUserRanking>();

    /**
     * Constructor
     *
     * @param applicationUserRankings Rankings for application contacts
     */
    public CmmsApiContactsRanking(List<CmmsApiSingleUserRanking> applicationUserRankings) {
        // Copies the caller's list; a null list throws NullPointerException.
        this.applicationUserRankings.addAll(applicationUserRankings);
    }

    /**
     * Retrieve the rankings for application contacts
     *
     * @return Rankings for application contacts
     */
    public List<CmmsApiSingleUserRanking> getApplicationUserRankings() {
        // Read-only view; changes throw UnsupportedOperationException.
        return Collections.unmodifiableList(applicationUserRankings);
    }

}
