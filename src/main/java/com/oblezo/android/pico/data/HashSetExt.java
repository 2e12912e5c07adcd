/*
 * A set of strings that also tests whether a number starts with any stored prefix.
 */
package com.oblezo.android.pico.data;

import java.util.HashSet;

public class HashSetExt extends HashSet<String> {

	public boolean isPrefix(String number) {
		for (String s : this) {
			if (number.startsWith(s))
				return true;
		}
		return false;
	}

}
