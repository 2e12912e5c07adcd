/*
 * Holds a balance as currency, numeric value and expiration, all set once by the constructor and
 * returned unchanged by the getters.
 */
package com.ixlator.android.cmmsclient.api;


/**
 * The balance of the user's account.
 */
public class CmmsApiBalanceInformation extends BaseCmmsObject {

    private String currency;

    /**
     * Stored as a double, so amounts are not exact decimals.
     */
    private double value;

    /**
     * Kept as a string; no parsing or format check happens here.
     */
    private String expiration;

    public CmmsApiBalanceInformation(String currency, double value, String expiration) {
        this.currency = currency;
        this.value = value;
        this.expiration = expiration;
    }

    public String getCurrency() {
        return currency;
    }

    public double getValue() {
        return value;
    }

    public String getExpiration() {
        return expiration;
    }

    @Override
    public String toString() {
        return "CmmsApiBalanceInformation{" + "currency=" + currency + ", " + "value=" + value + ", " + "expiration=" + expiration + "}";
    }
}
