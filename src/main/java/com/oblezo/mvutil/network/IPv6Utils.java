package com.oblezo.mvutil.network;

import org.xbill.DNS.Address;

import java.net.InetAddress;

/**
 * Literal IP address helpers for IPv4 and IPv6 (no name lookups).
 */
public class IPv6Utils {

    /**
     * The 4 or 16 bytes of an IPv4 or IPv6 literal (brackets allowed), or null if the string is
     * not a literal address.
     */
    public static byte[] parseIP(String address) {
        if (address == null) {
            return null;
        }
        if (address.indexOf(':') >= 0) {
            return parseIP6(address);
        }
        return Address.toByteArray(address, Address.IPv4);
    }

    /**
     * The 16 bytes of an IPv6 literal (brackets and a %scope allowed), or null.
     */
    public static byte[] parseIP6(String address) {
        if (address == null) {
            return null;
        }
        if (address.startsWith("[") && address.endsWith("]")) {
            address = address.substring(1, address.length() - 1);
        }
        int scope = address.indexOf('%');
        if (scope >= 0) {
            address = address.substring(0, scope);
        }
        return Address.toByteArray(address, Address.IPv6);
    }

    /**
     * The textual address without brackets or scope id.
     */
    public static String toString(InetAddress address) {
        String host = address.getHostAddress();
        int scope = host.indexOf('%');
        return scope >= 0 ? host.substring(0, scope) : host;
    }
}
