/*
 * Plain holder for one channel's RTCP report counters (loss, extended maximum, jitter, round-trip
 * time, and packet and byte totals), with toString printing every field on one line.
 */
package com.oblezo.android.media;

public class RTCPStatistics {
	
	public int fractionLost;
	public int cumulativeLost;
	public int extendedMax;
	public int jitterSamples;
	public int rttMs;
	public int packetsSent;
	public int bytesSent;
	public int packetsReceived;
	public int bytesReceived;

	@Override
	public String toString() {
		return "RTCPStatistics fractionLost=" + fractionLost + " cumulativeLost=" + cumulativeLost + " extendedMax=" + extendedMax + " jitterSamples="
				+ jitterSamples + " rttMs=" + rttMs + " bytesSent=" + bytesSent + " packetsSent=" + packetsSent + " bytesReceived=" + bytesReceived + " packetsReceived=" + packetsReceived;
	}

    public int describeContents() {
    	return 0;
    }

}
