/*
 * Holds one contact address with its numeric type, the type's label and edit flags; the label is
 * recomputed whenever the type is set, so the two always describe the same type.
 */
package com.oblezo.android.dbcontacttest;

/**
 * One postal address of a contact (formatted address only); _id is the Data row id, or -1 when
 * not read from the provider.
 */
public class NativeAddress {
	private int addressType;
	private String addressTypeStr;
	private String fullAddress;

	/**
	 * Flags kept for callers; nothing in this class reads or sets them.
	 */
	public boolean deleted;
	public boolean edited;

	/**
	 * Final, so a row id can't be attached later; a new object must be built instead.
	 */
	public final long _id;

	public NativeAddress(final int addressType, final String fullAddress) {
		this(-1, addressType, fullAddress);
	}

	public NativeAddress(long _id, final int addressType, final String fullAddress) {
		super();
		this.addressType = addressType;
		// The label comes from NativeContactUtils.getTypeAsString over the platform's postal
		// address type names.
		this.addressTypeStr = NativeContactUtils.getTypeAsString(addressType,
				android.R.array.postalAddressTypes);
		this.fullAddress = fullAddress;
		this._id = _id;
	}

	public int getAddressType() {
		return addressType;
	}

	/**
	 * Keeps the type label in step with the numeric type.
	 */
	public void setAddressType(int type) {
		this.addressType = type;
		this.addressTypeStr = NativeContactUtils.getTypeAsString(type,
				android.R.array.postalAddressTypes);
	}

	public String getFullAddress() {
		return fullAddress;
	}

	public void setFullAddress(String fullAddress) {
		this.fullAddress = fullAddress;
	}

	public String getAddressTypeStr() {
		return addressTypeStr;
	}

	@Override
	public String toString() {
		return "NativeAddressObject [_ID=" + _id + ", type=" + addressTypeStr + ", address=" + fullAddress + "]";
	}

}
