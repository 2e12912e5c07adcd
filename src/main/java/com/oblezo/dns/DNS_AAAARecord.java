/*
 * Holds one IPv6 address as text and prints it in a zone-file-like "AAAA address" form.
 */
package com.oblezo.dns;

/** An AAAA record: one IPv6 address of a host. */
public class DNS_AAAARecord {
    private final String address;

    public DNS_AAAARecord(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return "AAAA " + address;
    }
}
