package com.oblezo.android.pico.data;

import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CountriesPrefix {

	private static final String TAG = "MVCountriesPrefix";

	private String name;
	private String isoCode;
	private String shortName;
	private String prefix;

	public CountriesPrefix(String name, String isoCode, String shortName, String prefix) {
		this.name = name;
		this.isoCode = isoCode;
		this.shortName = shortName;
		this.prefix = prefix;
	}

	/**
	 * @param fields
	 *            name, iso code, short name and prefix, in this order
	 */
	public CountriesPrefix(String[] fields) {
		this.name = fields[0];
		this.isoCode = fields[1];
		this.shortName = fields[2];
		this.prefix = fields[3];
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the isoCode
	 */
	public String getIsoCode() {
		return isoCode;
	}

	/**
	 * @param isoCode
	 *            the isoCode to set
	 */
	public void setIsoCode(String isoCode) {
		this.isoCode = isoCode;
	}

	/**
	 * @return the shortName
	 */
	public String getShortName() {
		return shortName;
	}

	/**
	 * @param shortName
	 *            the shortName to set
	 */
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	/**
	 * @return the prefix
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * @param prefix
	 *            the prefix to set
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * Each raw line must split on commas into exactly name, iso code, short name and prefix. Any
	 * other field count is logged and skipped. Trailing empty fields are dropped by split, so
	 * "a,b,c," has three fields and is skipped.
	 */
	public static List<CountriesPrefix> createCountriesPrefixList(String[] comountriesPrefixRAWList) {
		List<CountriesPrefix> res = new ArrayList<CountriesPrefix>();
		String[] str;
		for (String s : comountriesPrefixRAWList) {
			str = s.split(",");
			if (str.length == 4) {
				res.add(new CountriesPrefix(str));
			} else {
				// With no comma in the line, str[0] is the whole line.
				Log.w(TAG, "Skipped invalid country prefix line: " + str[0]);
			}
		}
		return res;
	}

	/**
	 * Returns the first entry whose prefix, after a leading "+", starts the number, or null if
	 * none does. List order decides ties: if "1" comes before "1242", "+12425551234" matches "1".
	 * The number must be non-null.
	 */
	public static CountriesPrefix checkCountryCode(List<CountriesPrefix> countriesPrefixList, String number) {
		CountriesPrefix result = null;
		Iterator<CountriesPrefix> iterator = countriesPrefixList.iterator();
		while (iterator.hasNext()) {
			CountriesPrefix countriesPrefix = iterator.next();
			if (number.startsWith("+" + countriesPrefix.getPrefix())) {
				result = countriesPrefix;
				break;
			}
		}
		return result;
	}

}
