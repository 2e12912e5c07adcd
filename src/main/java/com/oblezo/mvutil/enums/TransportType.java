package com.oblezo.mvutil.enums;

/**
 * SIP transport as named by the provisioning data and settings ("UDP", "TCP", "TLS").
 */
public enum TransportType {
    UDP, TCP, TLS
}
