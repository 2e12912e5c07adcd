/*
 * Holds one IPv4 address as text and prints it as "A address".
 */
package com.oblezo.dns;

/** An A record: one IPv4 address of a host. */
public class DNS_ARecord {
    private final String address;

    public DNS_ARecord(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return "A " + address;
    }
}
