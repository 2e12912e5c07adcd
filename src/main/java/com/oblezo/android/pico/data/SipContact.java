/*
 * Mutable holder for a session's remote party. The two-argument constructor sets both the number
 * and the original number to the same value; setPhoneNumber can later change the shown number
 * while the original keeps the first value.
 */
package com.oblezo.android.pico.data;

/**
 * The remote party of a SIP session as the screens show it: the display/user name, the number as
 * dialled or received, and the number before the app's prefix handling.
 */
public class SipContact {

	/**
	 * Fields start as empty strings, so an instance made with the no-argument constructor prints
	 * as " <>" rather than containing null.
	 */
	private String userName = "";
	private String phoneNumber = "";
	private String originalPhoneNumber = "";

	public SipContact() {
	}

	public SipContact(String userName, String phoneNumber) {
		this.userName = userName;
		this.phoneNumber = phoneNumber;
		this.originalPhoneNumber = phoneNumber;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getOriginalPhoneNumber() {
		return originalPhoneNumber;
	}

	public void setOriginalPhoneNumber(String originalPhoneNumber) {
		this.originalPhoneNumber = originalPhoneNumber;
	}

	@Override
	public String toString() {
		return userName + " <" + phoneNumber + ">";
	}
}
