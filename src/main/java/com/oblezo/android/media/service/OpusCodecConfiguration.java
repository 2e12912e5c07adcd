/*
 * Makes the Opus codec settings inherited from OPUSParamsAC transferable through a Parcel.
 * writeToParcel writes seven ints and two flags, stored as bytes with 1 for true and 0 for false,
 * and readFromParcel reads them back in the same order. An instance can also be built by copying
 * an existing OPUSParamsAC, and CREATOR fills a default instance from a Parcel.
 */
package com.oblezo.android.media.service;

/**
 * Wrapper of OPUSParamsAC object suitable for Parcelable usage as data type for
 * MV Service.
 */
public class OpusCodecConfiguration extends com.ixlator.android.media.auxiliary.OPUSParamsAC implements android.os.Parcelable {

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(android.os.Parcel out, int flags) {
		// This order is the wire format; the two booleans sit between ints as single bytes, and
		// readFromParcel must match the sequence exactly.
		out.writeInt(application);
		out.writeInt(bitRate);
		out.writeInt(maxBandWidth);
		out.writeByte((byte) (cbr ? 1 : 0));
		out.writeInt(complexity);
		out.writeByte((byte) (inbandFEC ? 1 : 0));
		out.writeInt(forcedChannels);
		out.writeInt(maxPtime);
		out.writeInt(minPtime);
	}

	@Override
	public String toString() {
		return "OpusCodecConfiguration [application=" + application + ", bitRate=" + bitRate + ", maxBandWidth="
				+ maxBandWidth + ", cbr=" + cbr + ", complexity=" + complexity + ", inbandFEC=" + inbandFEC
				+ ", forcedChannels=" + forcedChannels + ", maxPtime=" + maxPtime + ", minPtime=" + minPtime + "]";
	}

	public static final android.os.Parcelable.Creator<OpusCodecConfiguration> CREATOR = new android.os.Parcelable.Creator<OpusCodecConfiguration>() {

		@Override
		public OpusCodecConfiguration createFromParcel(android.os.Parcel in) {
			return new OpusCodecConfiguration(in);
		}

		@Override
		public OpusCodecConfiguration[] newArray(int size) {
			return new OpusCodecConfiguration[size];
		}
	};

	public void readFromParcel(android.os.Parcel in) {
		application = in.readInt();
		bitRate = in.readInt();
		maxBandWidth = in.readInt();
		// Only the byte value 1 becomes true, matching the 1 and 0 bytes written for cbr and
		// inbandFEC.
		cbr = in.readByte() == 1;
		complexity = in.readInt();
		inbandFEC = in.readByte() == 1;
		forcedChannels = in.readInt();
		maxPtime = in.readInt();
		minPtime = in.readInt();
	}

	private OpusCodecConfiguration(android.os.Parcel in) {
		super();
		readFromParcel(in);
	}

	/**
	 * Copies all nine fields from the given OPUSParamsAC and keeps no reference to it, so later
	 * changes to the source are not seen; a null argument throws NullPointerException.
	 */
	public OpusCodecConfiguration(com.ixlator.android.media.auxiliary.OPUSParamsAC opusParams) {
		super();
		this.application = opusParams.application;
		this.bitRate = opusParams.bitRate;
		this.maxBandWidth = opusParams.maxBandWidth;
		this.cbr = opusParams.cbr;
		this.complexity = opusParams.complexity;
		this.inbandFEC = opusParams.inbandFEC;
		this.forcedChannels = opusParams.forcedChannels;
		this.maxPtime = opusParams.maxPtime;
		this.minPtime = opusParams.minPtime;
	}

	public OpusCodecConfiguration() {
		super();
	}

}
