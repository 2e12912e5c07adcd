/*
 * Defines the call interception states, each with an explicit int code. findValue maps a code back
 * to its state by linear search.
 */
package com.oblezo.android.pico.preferences;

public class PrefsEnum {
	
	public enum CallInterceptionState
	{
		ENABLED_BY_USER(0),
		DISABLED_BY_USER(1),
		DISABLED_BY_SERVER(2);
		
		private final int value;   

	    private CallInterceptionState(int value) {
	        this.value = value;
	    }

	    public int getValue() {
	        return value;
	    }
	    
	    public static CallInterceptionState findValue(int value)  {  
	        for (CallInterceptionState v : CallInterceptionState.values()) 
	            if (v.value == value) return v;
	        
	        // Any unknown code falls back to DISABLED_BY_SERVER, for example findValue(7).
	        return DISABLED_BY_SERVER; 
	    }  
	}
}
