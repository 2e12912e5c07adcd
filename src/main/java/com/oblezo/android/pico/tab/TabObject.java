/*
 * Mutable holder for a tab's Class object, string tag and integer index, with a getter and a
 * setter for each.
 */
package com.oblezo.android.pico.tab;

public class TabObject {
	private Class<?> classObject;
	private String tag;
	private int index;
	
	public TabObject(Class<?> classObject, String tag, int index) {
		super();
		this.classObject = classObject;
		this.tag = tag;
		this.index = index;
	}


	public Class<?> getClassObject() {
		return classObject;
	}


	public void setClassObject(Class<?> classObject) {
		this.classObject = classObject;
	}


	public String getTag() {
		return tag;
	}


	public void setTag(String tag) {
		this.tag = tag;
	}


	public int getindex() {
		return index;
	}


	public void setindex(int index) {
		this.index = index;
	}
}
