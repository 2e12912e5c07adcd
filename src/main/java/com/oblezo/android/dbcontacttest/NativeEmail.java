/*
 * Holds one email entry of a contact: its provider row id, numeric type, the label looked up from
 * the platform email type array, and the address.
 */
package com.oblezo.android.dbcontacttest;

public class NativeEmail {
	private int emailType;
	private String emailTypeStr;
	private String email;

	public boolean deleted;
	public boolean edited;

	public final long _id;

    public NativeEmail() {
        super();
        // -1 marks an email that was not read from a provider row.
        this._id = -1;
    }

	public NativeEmail(final int emailType, final String email) {
		super();
		this.emailType = emailType;
		this.emailTypeStr = NativeContactUtils.getTypeAsString(emailType,
				android.R.array.emailAddressTypes);
		this.email = email;
        this._id = -1;
	}

    public NativeEmail(long _id, final int emailType, final String email) {
        super();
        this.emailType = emailType;
        this.emailTypeStr = NativeContactUtils.getTypeAsString(emailType,
                android.R.array.emailAddressTypes);
        this.email = email;
        this._id = _id;
    }

	public int getEmailType() {
		return emailType;
	}

	/**
	 * Resolves the label again so type and label stay in step; setEmail leaves the label alone.
	 */
	public void setType(int type) {
        this.emailType = type;
        this.emailTypeStr = NativeContactUtils.getTypeAsString(type,
                android.R.array.emailAddressTypes);
    }

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmailTypeStr() {
		return emailTypeStr;
	}

	@Override
	public String toString() {
		return "NativeEmailObject [_ID=" + _id + ", type=" + emailTypeStr +", email=" + email + "]";
	}

}
