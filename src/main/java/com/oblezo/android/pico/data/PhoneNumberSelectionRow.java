/*
 * Wraps one phone number string; toString returns it unchanged, so a list adapter displays the
 * bare number.
 */
package com.oblezo.android.pico.data;

/**
 * One row of a phone number chooser (GVT and Bezeq login).
 */
public class PhoneNumberSelectionRow {

	private String phoneNumber;

	public PhoneNumberSelectionRow(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	@Override
	public String toString() {
		return phoneNumber;
	}
}
