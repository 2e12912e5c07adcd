/*
 * Holds one language's keypad mapping both ways: from a digit to its letter string, and from each
 * single letter back to its digit.
 */
package com.oblezo.android.pico.keypad;

import java.util.HashMap;

public class LangCharacter
{

	private final String lang;
	private final HashMap<String, String> numbers;
	private final HashMap<String, String> letters;
	
	public LangCharacter(String lang)
	{
		numbers = new HashMap<String, String>();
		letters = new HashMap<String, String>();
		this.lang = lang;
	}
	
	/**
	 * A letter listed under two digits keeps the later one. getABC returns the stored letters
	 * uppercased.
	 */
	public void setLettersAndNumbers(String number, String abc)
	{
		numbers.put(number, abc);
		for(int i=0, size = abc.length(); i < size; i++)
			letters.put(String.valueOf(abc.charAt(i)), number);
	}
	public String getABC(String number)
	{
		String ret =  numbers.get(number);
		if(ret != null)
			ret = ret.toUpperCase();
		return ret;
	}
	
	public String getNumber(String letter)
	{
		return letters.get(letter);
	}

	public String getLang()
	{
		return lang;
	}
	
}
