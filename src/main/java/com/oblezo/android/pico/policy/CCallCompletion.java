/*
 * Turns a set of wildcard number patterns into regular expressions and checks phone numbers
 * against them. The constructor translates each entry once into a node; isNumberInList compiles
 * each stored regex on every call and returns on the first partial match. isLocalNumber checks
 * country prefixes and does not use the list.
 */
package com.oblezo.android.pico.policy;

import com.oblezo.mvutil.Log;

import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class CCallCompletion {

	static final String TAG = "CCallCompletion";
	/**
	 * One node per entry, in the set's iteration order; stays null if aList is null, because the
	 * iterator call throws before the assignment.
	 */
	private Vector<CCallCompletionNode> list;

	public class CCallCompletionNode {
		/**
		 * Holds the translated regex, not the raw entry.
		 */
		private String originalPrefix;
		private boolean isLocal;
	}

	public CCallCompletion(Set<String> aList) {
		try {
			final Iterator<String> iterator = aList.iterator();
			list = new Vector<CCallCompletionNode>();
			CCallCompletionNode thisNode;
			while (iterator.hasNext()) {
				final String element = iterator.next();

				boolean local = false;
				StringBuffer regx = new StringBuffer();
				char ch;
				for (int index = 0; index < element.length(); index++) {
					// Example: "+972*" becomes "\+972.*", "05?" becomes "05." and "$1" becomes
					// "\*1", which matches a literal star.
					switch (ch = element.charAt(index)) {
					default:
						// just copy the character to the regex
						regx.append(ch);
						break;

					case '+':
						// these characters are allowed only in the start of the
						// number.
						if (index == 0) {
							// A '+' anywhere but the start is dropped.
							regx.append("\\+");
						}
						break;
					case '*':
						regx.append(".*");
						break;
					case '?':
						regx.append(".");
						break;
					case '$':
						regx.append("\\*");
						break;
					// A leading '@' marks the entry local and adds nothing to the regex; elsewhere
					// it is copied literally.
					case '@':
						if (index == 0) {
							local = true;
							break;
						}
						// else do default action to append the character to
						// regx
						regx.append(ch);
						break;
					}
				}
				thisNode = new CCallCompletionNode();
				if (local) {
					// Because matching uses find, this trailing ".*" does not change which numbers
					// match.
					regx.append(".*");
					thisNode.isLocal = true;
				}
				thisNode.originalPrefix = regx.toString();

				// Adding to list
				list.addElement(thisNode);
			}
		} catch (NullPointerException e) {
			Log.d(TAG, "prefix manipulator list is null");
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
	}

	boolean isNumberInList(String number) {
		for (int i = 0; i < list.size(); i++) {
			final CCallCompletionNode pattern = list.elementAt(i);
			Pattern p;
			try {
				p = Pattern.compile(pattern.originalPrefix);
			} catch (PatternSyntaxException e) {
				e.printStackTrace();
				// A regex that fails to compile, such as an unbalanced "(" copied through, is
				// skipped instead of ending the search.
				continue;
			}
			Matcher m = p.matcher(number);
			// find matches anywhere in the number unless the entry itself has anchors: "123"
			// matches "9912345".
			if (m.find()) {
				Log.d(TAG, TAG + ": number " + number + " found in list");
				return true;
			}
		}
		Log.d(TAG, "number " + number + " not found in list");
		return false;
	}

	boolean isLocalNumber(String aNumber, String[] aCountryPrefix) {
		if (aCountryPrefix != null) {
			for (int i = 0; i < aCountryPrefix.length; i++) {
				// Example: prefix "972" accepts both "+97250..." and "0097250...".
				String cheackNumber = "+" + aCountryPrefix[i];
				if (aNumber.startsWith(cheackNumber)) {
					return true;
				}
				cheackNumber = "00" + aCountryPrefix[i];
				if (aNumber.startsWith(cheackNumber)) {
					return true;
				}

			}
		}
		return false;
	}
}
