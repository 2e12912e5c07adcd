/*
 * Models one call-log row and converts it to and from CallsTable columns. CallsTable gets a blank
 * entry from createNewObject and fills it with setValues when reading, and calls getValues when
 * inserting. Values are normalised both ways: the phone number is lowercased, the call type is
 * stored in lowercase and uppercased again to rebuild the enum, and the contact name is resolved
 * lazily by getContactName.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;

import java.util.List;

public class CallEntry extends DBObject {

	public static enum CallType {
		ALL, INCOMING, OUTGOING, MISSED;

		/**
		 * Any int other than the four PhApp constants falls to ALL rather than failing.
		 */
		public static CallType getCallType(int type) {
			CallType res;
			switch (type) {
			case PhApp.CALLTYPEALL:
				res = ALL;
				break;
			case PhApp.CALLTYPEINCOMING:
				res = INCOMING;
				break;
			case PhApp.CALLTYPEOUTGOING:
				res = OUTGOING;
				break;
			case PhApp.CALLTYPEMISSED:
				res = MISSED;
				break;
			default:
				res = ALL;
				break;
			}
			return res;
		}
	}

	public CallEntry(String phoneNumber, long startTime, long endTime,
			int calltype, String contactName) {
		this.phoneNumber = phoneNumber;
		this.contactName = contactName;
		this.startTime = startTime;
		this.endTime = endTime;
		this.callType = CallType.getCallType(calltype);
	}

	/**
	 * The name comes from the address book, and notNew stays false, so a MISSED entry built here
	 * is stored as new.
	 */
	public CallEntry(String phoneNumber, long startTime, long endTime,
			int calltype) {
		this.phoneNumber = phoneNumber;
		this.contactName = AddressBookUtils
				.getNameByPhoneNumber(phoneNumber);
		this.startTime = startTime;
		this.endTime = endTime;
		this.callType = CallType.getCallType(calltype);
	}

	public CallEntry(String phoneNumber, long startTime, long endTime,
			int calltype, boolean notNew) {
		this.phoneNumber = phoneNumber;
		this.contactName = AddressBookUtils.getNameByPhoneNumber(phoneNumber);
		this.startTime = startTime;
		this.endTime = endTime;
		this.callType = CallType.getCallType(calltype);
		this.notNew = notNew;
	}

	public CallEntry() {
	}

	/**
	 * A null or empty name is looked up through XMPPAdapter from the phone number and kept in the
	 * field, with "anonymous" in either case replaced by the localised anonymous label. The
	 * returned value is that cached name passed through getNameFromJid once more.
	 */
	public String getContactName() {
		if (contactName == null || contactName.equals(""))
		{
			contactName = XMPPAdapter
					.getInstance().getNameFromJid(phoneNumber);
			if(contactName.equals("anonymous") || contactName.equals("Anonymous"))
				contactName = AndroidAdapter.getContext().getString(R.string.contact__name_anonymous);
		}

		return XMPPAdapter.getInstance().getNameFromJid(contactName);
	}

	public String phoneNumber;
	private String contactName;
	public long startTime;
	public long endTime;
	public CallType callType;
	private boolean notNew;

	@Override
	public void setValues(List<DBColumn> args) {

		for (DBColumn arg : args) {
			if (arg.columnName
					.equals(CallsTable.PHONE_NUMBER)) {
				phoneNumber = (String) arg.columnValue;
				// getValues lowercases the number, so a stored "Anonymous" comes back as
				// "anonymous" and is restored here to the capitalised form.
				if(phoneNumber.equals("anonymous"))
					phoneNumber = "Anonymous";
			} else if (arg.columnName
					.equals(CallsTable.CONTACT_NAME)) {
				contactName = (String) arg.columnValue;
			} else if (arg.columnName
					.equals(CallsTable.START_TIME)) {
				startTime = (Long) arg.columnValue;
			} else if (arg.columnName
					.equals(CallsTable.END_TIME)) {
				endTime = (Long) arg.columnValue;
			} else if (arg.columnName
					.equals(CallsTable.CALL_TYPE)) {
				// CALL_TYPE is stored lowercase, such as "missed", so it is uppercased to "MISSED"
				// before valueOf.
				callType = CallType.valueOf(((String) arg.columnValue)
						.toUpperCase());
			} else if (arg.columnName.equals("_id")) {
				_id = (Integer) arg.columnValue;
			}
		}
	}

	@Override
	public ContentValues getValues() {
		ContentValues args = new ContentValues();

		args.put(CallsTable.PHONE_NUMBER, phoneNumber.toLowerCase());
		// Calling getContactName here means writing an entry also resolves and caches its display
		// name.
		args.put(CallsTable.CONTACT_NAME,
				DBBaseTable.turnStrToEmpty(getContactName()));
		args.put(CallsTable.START_TIME, startTime);
		args.put(CallsTable.END_TIME, endTime);
		args.put(CallsTable.CALL_TYPE, callType.toString().toLowerCase());
		// Only a missed call not flagged notNew is new. MISSED with notNew false stores true, and
		// INCOMING always stores false. getMissedCallsCount sums this column.
		args.put(CallsTable.IS_NEW, !notNew
				&& callType == CallType.MISSED);

		return args;
	}

	@Override
	public DBObject createNewObject() {
		return new CallEntry();
	}

	/**
	 * Counts every stored row with this entry's phone number, not only this entry.
	 */
	public long getCount() {
		return CallsTable.getInstance().getCountByPhoneNumber(
				this.phoneNumber);
	}


}
