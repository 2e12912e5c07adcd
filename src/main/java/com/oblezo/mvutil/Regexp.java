package com.oblezo.mvutil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a sed-like "/ere/repl/flag" expression, with "/" or "!" as the delimiter, and checks a
 * fixed input against it.
 */
public class Regexp {
    private static final String TAG = "Regexp";
    String ere;
    String repl;
    String flag;
    String match;


    /**
     * The constructor. Receives the expression and the match
     */
    public Regexp(String expression, String match) {
        this.match = match;
        // A failed parse only logs; the fields stay partly null and getReplacement will then fail.
        if (!parseExpression(expression))
            Log.d(TAG, "Parsing was not performed.");
    }

    /**
     * Parse expression to the ERE, Replacement and Flag parts
     *
     * @return true - if parsing was performed, false - otherwize
     */
    private boolean parseExpression(String expression) {
        String expr = expression;
        if (expr.startsWith("\"")) {
            expr = expr.substring(1);
        }
        if (expr.endsWith("\"")) {
            expr = expr.substring(0, expr.length() - 1);
        }
        expr = clearDoubleBackSlash(expr);
        //Get the delimiter symbol. The symbol must be the "/" or "!".
        char delm = expr.charAt(0);
        if ((delm != '/') && (delm != '!')) {
            Log.e(TAG, "in Regexp: delimeter = \"" + delm + "\" is not valid");
            return false;
        }

        //Get the index of the beginning of the Replacement symbol
        int index1 = expr.indexOf(delm, 1);
        if (index1 < 0) {
            Log.e(TAG, "in Regexp: delimeter = \"" + delm + "\" exists only 1, but not 3");
            return false;
        }

        //Get the ERE
        ere = expr.substring(1, index1);
        //Get the index of the end of the Replacement symbol
        int index2 = expr.indexOf(delm, index1 + 1);
        // A missing third delimiter is allowed: "/a(b)/\1" gives ere "a(b)", repl "\1" and no
        // flag.
        if (index2 < 0) {
            repl = expr.substring(index1 + 1);
            return true;
        }

        //Get the Replacement
        repl = expr.substring(index1 + 1, index2);

        //Get the Flag symbols
        flag = expr.substring(index2 + 1);
        // "i" is the only flag accepted; it makes matching case-insensitive.
        if ((flag.length() > 0) && (!(flag.equals("i")))) {
            Log.i(TAG, "in regexp: flag = \"" + flag + "\" is not valid.");
            return false;
        }

        return true;
    }

    /**
     * Get the replacement part allocated by the Ere part
     *
     * @return found part of the String
     */
    public String getReplacement() {
        Pattern p;
        if ((flag != null) && (flag.length() > 0))
            p = Pattern.compile(ere, Pattern.CASE_INSENSITIVE);
        else
            p = Pattern.compile(ere);
        Matcher m = p.matcher(match);
        // matches() needs the whole input to match, not a substring.
        if (!m.matches()) {
            Log.d(TAG, "The given string \"" + match + "\" doesn't match pattern \"" + ere + "\"");
            return null;
        }
        //Return the replacement as is unless it starts with a backslash.
        if (!repl.startsWith("\\"))
            return repl;
        //Otherwise the rest of it is a group number
        return m.group(Integer.parseInt(repl.substring(1)));
    }

    /**
     * Clear the expression from double back slash symbols.
     */
    private String clearDoubleBackSlash(String expresion) {
        int ind;
        int from = 0;
        String exp = expresion;
        while (true) {
            ind = exp.indexOf("\\\\", from);
            if (ind == -1)
                break;
            // Searching resumes at the kept backslash, so each run of backslashes is cut to one:
            // "a\\\\b" (four) becomes "a\b".
            from = ind;
            String pref = exp.substring(0, ind);
            String postf = exp.substring(ind + 1);
            exp = pref + postf;
        }
        return exp;
    }
}
