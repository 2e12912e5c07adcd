/*
 * Holds one phone entry of a contact: its provider row id, numeric type, a label looked up from
 * the platform phone type array, and the number.
 */
package com.oblezo.android.dbcontacttest;

public class NativePhoneNumber {
	private int phoneType;
	private String phoneTypeStr;
	private String number;

	public boolean deleted;
	public boolean edited;

	public final long _id;

	/**
	 * These codes equal the platform's Phone.TYPE values, so types read from the provider compare
	 * directly against them.
	 */
	public final static int PHONE_TYPE_HOME = 1;
	public final static int PHONE_TYPE_MOBILE = 2;
	public final static int PHONE_TYPE_WORK = 3;
	public final static int PHONE_TYPE_OTHER = 7;
	public final static int PHONE_TYPE_CUSTOM = 0;
	public final static int PHONE_TYPE_MAIN = 12;

	public NativePhoneNumber() {
		super();
		// -1 marks a number that was not read from a provider row.
		this._id = -1;
	}

	public NativePhoneNumber(final int phoneType, final String number) {
		super();
		this.phoneType = phoneType;
		// Custom type 0 has no label slot, so it gets the first label through getTypeAsString's
		// fallback.
		this.phoneTypeStr = NativeContactUtils.getTypeAsString(phoneType,android.R.array.phoneTypes);
		this.number = number;
		this._id = -1;
	}

    public NativePhoneNumber(long _id, final int phoneType, final String number) {
        super();
        this.phoneType = phoneType;
        this.phoneTypeStr = NativeContactUtils.getTypeAsString(phoneType,android.R.array.phoneTypes);
        this.number = number;
        this._id = _id;
    }

	public int getPhoneType() {
		return phoneType;
	}

	public void setPhoneType(int phoneType) {
		this.phoneType = phoneType;
		this.phoneTypeStr = NativeContactUtils.getTypeAsString(phoneType,
				android.R.array.phoneTypes);
	}

	public String getPhoneTypeStr() {
		return phoneTypeStr;
	}

	/**
	 * Sets the label alone, so it can differ from what phoneType would give until setPhoneType
	 * runs again.
	 */
	public void setPhoneTypeStr(String phoneTypeStr) {
		this.phoneTypeStr = phoneTypeStr;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	@Override
	public String toString() {
		return "NativePhoneNumberObject [phoneType=" + phoneType
				+ ", _ID=" + this._id + ", phoneTypeStr=" + phoneTypeStr + ", number=" + number
				+ "]";
	}

}
