/*
 * Identifies a photo by a type, an ID string and a default resource ID, either parsed from one
 * apostrophe-separated key or set directly. Equality and hashing both use the comma-joined
 * toString form, so two holders with the same three values match as map keys.
 */
package com.oblezo.android.infra.photoloader;

public class PhotoKeyHolder
{	
	public static final String DEFAULT = "DEF";
	public static final String PHONE_NUMBER = "PN";
	
	private String			id = "-1";
	public String			type;
	public int				mDefaultResourceId = -1;
	
	public PhotoKeyHolder (String type)
	{
		// For example, "PN'42'7" gives type PN, ID "42" and resource 7, and its toString is
		// "PN,42,7". Any other part count leaves type null, ID "-1" and resource -1.
		String[] items = type.split("'");
		if (items.length==3)
		{
			this.type = items[0];
			this.id = items[1];
			mDefaultResourceId = Integer.valueOf(items[2]);
		}
	}
	
	public PhotoKeyHolder (Long id, String type)
	{
		setId(id);
		this.type = type;
	}
	
	public PhotoKeyHolder (String id, String type)
	{
		this.id = id;
		this.type = type;
	}
	
	public Long getId()
	{
		long retVal = -1;
		try
		{
			// A non-numeric ID gives -1. This includes the "null" that setId stores for a null
			// Long.
			retVal = Long.parseLong(id);
		}
		catch (Throwable ex)
		{
			retVal = -1;
		}
		return retVal;
	}
	
	public void setId (Long id)
	{
		try
		{
			this.id = String.valueOf(id);
		}
		catch (Throwable ex)
		{
		}
	}
	
	public boolean equals (Object val)
	{
		if (val instanceof PhotoKeyHolder)
		{
			PhotoKeyHolder tmp = (PhotoKeyHolder) val;
			return tmp.toString().equals(toString());
		}
		return false;		
	}
	
	public int hashCode()
	{
		return toString().hashCode();
	}
	
	public boolean isPhoneNumber()
	{
		return type.equals(PHONE_NUMBER);
	}
	
	public String toString()
	{
		return type+","+id+","+mDefaultResourceId;
	}
	
	public String getIdAsString()
	{
		return id;
	}
}
