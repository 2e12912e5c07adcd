/*
 * Makes the RTCP statistics fields inherited from RTCPStatistics transferable through a Parcel.
 * writeToParcel writes nine ints and readFromParcel reads them back in the same order. CREATOR
 * builds instances with the private Parcel constructor, which starts from the default superclass
 * state and then fills every field from the Parcel.
 */
package com.oblezo.android.media.service;

import com.oblezo.android.media.RTCPStatistics;

/**
 * Wrapper of RTCPStatistics object suitable for Parcelable usage as data type for MV Service.
 */
public class MVRTCPStatistics extends RTCPStatistics implements android.os.Parcelable {

	
    @Override
	public void writeToParcel(android.os.Parcel out, int flags) {
        // Field order here defines the wire format; readFromParcel must list the same nine fields
        // in this exact order, or values land in the wrong fields.
        out.writeInt(fractionLost);
        out.writeInt(cumulativeLost);
        out.writeInt(extendedMax);
        out.writeInt(jitterSamples);
        out.writeInt(rttMs);
        out.writeInt(bytesSent);
        out.writeInt(packetsSent);
        out.writeInt(bytesReceived);
        out.writeInt(packetsReceived);
    }
    
    public static final android.os.Parcelable.Creator<MVRTCPStatistics> CREATOR = new android.os.Parcelable.Creator<MVRTCPStatistics>() {

		@Override
		public MVRTCPStatistics createFromParcel(android.os.Parcel in) {
			return new MVRTCPStatistics(in);
		}

		@Override
		public MVRTCPStatistics[] newArray(int size) {
			return new MVRTCPStatistics[size];
		}
    };
    
    public void readFromParcel(android.os.Parcel in) {
        fractionLost = in.readInt();
        cumulativeLost = in.readInt();
        extendedMax = in.readInt();
        jitterSamples = in.readInt();
        rttMs = in.readInt();
        bytesSent = in.readInt();
        packetsSent = in.readInt();
        bytesReceived = in.readInt();
        packetsReceived = in.readInt();
    }
    
    /**
     * Called only through CREATOR; it reads all nine fields, so the Parcel must be positioned at
     * data written by writeToParcel.
     */
    private MVRTCPStatistics(android.os.Parcel in) {
        super();
        readFromParcel(in);
     }
    
	public MVRTCPStatistics() {
		super();
	}

}
