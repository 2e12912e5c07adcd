/*
 * Chooses whether address lookups use DNS, the host resolver, or both in order.
 */
package com.oblezo.dns;

public enum DNSMode {DNS, LOCAL, DNS_LOCAL, LOCAL_DNS};
