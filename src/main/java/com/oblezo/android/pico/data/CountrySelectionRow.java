/*
 * Immutable row for a country list: name, id and drawable resource id are set once. toString
 * returns the name, so an adapter that displays toString shows rows by name only.
 */
package com.oblezo.android.pico.data;

/**
 * One row of the UPC country list: the shown name, the country/domain id sent to the CMS and the
 * flag drawable.
 */
public class CountrySelectionRow {

	private String countryName;
	private String countryID;
	private int countryImage;

	public CountrySelectionRow(String countryName, String countryID, int countryImage) {
		this.countryName = countryName;
		this.countryID = countryID;
		this.countryImage = countryImage;
	}

	public String getCountryName() {
		return countryName;
	}

	public String getCountryID() {
		return countryID;
	}

	public int getCountryImage() {
		return countryImage;
	}

	@Override
	public String toString() {
		return countryName;
	}
}
