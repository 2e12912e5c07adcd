/*
 * Carries one received SMS as three strings: who sent it, its text and its time in milliseconds.
 * The values come either from the platform's SmsMessage or through the setters.
 */
package com.oblezo.android.pico.sms;

import android.telephony.SmsMessage;

/**
 * Sender, body and date (ms since the epoch, as text) of one received SMS, taken either from a
 * received PDU or from a row of the SMS inbox.
 */
public class IncomingSmsMessage {

	private String address;
	private String body;
	private String date;

	/**
	 * Left empty so that a message can be filled field by field through the setters, e.g. from an
	 * inbox row.
	 */
	public IncomingSmsMessage() {
	}

	public IncomingSmsMessage(SmsMessage smsMessage) {
		this.address = smsMessage.getOriginatingAddress();
		this.body = smsMessage.getMessageBody();
		// The timestamp is stored as the decimal text of its millisecond value.
		this.date = String.valueOf(smsMessage.getTimestampMillis());
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
