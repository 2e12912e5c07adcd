/*
 * Namespace class that only groups enums. valueOf on an unknown name throws
 * IllegalArgumentException, so a server value not listed here makes JSON parsing that reads it
 * fail.
 */
package com.oblezo.ws.hostlynx.services.distribution;

/**
 * Enumerations of the distribution service. The constant names are the values sent on the wire
 * (Hessian enum names and the JSON strings read with valueOf).
 */
public class DistributionEnums {

    public enum ConnectionPolicy {
        USER_CONTROLLED, WIFI_ONLY, MOBILE_ONLY, ALL_NETWORKS
    }

    public enum AutoStartupMode {
        ENABLED, DISABLED, USER_CONTROLLED
    }

    /**
     * Read from JSON by ContentPageDescription and ContentPageUpdate through valueOf.
     */
    public enum ContentPageType {
        HELP, ABOUT
    }

    public enum DtmfSendMode {
        RTP_INBAND, RTP_OUTOFBAND, SIP_INFO
    }

    public enum FeatureTransportTypes {
        SIP, WEBSERVICES
    }

    public enum ApnSelectionPolicy {
        USER_CONTROLLED, AUTOMATIC
    }

    public enum MobileTransports {
        GPRS, EDGE, UMTS, HSPA, LTE
    }

    public enum NetworkType {
        WIFI, MOBILE
    }

    public enum PresenceTypes {
        NONE, SIP, XMPP
    }

    public enum TwoStageDialingDeliveryMethod {
        SIP, SMS, DTMF
    }
}
