/*
 * Turns a contact into one row of comma-separated text for analysis, together with a matching
 * header row. The constructor copies a contact's fields through its getters. toTSV then writes the
 * twelve scalar fields through csvField and five phone slots through PhonetoTSV, in the same order
 * that headerTSV names them. Both rows end with a trailing comma.
 */
package com.oblezo.android.dbcontacttest;

import java.util.Iterator;

public class NativeContactObjectForAnalysis extends NativeContactObject {
	
	public NativeContactObjectForAnalysis( NativeContactObject contact)
	{
		// Only these fourteen values reach the new object; the source's addresses, raw id, account
		// and photo fields are not passed.
		super(contact.getContactId(),
				contact.getDisplayName(),
				contact.getNamePrefix(),
				contact.getNameGiven(),
				contact.getNameMiddle(),
				contact.getNameFamily(),
				contact.getNameSuffix(),
				contact.getNickName(),
				contact.getCompany(),
				contact.getCompanytitle(),
				contact.getGroupName(),
				contact.getPhoneticName(),
				contact.getPhones(),
				contact.getEmails());
	}
	
	public String toTSV(){
		StringBuilder sb = new StringBuilder();

		sb.append(csvField(this.contactId) + ",");
		sb.append(csvField(this.displayName) + ",");
		sb.append(csvField(this.namePrefix) + ",");
		sb.append(csvField(this.nameGiven) + ",");
		sb.append(csvField(this.nameMiddle) + ",");
		sb.append(csvField(this.nameFamily) + ",");
		sb.append(csvField(this.nameSuffix) + ",");
		sb.append(csvField(this.nickName) + ",");
		sb.append(csvField(this.company) + ",");
		sb.append(csvField(this.companytitle) + ",");
		sb.append(csvField(this.groupName) + ",");
		sb.append(csvField(this.phoneticName) + ",");
		Iterator<NativePhoneNumber> iter = this.phones.iterator();
		NativePhoneNumber currentPhone = null;
		// slots follow the header order: Mobile, Work, Home, Other, UnKown
		NativePhoneNumber[] phoneByType = new NativePhoneNumber[5];
		while (iter.hasNext())
		{
			currentPhone = iter.next();
			int phoneType = currentPhone.getPhoneType();
			String phoneTypeString = currentPhone.getPhoneTypeStr();
			Integer phoneTypeIndex = -1;
			// Maps the platform phone type to a slot: home 1 goes to slot 2, mobile 2 to slot 0,
			// work 3 to slot 1 and other 7 to slot 3; custom, main or any other code goes to slot
			// 4.
			switch(phoneType)
			{
			case NativePhoneNumber.PHONE_TYPE_HOME:
				phoneTypeIndex = 2;
				break;
			case NativePhoneNumber.PHONE_TYPE_MOBILE:
				phoneTypeIndex = 0;
				break;
			case NativePhoneNumber.PHONE_TYPE_WORK:
				phoneTypeIndex = 1;
				break;
			case NativePhoneNumber.PHONE_TYPE_OTHER:
				phoneTypeIndex = 3;
				break;
			default:
				phoneTypeIndex = 4;
				break;
			}
			// Each slot keeps one phone: with two mobile numbers, the later one in list order
			// replaces the earlier.
			phoneByType[phoneTypeIndex] = currentPhone;
		}
		
		// All five slots are written even when empty, so every row has as many cells as the
		// header.
		for (Integer i = 0 ;i < phoneByType.length;i++)
		{
			sb.append(PhonetoTSV(phoneByType[i]) + ",");
		}
		
		return sb.toString();
	}
	
	public String headerTSV()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("contactId" + ",");
		sb.append("displayName" + ",");
		sb.append("namePrefix" + ",");
		sb.append("nameGiven" + ",");
		sb.append("nameMiddle" + ",");
		sb.append("nameFamily" + ",");
		sb.append("nameSuffix" + ",");
		sb.append("nickName" + ",");
		sb.append("company" + ",");
		sb.append("companytitle" + ",");
		sb.append("groupName" + ",");
		sb.append("phoneticName" + ",");
		sb.append("Mobile" + ",");
		sb.append("Work" + ",");
		sb.append("Home" + ",");
		sb.append("Other" + ",");
		sb.append("UnKown" + ",");
		return sb.toString();
	}
	
	/**
	 * Returns an empty cell for a missing phone and wraps a non-empty number in angle brackets, so
	 * 5551234 becomes <5551234>; an empty number stays empty.
	 */
	public String PhonetoTSV(NativePhoneNumber phoneObj)
	{
		String phoneStr = "";
		if (phoneObj == null)
		{
			return "";
		}
		else
		{
			phoneStr = phoneObj.getNumber();
			if (phoneStr.length() > 0 )
			{
				phoneStr = "<" + phoneStr + ">";
			}
		}
		return  phoneStr;
	}
	
	/**
	 * String.valueOf turns null into the text null. A value is quoted only when it holds a comma,
	 * with inner quotes doubled: Acme, "Inc" becomes "Acme, ""Inc""".
	 */
	private static String csvField(Object value)
	{
		String s = String.valueOf(value);
		if (s.indexOf(',') >= 0)
		{
			return "\"" + s.replace("\"", "\"\"") + "\"";
		}
		return s;
	}
	
}
