/*
 * Rewrites a phone number using the first rule whose regular expression matches the whole number,
 * or returns null when no rule applies.
 */
package com.oblezo.android.pico.policy;

import com.oblezo.cmms.NumberManipulationRules;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CMMSCallPolicy {

	final List<NumberManipulationRules> nmr;

	public CMMSCallPolicy(List<NumberManipulationRules> _nmr) {
		nmr = _nmr;
	}

	public String ManipulateNumber(String number) {
		
		// Null here means the same as when no rule matches.
		if (nmr == null) {
			return null;
		}
		for (NumberManipulationRules n : nmr) {
			Pattern pattern = Pattern.compile(n.getRegularExpression());
			Matcher matcher = pattern.matcher(number);
			// matches needs the entire number to fit the expression, not just a part.
			boolean matchFound = matcher.matches();
			if (matchFound) {
				// Example: removing 1 character and adding "+972" turns "0501234567" into
				// "+972501234567"; a count longer than the number throws.
				String numAfterTruncate = number.substring(n.getCharactersToRemove());
				String updatedNumber = n.getPrefixToAdd() + numAfterTruncate;
				
				return updatedNumber;
			} 
		}
		return null;
	}
}
