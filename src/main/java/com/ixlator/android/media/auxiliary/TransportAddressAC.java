/*
 * Mutable record of a local and a remote endpoint, each a host string plus an int port. Setters
 * fill the fields and getters read them back, with no validation or parsing.
 */
package com.ixlator.android.media.auxiliary;

public class TransportAddressAC
{

    private String localIPHost;
    private int localPort;
    private String remoteIPHost;
    private int remotePort;

    /**
     * Hosts start null and ports start at 0, so a caller must check for null before using a host
     * that was never set.
     */
    public TransportAddressAC()
    {
        this.localIPHost = null;
        this.localPort = 0;
        this.remoteIPHost = null;
        this.remotePort = 0;
    }

    public void setLocalIPHost(String newLocalIPHost)
    {
        localIPHost = newLocalIPHost;
    }

    public String getLocalIPHost()
    {
        return localIPHost;
    }

    public void setLocalPort(int newLocalPort)
    {
        localPort = newLocalPort;
    }

    public int getLocalPort()
    {
        return localPort;
    }

    public void setRemoteIPHost(String newRemoteIPHost)
    {
        remoteIPHost = newRemoteIPHost;
    }

    public String getRemoteIPHost()
    {
        return remoteIPHost;
    }

    public void setRemotePort(int newRemotePort)
    {
        remotePort = newRemotePort;
    }

    public int getRemotePort()
    {
        return remotePort;
    }
}
