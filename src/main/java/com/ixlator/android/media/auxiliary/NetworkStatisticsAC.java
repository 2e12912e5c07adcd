/*
 * Holds eight int counters for one snapshot of network statistics. Each counter can be read and
 * written either as a public field or through its getter and setter pair, and both routes act on
 * the same field.
 */
package com.ixlator.android.media.auxiliary;

public class NetworkStatisticsAC
{

    /**
     * These fields are public, so a caller can write them without going through the setters;
     * neither route validates the value.
     */
    public int jitter;
    public int roundTrip;
    public int CumLost;
    public int FractionLost;
    public int ReceivePacketCount;
    public int ReceiveOctetCount;
    /**
     * As ints, these counters can hold at most 2147483647; a larger count does not fit in this
     * field.
     */
    public int TransmitPacketCount;
    public int TransmitOctetCount;

    /**
     * Setting each counter to zero matches Java's default, so a new object reports all-zero
     * statistics until it is filled.
     */
    public NetworkStatisticsAC()
    {
        this.jitter = 0;
        this.roundTrip = 0;
        this.CumLost = 0;
        this.FractionLost = 0;
        this.ReceivePacketCount = 0;
        this.ReceiveOctetCount = 0;
        this.TransmitPacketCount = 0;
        this.TransmitOctetCount = 0;
    }

    public void setJitter(int jit)
    {
        this.jitter = jit;
    }

    public int getJitter()
    {
        return this.jitter;
    }

    public void setRoundTrip(int RT)
    {
        this.roundTrip = RT;
    }

    public int getRoundTrip()
    {
        return this.roundTrip;
    }

    public void setCumLost(int CL)
    {
        this.CumLost = CL;
    }

    public int getCumLost()
    {
        return this.CumLost;
    }

    public void setFractionLost(int FL)
    {
        this.FractionLost = FL;
    }

    public int getFractionLost()
    {
        return this.FractionLost;
    }

    public void setReceivePacketCount(int RPC)
    {
        this.ReceivePacketCount = RPC;
    }

    public int getReceivePacketCount()
    {
        return this.ReceivePacketCount;
    }

    public void setReceiveOctetCount(int ROC)
    {
        this.ReceiveOctetCount = ROC;
    }

    public int getReceiveOctetCount()
    {
        return this.ReceiveOctetCount;
    }

    public void setTransmitPacketCount(int TPC)
    {
        this.TransmitPacketCount = TPC;
    }

    public int getTransmitPacketCount()
    {
        return this.TransmitPacketCount;
    }

    public void setTransmitOctetCount(int TOC)
    {
        this.TransmitOctetCount = TOC;
    }

    public int getTransmitOctetCount()
    {
        return this.TransmitOctetCount;
    }
}
