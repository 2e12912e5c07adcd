/*
 * Rewrites phone numbers with a small rule language: $-placeholders such as $national are replaced
 * by fields of a NumberTypes holder, then action strings such as $del[0,1]$add[0,+49] edit the
 * result. The two-argument replaceActionKeys picks the first rule whose expanded sourcePattern
 * fully matches its regex, expands that rule's sourceAction, and applies its action string.
 * numbers.last carries the running result between steps, and every replacing method overwrites it.
 * Action strings are parsed into the static actionObjects list, which the three-argument
 * replaceActionKeys resets before each parse. The remaining helpers look up country codes and
 * domestic zones in NumberManipulationManager.numberManipulationObject and test numbers against
 * regexes.
 */
package com.oblezo.android.pico.NumberManipulation;

import com.oblezo.android.pico.data.HashSetExt;
import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.mvutil.Log;

import de.congrace.exp4j.Calculable;
import de.congrace.exp4j.ExpressionBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberManipulationLogic {

    private static final String TAG = "NumberManipulationLogic";

    /**
     * Placeholders that may appear in rule strings, each replaced by a NumberTypes field or the
     * SIP user name; findValue maps exact text to a constant and falls back to OTHER.
     */
    public static enum LogicNumberKey {

        SIP_USER_NAME("$sipusername"),
        NATIONAL_NUMBER("$national"),
        SHORT_NUMBER("$short"),
        ORIGINAL_NUMBER("$orig"),
        INTERNATIONAL_NUMBER("$international"),
        CNL_NUMBER("$cnl"),
        CSP_NUMBER("$csp"),
        LAST_NUMBER("$last"),
        OTHER("");

        private final String value;

        private LogicNumberKey(String value) {
            this.value = value;
        }
        public String getValue() {
            return value;
        }

        /**
         * Returns the same placeholder text as getValue.
         */
        public String getNumber() {
            return value;
        }

        public static LogicNumberKey findValue(String value) {
            LogicNumberKey[] variants = LogicNumberKey.values();
            for (LogicNumberKey v : variants) {
                if (v.getValue().equals(value)) return v;
            }
            return OTHER;
        }
    }

    /**
     * Walks the enum's declared fields by reflection and substitutes each constant in declaration
     * order, so $last is replaced last, with the numbers.last held before this call; numbers.last
     * is then set to the result. Example: nationalNumber 0301234 with "$national" gives 0301234,
     * which also becomes numbers.last.
     */
    public static String replaceKeyNumbers(NumberManipulationManager.NumberTypes numbers, String phoneNumber) {
        String res = phoneNumber;
        Field[] fields = LogicNumberKey.class.getDeclaredFields();
        for (Field field : fields) {
            LogicNumberKey logicNumberKey = LogicNumberKey.OTHER;
            try {
                // valueOf throws for field names that are not constants, such as value; the empty
                // catch leaves OTHER in place.
                logicNumberKey = LogicNumberKey.valueOf(field.getName());
            } catch (Exception e) {
            }
            String value = getValueFromLogicNumberKey(numbers,logicNumberKey);
            res = res.replace(logicNumberKey.getValue(), value);
        }
        numbers.last = res;
        return res;
    }

    /**
     * Returns the SIP user name from LoginManager, or an empty string when no SIP params are set;
     * one of the NumberTypes fields; or an empty string for OTHER.
     */
    public static String getValueFromLogicNumberKey(NumberManipulationManager.NumberTypes numbers, LogicNumberKey logicNumberKey) {
        String res = "";
        switch (logicNumberKey) {
            case SIP_USER_NAME:
                SipParams sipParams = LoginManager.getSipParams();
                if (sipParams != null) {
                    res = sipParams.getSipUserName();
                }
                break;
            case NATIONAL_NUMBER:
                res = numbers.nationalNumber;
                break;
            case SHORT_NUMBER:
                res = numbers.shortNumber;
                break;
            case ORIGINAL_NUMBER:
                res = numbers.origNumber;
                break;
            case INTERNATIONAL_NUMBER:
                res = numbers.internationalNumber;
                break;
            case CNL_NUMBER:
                res = numbers.cnlNumber;
                break;
            case CSP_NUMBER:
                res = numbers.cspNumber;
                break;
            case LAST_NUMBER:
                res = numbers.last;
                break;
            case OTHER:
                break;
        }
        return res;
    }

    /**
     * Edit functions in an action string: $del[start,count], $add[position,text], and $length,
     * which is replaced by the input's length before parsing.
     */
    public static enum LogicActionKey {

        FUNCTION_DEL("$del"),
        FUNCTION_ADD("$add"),
        FUNCTION_LENGTH("$length"),
        OTHER("");

        private final String value;

        private LogicActionKey(String value) {
            this.value = value;
        }
        public String getValue() {
            return value;
        }

        public static LogicActionKey findValue(String value) {
            LogicActionKey[] variants = LogicActionKey.values();
            for (LogicActionKey v : variants) {
                if (v.getValue().equals(value)) return v;
            }
            return OTHER;
        }
    }

    private static final String TOKEN_ACTION = "$";
    private static final String TOKEN_START_ACTION = "[";
    private static final String TOKEN_END_ACTION = "]";
    private static final String TOKEN_DELIMITER_ACTION = ",";

    /**
     * Filled by parseAction and read by the three-argument replaceActionKeys, which resets it
     * before parsing, so parsing must finish before the actions are applied.
     */
    private static List<ActionObject> actionObjects = new ArrayList<ActionObject>();

    /**
     * One parsed call: action holds the token, such as $del, and params holds its bracket
     * arguments after any arithmetic has been evaluated.
     */
    private static class ActionObject {
        String action;
        List<String> params = new ArrayList<String>();
    }

    /**
     * Tries the rules in list order and applies only the first one whose expanded sourcePattern
     * fully matches pattern; the order field is not read here. If no rule matches, the result is
     * the incoming numbers.last.
     */
    public static String replaceActionKeys(NumberManipulationManager.NumberTypes numbers, List<NumberManipulationObject.Rule> rules) {
        String res = numbers.last;
        String phoneNumber1 = "";
        String regExp = "";
        for (NumberManipulationObject.Rule rule : rules) {
            Log.d("NumberManipulationManager", "phoneNumber0 : " + phoneNumber1);
            // replaceKeyNumbers overwrites numbers.last with the expanded pattern, so it is
            // restored before each rule to keep $last pointing at the current number.
            numbers.last = res;
            phoneNumber1 = replaceKeyNumbers(numbers, rule.sourcePattern);
            Log.d("NumberManipulationManager", "phoneNumber0.5 : " + phoneNumber1);
            if (checkPattern(phoneNumber1, rule.pattern)) {
                Log.d("NumberManipulationManager", "phoneNumber1 : " + regExp);
                // The expanded sourceAction becomes the number that the action edits; for example,
                // sourceAction $national with nationalNumber 0301234 gives 0301234.
                regExp = replaceKeyNumbers(numbers, rule.sourceAction);
                res = replaceActionKeys(numbers, regExp, rule.action);
                Log.d("NumberManipulationManager", "phoneNumber1.5 : " + res);
                break;
            }
        }
        numbers.last = res;
        return res;
    }

    /**
     * Expands placeholders in phoneNumber, substitutes $length, parses the action into
     * actionObjects, and applies them left to right, each working on the output of the one before.
     * Example: 0301234 with $del[0,1]$add[0,+49] gives 301234 and then +49301234.
     */
    public static String replaceActionKeys(NumberManipulationManager.NumberTypes numbers, String phoneNumber, String action) {
        Log.d(TAG, "replaceActionKeys number: " + phoneNumber + " regExp: " + action);
        String res = phoneNumber;

        res = replaceKeyNumbers(numbers, res);
        // Uses the length of phoneNumber as passed in, before its placeholders are expanded. With
        // 0301234 it becomes 7, so $del[$length-4,4] turns into $del[7-4,4], which parses to
        // del[3,4] and leaves 030.
        action = action.replace(LogicActionKey.FUNCTION_LENGTH.getValue(), String.valueOf(phoneNumber.length()));

        // A fresh list keeps actions parsed for an earlier number from being applied again.
        actionObjects = new ArrayList<ActionObject>();

        parseActionObjects(action);

        for (ActionObject actionObject : actionObjects) {
            try {
                LogicActionKey logicActionKey = LogicActionKey.findValue(actionObject.action);
                switch (logicActionKey) {
                    case FUNCTION_DEL:
                        // del[start,count] removes count characters at start; an out-of-range
                        // index throws StringIndexOutOfBoundsException, which the handler below
                        // logs before going on with the next action.
                        res = res.substring(0, Integer.valueOf(actionObject.params.get(0))) + res.substring(Integer.valueOf(actionObject.params.get(0)) + Integer.valueOf(actionObject.params.get(1)));
                        break;
                    // add[position,text] inserts the text before index position; a position beyond
                    // the current length throws and is skipped by the handler below.
                    case FUNCTION_ADD:
                        res = res.substring(0, Integer.valueOf(actionObject.params.get(0))) + actionObject.params.get(1) + res.substring(Integer.valueOf(actionObject.params.get(0)));
                        break;
                    case FUNCTION_LENGTH:
                        break;
                }
            } catch (NumberFormatException | IndexOutOfBoundsException ex) {
                Log.e(TAG, "" + ex);
            }
        }
        numbers.last = res;
        return res;
    }

    /**
     * Recursive: each call parses the first function, removes its text, and recurses on the rest.
     * It stops when no known $name[ is found, on $length, or once parseAction returns an empty
     * string after a failure.
     */
    private static void parseActionObjects(String action) {
        Log.d(TAG, "parseActionObjects number: " + action);

        LogicActionKey logicActionKey = getFirstLogicActionKey(action);
        switch (logicActionKey) {
            case FUNCTION_DEL:
                action = parseAction(LogicActionKey.FUNCTION_DEL.getValue(), action);
                parseActionObjects(action);
                break;
            case FUNCTION_ADD:
                action = parseAction(LogicActionKey.FUNCTION_ADD.getValue(), action);
                parseActionObjects(action);
                break;
            case FUNCTION_LENGTH:
                break;
            case OTHER:
                return;
        }

    }

    /**
     * Takes the text from the first $ up to the first [ and requires an exact match; if either
     * token is absent the result is OTHER.
     */
    private static LogicActionKey getFirstLogicActionKey(String number) {
        LogicActionKey res = LogicActionKey.OTHER;

        int indexOfTokenAction = number.indexOf(TOKEN_ACTION);
        int indexOfTokenStartAction = number.indexOf(TOKEN_START_ACTION);

        if (indexOfTokenAction > -1 && indexOfTokenStartAction > -1) {
            String actionToken = number.substring(indexOfTokenAction, indexOfTokenStartAction);
            try {
                res = LogicActionKey.findValue(actionToken);
            } catch (Exception ex) {
                Log.e(TAG, "" + ex);
            }
        }
        return res;
    }

    /**
     * Splits the text between the first [ and the first ] on commas. Integer params are kept as
     * written, so 0049 keeps its zeros; other params are evaluated as arithmetic by exp4j and cast
     * to int, dropping any fraction, so 7/2 gives 3. If evaluation fails, the raw text is kept.
     */
    private static String parseAction(String token, String number) {
        try {
            int indexOfToken = number.indexOf(token);
            int indexOfTokenStartAction = number.indexOf(TOKEN_START_ACTION);
            int indexOfTokenEndAction = number.indexOf(TOKEN_END_ACTION);
            String[] params = number.substring(indexOfTokenStartAction + TOKEN_START_ACTION.length(), indexOfTokenEndAction).split(TOKEN_DELIMITER_ACTION);
            ActionObject actionObject = new ActionObject();
            actionObject.action = token;
            for (String param : params) {
                String valueStr = "";
                try {
                    Log.d(TAG, "calc param: " + param);
                    if (isInteger(param)) {
                        valueStr = param;
                    } else {
                        Calculable calc = new ExpressionBuilder(param).build();
                        valueStr = String.valueOf((int) calc.calculate());
                    }
                    actionObject.params.add(valueStr);
                } catch (Exception ex) {
                    Log.e(TAG, "can't parse to int" + ex);
                    actionObject.params.add(param);
                }
            }
            actionObjects.add(actionObject);
            // Removes the parsed segment, from its token through the first ], so that the next
            // call sees the following function first.
            number = number.replace(number.substring(indexOfToken, indexOfTokenEndAction + 1), "");
            return number;
        } catch (Exception ex) {
            Log.e(TAG, "" + ex);
        }
        return "";

    }

    /**
     * Accepts whatever Integer.parseInt accepts, including a leading sign; values outside the int
     * range give false.
     */
    public static boolean isInteger(String str) {
        boolean result = false;
        try {
            Integer.parseInt(str);
            result = true;
        } catch (NumberFormatException e) {
        }
        return result;
    }

    //Checks
    public static boolean checkCnl(String cnl) {
        // True when any configured country code has exactly this prefix; a null list gives false.
        boolean res = false;
        if (NumberManipulationManager.numberManipulationObject.cnls.cnlList == null) {
            res = false;
        } else {
            for (NumberManipulationObject.CountryCode countryCode : NumberManipulationManager.numberManipulationObject.cnls.cnlList) {
                if (countryCode.prefix.equals(cnl)) {
                    res = true;
                    break;
                }
            }
        }
        return res;
    }

    // On a match a copy of the country code is returned, its zone list narrowed to the matching domestic zone
    public static NumberManipulationObject.CountryCode getCountryCodeByCnl(String cnl, String number) {
        // Null or empty cnl, no entry with that prefix, or no matching zone all give null; zones
        // are tried in list order and the first match wins.
        NumberManipulationObject.CountryCode res = null;
        boolean flagSplitted = false;
        if (cnl == null || cnl.equals("")) {
            res = null;
        } else {
            for (NumberManipulationObject.CountryCode countryCode : NumberManipulationManager.numberManipulationObject.cnls.cnlList) {
                if (countryCode.prefix.equals(cnl)) {
                    for (NumberManipulationObject.DomesticZone domesticZone : countryCode.dzs) {
                        // A zone with a regex is tested by full match first; if that fails, the
                        // zone's prefixesList is still checked below when it is set.
                        if (domesticZone.regex != null && !domesticZone.regex.equals("")) {
                            flagSplitted = checkPattern(number, domesticZone.regex);
                            if (flagSplitted) {
                                res = new NumberManipulationObject.CountryCode();
                                res.prefix = countryCode.prefix;
                                res.dzs.add(domesticZone);
                                return res;
                            }
                        } else if (domesticZone.prefixes != null && !domesticZone.prefixes.equals("")) {
                            // Converts the comma-separated prefixes once and caches the set on the
                            // shared zone; clearing prefixes makes later calls skip the
                            // conversion, and this changes the configuration object itself.
                            domesticZone.prefixesList = convertPrefixestoPrefixesList(domesticZone.prefixes);
                            domesticZone.prefixes = "";
                        }
                        if (domesticZone.prefixesList != null) {
                            flagSplitted = domesticZone.prefixesList.isPrefix(number);
                            if (flagSplitted) {
                                res = new NumberManipulationObject.CountryCode();
                                res.prefix = countryCode.prefix;
                                res.dzs.add(domesticZone);
                                return res;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }


    /**
     * Splits on commas without trimming, so "030, 040" gives 030 and " 040"; null or empty input
     * gives null.
     */
    public static HashSetExt convertPrefixestoPrefixesList(String prefixes) {
        HashSetExt res = null;
        if (prefixes == null || prefixes.equals("")) {
            res = null;
        } else {
            res = new HashSetExt();
            String[] prefixesSplit = prefixes.split(",");
            for (String string : prefixesSplit) {
                res.add(string);
            }
        }
        return res;
    }

    /**
     * True when any rule's regex fully matches the number; an empty list gives false.
     */
    public static boolean checkPattern(String phoneNumber, List<NumberManipulationObject.RegRule> rules) {
        for (NumberManipulationObject.RegRule rule : rules) {
            if (checkPattern(phoneNumber, rule.regex)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compiles the regex on every call and uses matches(), so the whole number must match: "0.*"
     * matches 0301 but "0" does not. An invalid regex throws PatternSyntaxException to the caller.
     */
    public static boolean checkPattern(String url, String regex) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(url);
        boolean res = (matcher != null && matcher.matches());
        Log.d(TAG, "checkPattern number: " + url + " regex: " + regex + " res: " + res);
        return res;
    }

}
