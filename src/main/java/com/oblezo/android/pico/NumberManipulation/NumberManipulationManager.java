/*
 * Computes the number actually dialled for an outgoing call from a rule set held in a static
 * field. init asks XmlNumberManipulationParser to parse the saved file, and
 * claculateOutgoingCallNumber reads numberManipulationObject. The calculation walks one number
 * through the rule groups, keeps its intermediate forms in a NumberTypes and hands each group to
 * NumberManipulationLogic. With no rule set, or a null number, the number is returned unchanged.
 */
package com.oblezo.android.pico.NumberManipulation;

import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.mvutil.Log;

import java.io.File;
import java.util.List;

/**
 * Rewrites the number of an outgoing call by the rules of the number manipulation file that the
 * CMS delivers (NumberManipulation.xml, parsed by XmlNumberManipulationParser):
 * <ol>
 * <li>stage_0 rules run on the number as typed;</li>
 * <li>a number matching an exception rule is called as it then stands;</li>
 * <li>preparsing rules bring it to international form ("+" country code, national number);</li>
 * <li>the national number is split into its cnl (the longest cnl prefix it starts with) and the
 * rest; when it can't be parsed, the on-parsing-failure rules give the result;</li>
 * <li>the call is international (another country code), domestic (a domestic zone of the user's
 * own cnl holds it; the user's cnl is the one at cnl_position of the SIP user name) or
 * non-domestic, and the dialer or address book rules of that group give the number called.</li>
 * </ol>
 * Each group applies its first matching rule (NumberManipulationLogic.replaceActionKeys).
 */
public class NumberManipulationManager {

	private static final String TAG = "NumberManipulationManager";
	private static final String PLUS = "+";

	/**
	 * Shared rule set; while it is null every number passes through exactly as dialled.
	 */
	public static NumberManipulationObject numberManipulationObject = null;

	private static NumberManipulationManager instance = null;

	public enum OutgoingCallType {
		DIALER, ADDRESS_BOOK
	}

	/**
	 * The values the $ keys of the rules stand for, while one number is worked on.
	 */
	public static class NumberTypes {
		/**
		 * Every field starts as an empty string, so keys for forms not reached yet hold an empty
		 * string, never null.
		 */
		public String nationalNumber = "";
		public String shortNumber = "";
		public String origNumber = "";
		public String internationalNumber = "";
		public String cnlNumber = "";
		public String cspNumber = "";
		/**
		 * The running result that the calculation reads after each rule group.
		 */
		public String last = "";
	}

	private NumberManipulationManager() {
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized NumberManipulationManager getInstance() {
		if (instance == null) {
			instance = new NumberManipulationManager();
		}
		return instance;
	}

	/**
	 * Loads the number manipulation file saved by the last login, if there is one.
	 */
	public void init() {
		// When there is no saved file, nothing is parsed and the static rule set is left as it
		// was.
		if (new File(XmlNumberManipulationParser.xmlfileName).exists()) {
			new XmlNumberManipulationParser().parse();
		}
	}

	public String claculateOutgoingCallNumber(String phoneNumber, OutgoingCallType type) {
		// Read once into a local, so every step uses the same rule set even if the field is
		// replaced during the call.
		NumberManipulationObject nmo = numberManipulationObject;
		if (nmo == null || phoneNumber == null) {
			return phoneNumber;
		}
		NumberTypes numbers = new NumberTypes();
		numbers.origNumber = phoneNumber;
		numbers.last = phoneNumber;

		NumberManipulationLogic.replaceActionKeys(numbers, nmo.manipulationRules.stageZero.rules);
		// A number that matches an exception rule skips all later stages, including preparsing.
		if (NumberManipulationLogic.checkPattern(numbers.last, nmo.exceptions.rules)) {
			Log.d(TAG, "exception number: " + numbers.last);
			return numbers.last;
		}

		NumberManipulationLogic.replaceActionKeys(numbers, nmo.manipulationRules.preparsing.rules);
		// A missing country code becomes an empty string. Since every string starts with the empty
		// string, every number then counts as own-country and goes on to the cnl lookup.
		String countryCode = nmo.cnls.countryCode == null ? "" : nmo.cnls.countryCode;
		String number = numbers.last;
		// A number without a leading plus, or a lone plus, cannot be split, so the failure rules
		// decide the result.
		if (!number.startsWith(PLUS) || number.length() <= PLUS.length()) {
			return NumberManipulationLogic.replaceActionKeys(numbers, nmo.manipulationRules.preparsingFailure.rules);
		}
		numbers.internationalNumber = number.substring(PLUS.length());

		if (!numbers.internationalNumber.startsWith(countryCode)) {
			return NumberManipulationLogic.replaceActionKeys(numbers, getRules(nmo.manipulationRules.international.dialer.rules,
					nmo.manipulationRules.international.addressBook.rules, type));
		}
		// Example with country code 49 and cnl prefixes 30 and 301: +4930123 gives
		// internationalNumber 4930123, nationalNumber 30123, cnl 301 (the longest match) and
		// shortNumber 23.
		numbers.nationalNumber = numbers.internationalNumber.substring(countryCode.length());
		String cnl = findCnl(nmo, numbers.nationalNumber);
		// No cnl prefix matches the national number, so it cannot be parsed and the failure rules
		// decide the result.
		if (cnl == null) {
			return NumberManipulationLogic.replaceActionKeys(numbers, nmo.manipulationRules.preparsingFailure.rules);
		}
		numbers.cnlNumber = cnl;
		numbers.shortNumber = numbers.nationalNumber.substring(cnl.length());

		String userCnl = getUserCnl(nmo);
		// The call is domestic only when the user's cnl is known, passes checkCnl and
		// getCountryCodeByCnl returns non-null for the dialled national number. Any failure,
		// including no SIP parameters, makes the call non-domestic.
		if (userCnl != null && NumberManipulationLogic.checkCnl(userCnl)
				&& NumberManipulationLogic.getCountryCodeByCnl(userCnl, numbers.nationalNumber) != null) {
			return NumberManipulationLogic.replaceActionKeys(numbers, getRules(nmo.manipulationRules.domestic.dialer.rules,
					nmo.manipulationRules.domestic.addressBook.rules, type));
		}
		return NumberManipulationLogic.replaceActionKeys(numbers, getRules(nmo.manipulationRules.nonDomestic.dialer.rules,
				nmo.manipulationRules.nonDomestic.addressBook.rules, type));
	}

	private static List<NumberManipulationObject.Rule> getRules(List<NumberManipulationObject.Rule> dialer,
			List<NumberManipulationObject.Rule> addressBook, OutgoingCallType type) {
		// Any type other than DIALER, null included, selects the address book rules.
		return type == OutgoingCallType.DIALER ? dialer : addressBook;
	}

	/**
	 * The longest cnl prefix the national number starts with, or null.
	 */
	private static String findCnl(NumberManipulationObject nmo, String nationalNumber) {
		String res = null;
		// Only a strictly longer prefix replaces the current match, so on a tie the first prefix
		// listed wins. Null prefixes are skipped, and an empty prefix matches any number.
		for (NumberManipulationObject.CountryCode countryCode : nmo.cnls.cnlList) {
			if (countryCode.prefix != null && nationalNumber.startsWith(countryCode.prefix)
					&& (res == null || countryCode.prefix.length() > res.length())) {
				res = countryCode.prefix;
			}
		}
		return res;
	}

	/**
	 * The cnl that starts at cnl_position (0 when not given) of the SIP user name, or null.
	 */
	private static String getUserCnl(NumberManipulationObject nmo) {
		SipParams sipParams = LoginManager.getSipParams();
		if (sipParams == null || sipParams.getSipUserName() == null) {
			return null;
		}
		int position = 0;
		try {
			// A missing or non-numeric cnl_position makes parseInt throw, and the position stays
			// 0, the start of the user name.
			position = Integer.parseInt(nmo.cnls.cnlPosition);
		} catch (Exception e) {
		}
		String userName = sipParams.getSipUserName();
		// A position past the end gives no cnl. A position equal to the length leaves an empty
		// string, which only an empty prefix can match.
		if (position < 0 || position > userName.length()) {
			return null;
		}
		return findCnl(nmo, userName.substring(position));
	}
}
