/*
 * Makes the SRTP parameters inherited from SRTPParamsAC transferable through a Parcel: a char
 * array key, five boolean flags and two ints. Flags travel as single bytes, 1 for true and 0 for
 * false. readFromParcel reads everything back in the order writeToParcel wrote it, and CREATOR
 * uses the private Parcel constructor to fill a default instance.
 */
package com.oblezo.android.media.service;

import java.util.Arrays;

public class MVSRTPParams extends com.ixlator.android.media.auxiliary.SRTPParamsAC implements android.os.Parcelable {

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(android.os.Parcel out, int flags) {
		// The key goes first, followed by five flag bytes and two ints; readFromParcel depends on
		// this exact order.
		out.writeCharArray(key);
		out.writeByte((byte) (RTPAuthentication ? 1 : 0));
		out.writeByte((byte) (RTPEncryption ? 1 : 0));
		out.writeByte((byte) (RTCPAuthentication ? 1 : 0));
		out.writeByte((byte) (RTCPEncryption ? 1 : 0));
		out.writeByte((byte) (SSRTP ? 1 : 0));
		out.writeInt(DigestSize);
		out.writeInt(KeyDerivationRatePower);
	}

	@Override
	public String toString() {
		return "MVSRTPParams [key=" + Arrays.toString(key) + ", RTPAuthentication=" + RTPAuthentication
				+ ", RTPEncryption=" + RTPEncryption + ", RTCPAuthentication=" + RTCPAuthentication
				+ ", RTCPEncryption=" + RTCPEncryption + ", DigestSize=" + DigestSize + ", KeyDerivationRatePower="
				+ KeyDerivationRatePower + ", SSRTP=" + SSRTP + "]";
	}

	public static final android.os.Parcelable.Creator<MVSRTPParams> CREATOR = new android.os.Parcelable.Creator<MVSRTPParams>() {

		@Override
		public MVSRTPParams createFromParcel(android.os.Parcel in) {
			return new MVSRTPParams(in);
		}

		@Override
		public MVSRTPParams[] newArray(int size) {
			return new MVSRTPParams[size];
		}
	};

	public void readFromParcel(android.os.Parcel in) {
		// readCharArray fills the existing key array instead of allocating one, so key must
		// already be non-null and the same length as the sender's array, or the read fails with an
		// exception.
		in.readCharArray(key);
		// Only the byte value 1 becomes true, which matches the 1 and 0 bytes that writeToParcel
		// writes.
		RTPAuthentication = in.readByte() == 1;
		RTPEncryption = in.readByte() == 1;
		RTCPAuthentication = in.readByte() == 1;
		RTCPEncryption = in.readByte() == 1;
		SSRTP = in.readByte() == 1;
		DigestSize = in.readInt();
		KeyDerivationRatePower = in.readInt();
	}

	private MVSRTPParams(android.os.Parcel in) {
		super();
		readFromParcel(in);
	}

	public MVSRTPParams() {
		super();
	}

}
