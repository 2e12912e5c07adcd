package com.oblezo.mvutil;

/**
 * Joins and splits "first@second" strings.
 */
public class StringUtils {

    /**
     * Function which transforms 2 strings in a uri, string in special format.
     *
     * @param first  - first part of the uri. May be empty, may be null.
     * @param second - second part of the uri. May be empty, may be null.
     * @return created string.
     */
    public static String makeUri(String first, String second) {
        first = (first == null) ? "" : first;
        second = (second == null) ? "" : second;
        // A missing first part drops the second too: (null, "x") gives "", ("a", null) gives "a",
        // ("a", "b") gives "a@b".
        if (first.equals("") && (!second.equals(""))) {
            first = "";
        } else if ((!first.equals("")) && (!second.equals(""))) {
            first += "@" + second;
        } else if ((first.equals("")) && (second.equals(""))) {
            first = "";
        }
        return first;
    }

    /**
     * Function which transforms a string in special format in 2 strings.
     *
     * @param uri - special uri formated stirng.
     * @return - first part of the string, the whole string if it has no second part, or empty string if it is null.
     */
    public static String getFirstFromUri(String uri) {
        String[] res;
        uri = (uri == null) ? "" : uri;
        // String.split drops trailing empty parts, so "a@" yields one element and the whole "a@"
        // is returned; a leading "@b" returns "".
        res = uri.split("@");
        uri = (res.length > 1) ? res[0] : uri;
        return uri;
    }

    /**
     * Function which transforms a string in special format in 2 strings.
     *
     * @param uri - special uri formated stirng.
     * @return - second part of the string or empty string if something was wrong.
     */
    public static String getSecondFromUri(String uri) {
        String[] res;
        uri = (uri == null) ? "" : uri;
        res = uri.split("@");
        // Only the text between the first and second "@" is returned: "a@b@c" gives "b".
        uri = (res.length > 1) ? res[1] : "";
        return uri;
    }

    /**
     * Check the provided string for an empty string. The string may be empty if the string is null or equal ""
     * In this case, null is returned
     *
     * @param str: string to check for an empty
     * @return null - if the string is empty, otherwise returns the string passed
     */
    public static String checkEmptyString(String str) {
        if (str == null)
            return null;
        if (str.equals(""))
            return null;
        return str;
    }

    /**
     * Method helper for the split method, which splits a string by a character
     * and joins the parts back together without it
     *
     * @param str  - the string to split
     * @param chr  - the expression by which the string is split
     * @return string
     */
    public static String splitAndUnitByChar(String str, String chr) {
        String[] strings;
        // chr is a regex, so "." or "|" have to be escaped. Example: ("a-b-c", "-") gives "abc". A
        // null str throws NullPointerException.
        strings = str.split(chr);
        str = strings[0];
        for (int i = 1; i < strings.length; i++) {
            str += strings[i];
        }
        return str;
    }
}
