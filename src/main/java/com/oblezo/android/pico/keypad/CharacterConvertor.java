/*
 * Converts text to keypad digits and digits back to letters. It uses one LangCharacter per
 * language, loaded once from the charecters string array. Each character tries languages in load
 * order.
 */
package com.oblezo.android.pico.keypad;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;

import java.util.ArrayList;
import java.util.List;

public class CharacterConvertor 
{
	private List<LangCharacter> langs;
	private static CharacterConvertor instance;
	
	private CharacterConvertor()
	{
		langs  = new ArrayList<LangCharacter>();
		makeLangs();
	}
	
	public static CharacterConvertor getInstance()
	{
		if(instance == null)
			instance = new CharacterConvertor();
		
		return instance;
	}
	
	/**
	 * An entry starting with "^" opens a new language named by the rest. Any other entry is split
	 * on a comma, so "2,abc" maps digit 2 to a, b and c in the current language.
	 */
	private void makeLangs()
	{
		LangCharacter curent = null;		
		for (String str : AndroidAdapter.getContext().getResources().getStringArray(R.array.charecters))
		{
			if(str.startsWith("^"))
			{
				curent = new LangCharacter(str.substring(1));
				langs.add(curent);
			}
			else
			{
				String tmp[] = str.split(",");
				curent.setLettersAndNumbers(tmp[0], tmp[1]);
			}
		}
	}
	
	public String getNumberFromString(String str)
	{
		String ret= "";
		
		if(str == null)
			return ret;
		
		String tmpNumbre = null;
		
		for(int i=0, size = str.length(); i < size ; i++)
		{
			boolean isAdded = false;
			String ch = "";
			for (LangCharacter lang : langs) 
			{
				ch = String.valueOf(str.toLowerCase().charAt(i));
				tmpNumbre = lang.getNumber(ch);
				if(tmpNumbre != null)
				{
					ret += tmpNumbre;
					isAdded = true;
					break;
				}
			}
			
			// Spaces are dropped, and any other unmatched character becomes "^". If a, b and c map
			// to 2, "ab c!" gives "222^".
			if(!isAdded && !ch.equals(" "))
				ret+="^";
		}
		
		return ret;
	}
	
	
	public String getAbcByLangAndNumber(String lang, int number)
	{
		String ret = null;
		String str = String.valueOf(number);
		
		for(LangCharacter langCharacter : langs)
		{
			// A matching language returns at once, even with no letters for the digit. Only when
			// no name matches does the first loaded language serve, and the result is null if
			// there are no languages.
			if(langCharacter.getLang().equals(lang))
			{
				ret = langCharacter.getABC(str);
				return ret;
			}
		}
		
		if(ret == null && langs.size()	> 0)
			ret = langs.get(0).getABC(str);	
		
		return ret;
	}
	
	

}
