/*
 * Makes the SILK codec settings inherited from SILKParamsAC transferable through a Parcel.
 * writeToParcel writes the error-correction flag as a byte, 1 for true and 0 for false, and then
 * two ints. readFromParcel reads them back in the same order, and CREATOR fills a default instance
 * through the private Parcel constructor.
 */
package com.oblezo.android.media.service;

/**
 * Wrapper of SILKParamsAC object suitable for Parcelable usage as data type for
 * MV Service.
 */
public class SilkCodecConfiguration extends com.ixlator.android.media.auxiliary.SILKParamsAC implements android.os.Parcelable {

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(android.os.Parcel out, int flags) {
		// Flag first, then sampling rate, then bitrate; readFromParcel must keep exactly this
		// sequence, or the values are read into the wrong fields.
		out.writeByte((byte) (ForwardErrorCorrectionEnable ? 1 : 0));
		out.writeInt(EncoderInternalSamplingRate);
		out.writeInt(MaxAverageBitrate);
	}

	@Override
	public String toString() {
		return "SilkCodecConfiguration [ForwardErrorCorrectionEnable=" + ForwardErrorCorrectionEnable
				+ ", EncoderInternalSamplingRate=" + EncoderInternalSamplingRate + ", MaxAverageBitrate="
				+ MaxAverageBitrate + "]";
	}

	public static final android.os.Parcelable.Creator<SilkCodecConfiguration> CREATOR = new android.os.Parcelable.Creator<SilkCodecConfiguration>() {

		@Override
		public SilkCodecConfiguration createFromParcel(android.os.Parcel in) {
			return new SilkCodecConfiguration(in);
		}

		@Override
		public SilkCodecConfiguration[] newArray(int size) {
			return new SilkCodecConfiguration[size];
		}
	};

	public void readFromParcel(android.os.Parcel in) {
		// Only the byte value 1 becomes true, matching the 1 and 0 bytes that writeToParcel
		// writes.
		ForwardErrorCorrectionEnable = in.readByte() == 1;
		EncoderInternalSamplingRate = in.readInt();
		MaxAverageBitrate = in.readInt();
	}

	private SilkCodecConfiguration(android.os.Parcel in) {
		super();
		readFromParcel(in);
	}

	public SilkCodecConfiguration() {
		super();
	}

}
