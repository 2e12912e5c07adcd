package com.ixlator.android.cmmsclient.api;

/**
 * Represents a single entry on an ranking
 */
public class CmmsApiSingleUserRanking extends BaseCmmsObject {

    private final long userId;
    private final String primaryPhoneNumber;
    private final int currentRanking;

    /**
     * Constructor
     *
     * @param userId         Associated user identification
     * @param primaryPhoneNumber  The primary number in e164 format of associated user
     * @param currentRanking Desired ranking for this user
     */
    public CmmsApiSingleUserRanking(long userId, String primaryPhoneNumber, int currentRanking) {
        // Stored unchecked; any int ranking is accepted, including zero and negatives.
        this.userId = userId;
        this.primaryPhoneNumber = primaryPhoneNumber;
        this.currentRanking = currentRanking;
    }

    /**
     * Retrieve associated user identification
     *
     * @return user identification
     */
    public long getUserId() {
        return userId;
    }

    /**
     * Resloves the primary number
     *
     * @return primary phone number in e164 format
     */
    public String getPrimaryPhoneNumber() {
        return primaryPhoneNumber;
    }

    /**
     * Retrieve desired ranking for this user
     *
     * @return desired ranking for this user
     */
    public int getCurrentRanking() {
        return currentRanking;
    }

    /**
     * With userId 42, a null number and ranking 3, this prints CmmsApiSingleUserRanking{userId=42,
     * primaryPhoneNumber='null', currentRanking=3}.
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CmmsApiSingleUserRanking");
        sb.append("{userId=").append(userId);
        sb.append(", primaryPhoneNumber='").append(primaryPhoneNumber).append('\'');
        sb.append(", currentRanking=").append(currentRanking);
        sb.append('}');
        return sb.toString();
    }

}
