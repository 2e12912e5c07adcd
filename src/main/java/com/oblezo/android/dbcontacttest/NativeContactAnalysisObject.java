/*
 * Collects contact data as text in two in-memory buffers: raw cursor rows as comma-separated
 * lines, and converted contacts as tab-separated lines built by NativeContactObjectForAnalysis.
 * init must be called before any add method, since it creates both buffers. The add methods return
 * 0 on success, and while the object is disabled they return 1 and append nothing.
 */
package com.oblezo.android.dbcontacttest;

import android.database.Cursor;

import java.util.List;

public class NativeContactAnalysisObject {

	private boolean _bInUse = false;

	// these are for the raw contact picker collection
	private StringBuilder _strRawContacts;
	/**
	 * Set by the first raw row, which writes the column names; init does not reset it, so a
	 * re-initialised object gets no new raw header.
	 */
	private boolean rawContactsHasHeader = false;

	// these are for the real collected contact collection
	private StringBuilder _strContacts;

	public int init(boolean bInUse) {
		_strRawContacts = new StringBuilder();
		_strContacts =  new StringBuilder();
		_bInUse = bInUse;
		return 0;
	}

	public int terminate() {
		return 0;
	}

	public int addRawContactEntry(Cursor managedCursor) {
		if (_bInUse) {
			String rowText = NativeContactRowToString(managedCursor);
			_strRawContacts.append(rowText);
			return 0;
		}
		return 1;
	}

	public int addContactEntry(NativeContactObject contactIn) {
		if (_bInUse) {
                    NativeContactObjectForAnalysis contact = 
                        new NativeContactObjectForAnalysis(contactIn);
			String contactText = contact.toTSV();
			// An empty buffer means no contacts yet, so the header is written once, ahead of the
			// first row.
			if (_strContacts.length() == 0) {
				_strContacts.append(contact.headerTSV() + "\n");
			}
			_strContacts.append(contactText + "\n");
			return 0;
		}
		return 1;
	}

	public int addAllContacts(List<NativeContactObject> contacts) {
		// A null list returns 1; an empty list returns 0 and adds no header.
		if ((_bInUse == false) || (contacts == null)) {
			return 1;
		}
		for (NativeContactObject contact : contacts) {
                    NativeContactObjectForAnalysis contactForAnalysis = 
                        new NativeContactObjectForAnalysis(contact);
			String contactText = contactForAnalysis.toTSV();
			if (_strContacts.length() == 0) {
				_strContacts.append(contactForAnalysis.headerTSV() + "\n");
			}
			_strContacts.append(contactText + "\n");
		}
		return 0;
	}

	private String NativeContactRowToString(Cursor cursor) {
		StringBuilder sRes = new StringBuilder();

		int nColumns = cursor.getColumnCount();
		if (rawContactsHasHeader == false) {
			String[] colNames = cursor.getColumnNames();
			for (String colName : colNames) {
				// Each column name, including the last, is followed by a comma, which matches the
				// trailing comma after each value.
				sRes.append(colName + ",");
			}
			sRes.append("\n");
			rawContactsHasHeader = true;
		}
		for (int i = 0; i < nColumns; ++i) {
			int nColumnType = cursor.getType(i);

			if (nColumnType == Cursor.FIELD_TYPE_STRING) {
				// Strings are wrapped in angle brackets, so "abc" is written as "< abc >,".
				sRes.append("< " + cursor.getString(i) + " >");
			} else if (nColumnType == Cursor.FIELD_TYPE_INTEGER) {
				sRes.append(cursor.getInt(i));
			} else if (nColumnType == Cursor.FIELD_TYPE_FLOAT) {
				sRes.append(cursor.getFloat(i));
			} else if (nColumnType == Cursor.FIELD_TYPE_BLOB) {
				sRes.append(cursor.getBlob(i));
			} else {
				// Other type codes, including Cursor.FIELD_TYPE_NULL (0), are written as "type "
				// followed by the number, e.g. "type 0,".
				sRes.append("type " + nColumnType);
			}
			sRes.append(",");
		}
		sRes.append("\n");
		return sRes.toString();
	}
}
