/*
 * Mutable pair of int values, ICEServinfo and iceSocket. Each stays zero until its setter
 * overwrites it, and each getter returns the stored value unchanged.
 */
package com.ixlator.android.media.auxiliary;

public class SocketParamsAC
{
    private int ICEServinfo;
    private int iceSocket;

    public SocketParamsAC()
    {
        this.ICEServinfo = 0;
        this.iceSocket = 0;
    }

    public void setICEServinfo(int newICEServinfo)
    {
        this.ICEServinfo = newICEServinfo;
    }

    public int getICEServinfo()
    {
        return this.ICEServinfo;
    }

    /**
     * The accessor names use IceSocket casing, while the field itself is iceSocket.
     */
    public void setIceSocket(int newIceSocket)
    {
        this.iceSocket = newIceSocket;
    }

    public int getIceSocket()
    {
        return this.iceSocket;
    }
}
