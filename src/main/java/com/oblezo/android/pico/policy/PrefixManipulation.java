/*
 * Rewrites a dialled number by the first matching prefix rule from a server-supplied set. Each
 * rule holds a wildcard prefix, a count of leading characters to remove and a prefix to add. The
 * constructor turns each entry into a node in rule order, and ManipulateNumber tries the nodes in
 * that order.
 */
package com.oblezo.android.pico.policy;

import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BPrefixManipulator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrefixManipulation {
	
	static final String TAG = "PrefixManipulation";
	
	public class PrefixManipulatorNode
	{
		private String originalPrefix = "";
		private String addedPrefix = "";
		private int    numberOfCharsToRemove = 0;
	}
	
	private Vector  list;
	
	/**
	 * Entries may arrive as HashMaps with keys "noctr", "op" and "ap", or as BPrefixManipulator
	 * objects. A null set is caught and leaves list null. Any other failure keeps the nodes built
	 * before it.
	 */
	public PrefixManipulation(Set<BPrefixManipulator> aList)
	{	
		try {		
			Iterator<BPrefixManipulator> it = aList.iterator();			
			list = new Vector();
			while(it.hasNext()) 	{
	    		Object element = it.next();
	    		PrefixManipulatorNode newElement = new PrefixManipulatorNode();
	    		if (element instanceof HashMap)
	    		{
	    			HashMap map = (HashMap)element;	    			
	    			int numberOfCharsToRemove = Integer.parseInt(map.get("noctr").toString().trim());
	    			String originalPrefix = map.get("op").toString();        			
	    			String addedPrefix = map.get("ap").toString();
	    			newElement.originalPrefix = originalPrefix;
	    			newElement.numberOfCharsToRemove = numberOfCharsToRemove;
	    			newElement.addedPrefix = addedPrefix;
	    		}
	    		else
	    		{
	    			BPrefixManipulator prefixManipulator =  (BPrefixManipulator)element;
	    			newElement.originalPrefix = prefixManipulator.getOp();
	    			newElement.numberOfCharsToRemove = prefixManipulator.getNoctr();
	    			newElement.addedPrefix = prefixManipulator.getAp();
	    		}	    			    			    		    			
    			list.addElement(newElement);			
			}
		}catch (NullPointerException e)	{ 
			com.oblezo.mvutil.Log.d(TAG, "prefix manipulator list is null");
			Log.d(TAG, "prefix manipulator list is null");
		}catch (Exception e) {
			com.oblezo.mvutil.Log.d(TAG, e.toString());
			Log.d(TAG, e.toString());
		}
	}
	
	/**
	 * Turns '?' into '.' and '*' into ".*"; other characters pass unchanged, so for example "00*"
	 * becomes "00.*".
	 */
	private String convertToPatternFormat(String prefix) {
		StringBuffer regx = new StringBuffer();
		for (int index = 0; index < prefix.length(); index++) {
			char ch = prefix.charAt(index);
			switch (ch) {
			case '?':
				regx.append('.');
				break;
			case '*':
				regx.append('.');
				regx.append('*');
				break;
			case '$':
				regx.append('\\');
				regx.append('*');
				// falls through: the '$' itself is appended as well
			default:
				regx.append(ch);
			}
		}
		return regx.toString();
	}
	
	/**
	 * Returns null when no rule applies. lookingAt anchors only at the start. For example, op
	 * "00", noctr 2 and ap "+" turn "0049123" into "49123" and then "+49123". If noctr is greater
	 * than the length, StringBuffer.delete clamps the end and removes the whole number.
	 */
	String ManipulateNumber(String number)
	{
		String result = null;
		
		if( list == null)
			return result;
		
		for(int i=0;i<list.size();i++)
		{	
			PrefixManipulatorNode node = (PrefixManipulatorNode)list.elementAt(i);
			String nodePattern = convertToPatternFormat(node.originalPrefix);
			Pattern p = Pattern.compile(nodePattern);
			Matcher m = p.matcher(number);
			if (m.lookingAt())
			{	
				StringBuffer buffer = new StringBuffer(number);
				if (node.numberOfCharsToRemove > 0)
					buffer.delete(0, node.numberOfCharsToRemove);
				if (node.addedPrefix.length() > 0)					
					buffer.insert(0, node.addedPrefix);
				Log.d(TAG, "manipulator for number "  + number + " found in list");
				return buffer.toString();
			}
		}
		
		Log.d(TAG, "manipulator for number "  + number + " not found in white list");
		
		return result;
	}
}
