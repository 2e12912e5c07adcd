package com.oblezo.miniphone;

/**
 * Call back interface for MWI events. The application 
 * can obtain these events by definition of this object and it's registering
 * to {@link com.oblezo.miniphone.Phone}.
 */
public interface MWICallback {
    /**
     * Account for this callback received MWI (Message Waiting Indication)
     * notification. 
     * @param account notification for this account
     * @param mwiParser parsed MWI data
     */
    public void mwiNotification(Account account, MWIParser mwiParser);
}
