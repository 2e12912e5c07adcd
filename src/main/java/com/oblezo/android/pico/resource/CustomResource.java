/*
 * Resources subclass that answers string and string-array lookups from ResourceManager's current
 * language object before the packaged resources. An id is turned back into its generated field
 * name, and the name looks up the override. If that is empty, the name looks up the original
 * resource value. Only when both are empty and the id is non-negative does it defer to the base
 * class.
 */
package com.oblezo.android.pico.resource;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class CustomResource extends android.content.res.Resources {
	public CustomResource(AssetManager assets, DisplayMetrics metrics, Configuration config) {
		super(assets, metrics, config);
	}

	public String getString(int id) throws NotFoundException {
		String key = ResourceManager.getInstance().getRStringKey(id);
		String value = "";
		if (key != null) {
			value = ResourceManager.getInstance().getStringValue(key);

			if (value == null || value.equals("")) {
				value = ResourceManager.getInstance().getRStringValue(key);
			}
		}

		// Example: an id with no known name leaves value as "", so a non-negative id goes to
		// super.getString. A negative id skips super and returns the value after replaceChars.
		if ((value != null && !value.equals("")) || id < 0) {
			value = replaceChars(value);
		} else {			
			value = super.getString(id);  
		}

		return value;
	}

	private String replaceChars(String value) {
		// replace escaped sequences such as "\n" with the real characters
		value = value.replace("\\n", "\n");
		value = value.replace("\\u2022", "\u2022");
		value = value.replace("\\u00A9", "\u00A9");
		
		return value;
	}

	public String[] getStringArray(int id) throws NotFoundException {
		String key = ResourceManager.getInstance().getRStringArrayKey(id);
		java.lang.String[] value = null;
		if (key != null) {
			value = ResourceManager.getInstance().getStringArrayValue(key);
			// The second lookup reads the array through its generated id from the original
			// resources.
			if (value == null || value.equals("")) {
				value = ResourceManager.getInstance().getRStringArrayValue(key);
			}
		}
		
		// Base-class lookup happens only for non-negative ids when neither source produced an
		// array.
		if ((value == null || value.equals("")) && id >= 0) {
			value = super.getStringArray(id);
		}
		
		return value;
	}
}
