/*
 * The constant names are lowercase, so name() yields the attribute text directly.
 */
package com.oblezo.sdp.util;

/** Values of the SDP a=setup attribute for TCP media (RFC 4145). */
public enum TCPSetup
{
    active, passive, actpass, holdconn
}
