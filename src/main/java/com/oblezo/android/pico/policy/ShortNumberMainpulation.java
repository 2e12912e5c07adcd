/*
 * Maps exact short numbers to full numbers using a server-supplied list. The constructor copies
 * each entry into a node, taken from either a HashMap with keys "sn" and "fn" or a BShortNumber.
 * ManipulateNumber returns the full number of the first node whose short number equals the input,
 * or null.
 */
package com.oblezo.android.pico.policy;

import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BShortNumber;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class ShortNumberMainpulation {
	
	static final String TAG = "ShortNumberManipulation";
	
	class ShortNumberNode
	{
		private String shortNumber;
		private String fullNumber;
	}
	
	private Vector  list;
	
	/**
	 * A null set is caught and leaves list null, so every lookup returns null; a failure partway
	 * keeps the nodes built so far.
	 */
	public ShortNumberMainpulation(Set<BShortNumber> aList)
	{	
		try {		
			Iterator<BShortNumber> it = aList.iterator();			
			list = new Vector();
			while(it.hasNext()) 	{
	    		Object element = it.next();
	    		BShortNumber sn = new  BShortNumber();	    		
	    		if (element instanceof HashMap)
	    		{
	    			HashMap map = (HashMap)element;	    			
	    			String s_sn = map.get("sn").toString();
	    			String s_fn = map.get("fn").toString();	    			
	    			sn.setSn(s_sn);
	    			sn.setFn(s_fn);
	    		}
	    		else
	    		{
	    			sn =  (BShortNumber)element;	    			
	    		}	    			    			    		    			
    			
    			ShortNumberNode newElement = new ShortNumberNode();
    			newElement.shortNumber = sn.getSn();
    			newElement.fullNumber = sn.getFn();
    			list.addElement(newElement);			
			}
		}catch (NullPointerException e)	{ 
			com.oblezo.mvutil.Log.d(TAG, "short number list is null");
			Log.d(TAG, "short number list is null");
		}catch (Exception e) {
			com.oblezo.mvutil.Log.d(TAG, e.toString());
			Log.d(TAG, e.toString());
		}
	}
	
	/**
	 * The match is exact and case-sensitive, with no prefix or wildcard matching; when duplicates
	 * exist, the earliest entry in the set's iteration order wins.
	 */
	public String ManipulateNumber(String number)
	{
		String result = null;
		
		if( list == null)
			return result;
		
		for(int i=0;i<list.size();i++)
		{	
			Object elem = list.elementAt(i);
			ShortNumberNode node = (ShortNumberNode)elem;
			if (node.shortNumber.equals(number))
			{	
				Log.d(TAG, "short number "  + number + " found in list");
				return node.fullNumber;
			}
		}
		
		Log.d(TAG, "short number "  + number + " not found in white list");
		
		return result;
	}
}
