/*
 * Models the Max-Forwards hop counter as an int. The no-argument constructor defaults it to 70.
 * The int constructor locks the new header straight away. parse accepts only 0 to 255, and
 * decrementMaxForwards refuses to go below zero.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

public class MaxForwards extends SipHeader
{
	int maxForwards;

	public MaxForwards() {
		this(70);
	}
	
	public MaxForwards(int maxForwards){
		super("Max-Forwards");
		this.maxForwards=maxForwards;
		this.lock();
	}

	public MaxForwards(String str) throws SipException
	{
		super("Max-Forwards");
		parse(this, new ParseState(str));
		readOnly=false;
	}

	public int getMaxForwards()
	{
		return maxForwards;
	}

	public void setMaxForwards(int maxForwards) throws SipException
	{
		change();
		this.maxForwards=maxForwards;
	}

	public void decrementMaxForwards() throws SipException
	{
		// The check runs before change(), so at 0 the header is left untouched and an exception is
		// raised.
		if (maxForwards<=0) {
			throw new SipException("Can't decrement maxForwards, it's already 0");
		}
		change();
		maxForwards--;
	}

	static public MaxForwards parse(SipHeader h) throws SipException
	{
		return parse(new ParseState(h.getBody()));
	}

	static public MaxForwards parse(String s) throws SipException
	{
		return parse(new ParseState(s));
	}

	static public MaxForwards parse(ParseState state) throws SipException
	{
		return parse(new MaxForwards(), state);
	}

	static public MaxForwards parse(MaxForwards mf, ParseState state) throws SipException
	{
		state.skipHeader("Max-Forwards");
		try {
			// The whole remaining text is trimmed and parsed: " 70 " gives 70.
			mf.maxForwards=Integer.parseInt(state.substring(state.pos).trim());
			// Out-of-range values are thrown as NumberFormatException so they share the catch
			// below with non-numeric text; "256" and "abc" both end as SipException.
			if (mf.maxForwards < 0 || mf.maxForwards > 255) {
				throw new NumberFormatException("out of range");
			}
		}
		catch (NumberFormatException e) {
			throw new SipException("MaxForwards - wrong number: "+state);
		}
		mf.lock();
		return mf;
	}

	public String generateBody()
	{
		return Integer.toString(maxForwards);
	}

	public boolean equals(Object o)
	{
		boolean ret = false;
		if (o instanceof MaxForwards) {
			MaxForwards maxFor = (MaxForwards)o;
			if (this.maxForwards == maxFor.maxForwards) {
				ret = true;
			}
		}
		return ret;
	}

	public int hashCode() {
        // The value itself serves as the hash, which matches equals.
        return maxForwards;
    }
    
}
