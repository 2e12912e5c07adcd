/*
 * Serializable holder for one language's string overrides. It carries a language id and name, a
 * version used by ResourceManager.saveSto to decide whether to overwrite, a domain id, a map of
 * string keys to values and a map of array keys to lists. ResourceManager writes and reads whole
 * instances with Java serialization. Changing this class's members can therefore make earlier
 * files unreadable, which canReadSto reports as false.
 */
package com.oblezo.android.pico.resource;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class StringManagerObject implements Serializable {

	private String domainID = "";
	private String languageID = "";
	private String languageName = "";
	/**
	 * -1 marks an object not loaded from a file; it compares as older than any saved version of 0
	 * or more.
	 */
	private int version = -1;

	private HashMap<String, String> stringList = new HashMap<String, String>();
	private HashMap<String, List<String>> stringArrayList = new HashMap<String, List<String>>();

	public StringManagerObject() {
	}

	/**
	 * The third argument is stored as the version, and both maps start empty.
	 */
	public StringManagerObject(String languageID, String languageName, int objectID) {
		super();
		this.languageID = languageID;
		this.languageName = languageName;
		this.version = objectID;
	}

	/**
	 * The maps are kept as passed, so later changes the caller makes to them show through here.
	 */
	public StringManagerObject(String languageID, String languageName, int objectID, HashMap<String, String> stringList,
			HashMap<String, List<String>> stringArrayList) {
		super();
		this.languageID = languageID;
		this.languageName = languageName;
		this.version = objectID;
		this.stringList = stringList;
		this.stringArrayList = stringArrayList;
	}

	public String getLanguageID() {
		return languageID;
	}

	public void setLanguageID(String languageID) {
		this.languageID = languageID;
	}

	public String getLanguageName() {
		return languageName;
	}

	public void setLanguageName(String languageName) {
		this.languageName = languageName;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * Returns the live map, which ResourceManager.setStringValue changes in place.
	 */
	public HashMap<String, String> getStringList() {
		return stringList;
	}

	public void setStringList(HashMap<String, String> stringList) {
		this.stringList = stringList;
	}

	/**
	 * No constructor sets the domain id, so it stays "" unless set explicitly.
	 */
	public String getDomainID() {
		return domainID;
	}

	public void setDomainID(String domainID) {
		this.domainID = domainID;
	}

	public HashMap<String, List<String>> getStringArrayList() {
		return stringArrayList;
	}

	public void setStringArrayList(HashMap<String, List<String>> stringArrayList) {
		this.stringArrayList = stringArrayList;
	}

}
