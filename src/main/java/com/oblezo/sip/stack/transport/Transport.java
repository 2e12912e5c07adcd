/*
 * Lists the transports the stack carries SIP over and converts the shared TransportType enum to
 * them.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.enums.TransportType;

/**
 * The Sip transports, supported by the stack.
 *
 */
public enum Transport {
    UDP,
    TCP,
    TLS,
    LOOP;

    public static Transport fromTransportType(TransportType transportType) {
        final Transport transport;

        switch (transportType) {
            case UDP: transport = UDP; break;
            case TCP: transport = TCP; break;
            case TLS: transport = TLS; break;
            // Any TransportType other than UDP, TCP or TLS lands here, so this conversion never
            // yields LOOP.
            default:
                throw new IllegalArgumentException("Invalid transport type enum?! " + transportType);
        }

        return transport;
    }
}
