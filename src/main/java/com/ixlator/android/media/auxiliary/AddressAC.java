/*
 * Mutable holder for a host string, two port numbers and a Tos byte; each setter overwrites one
 * field with no range check, and each getter returns it unchanged.
 */
package com.ixlator.android.media.auxiliary;

public class AddressAC
{

    private String IPHost;
    private int RTPPort;
    private int RTCPPort;
    /**
     * As a Java byte, Tos holds only -128 to 127, so an int value must be cast before it is passed
     * to setTos.
     */
    private byte Tos;

    /**
     * Until its setter runs, each getter returns these defaults: null for the host and 0 for the
     * rest.
     */
    public AddressAC()
    {
        this.IPHost = null;
        this.RTPPort = 0;
        this.RTCPPort = 0;
        this.Tos = 0;
    }

    public void setIPHost(String newIPHost)
    {
        this.IPHost = newIPHost;
    }

    public String getIPHost()
    {
        return this.IPHost;
    }

    public void setRTPPort(int newRTPPort)
    {
        this.RTPPort = newRTPPort;
    }

    public int getRTPPort()
    {
        return this.RTPPort;
    }

    public void setRTCPPort(int newRTCPPort)
    {
        this.RTCPPort = newRTCPPort;
    }

    public int getRTCPPort()
    {
        return this.RTCPPort;
    }

    public void setTos(byte newTos)
    {
        this.Tos = newTos;
    }

    public byte getTos()
    {
        return this.Tos;
    }

}
