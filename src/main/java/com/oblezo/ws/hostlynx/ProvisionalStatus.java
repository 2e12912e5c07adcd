/*
 * Ranks four statuses by intValue, from CLOSED at 10 to ACTIVE at 40. toString gives the display
 * name rather than the constant name.
 */
package com.oblezo.ws.hostlynx;

public enum ProvisionalStatus {
	CLOSED(10, "Closed"),
	LOCKED(20, "Locked"),
	SEMI_LOCKED(30, "Semi Locked"),
	ACTIVE(40, "Active");
	
	private final String displayName;
	private final int intValue;
	
	
	/**
	 * The lower value wins, so mostStrict(ACTIVE, LOCKED) is min(40, 20) = 20, which is LOCKED. A
	 * single null argument throws, and two nulls return null.
	 */
	public static ProvisionalStatus mostStrict(ProvisionalStatus a,ProvisionalStatus b) {
		return (a == b) ? a : getEnumFromInt(Math.min(a.getIntValue(), b.getIntValue()));
	}
	
	public static ProvisionalStatus getEnumFromInt(int value) {
		ProvisionalStatus type;
		
		switch(value) {
		case 10: 
			type = CLOSED;
			break;
		case 20:
			type = LOCKED;
			break;
		case 30:
			type = SEMI_LOCKED;
			break;
		case 40:
			type = ACTIVE;
			break;
			default: 
				throw new IllegalArgumentException("Illegal int value "+value);
		}
		
		return type;
	}
	
	ProvisionalStatus(int value, String displayName) {
		this.displayName = displayName;
		this.intValue = value;
	}
	
	public String getDispalyName() {
		return this.displayName;
	}
	
	@Override
	public String toString() {
		return this.displayName;
	}

	public int getIntValue() {
		return intValue;
	}
	
}
