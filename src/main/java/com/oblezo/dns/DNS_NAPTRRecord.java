/*
 * Holds one NAPTR record and works out the next name to look up from it. A non-empty replacement
 * other than "." wins over the regexp. Otherwise the regexp field is split on its own first
 * character into pattern, substitution and flags, and applied to the input with Java regex. Any
 * malformed part yields null rather than an exception.
 */
package com.oblezo.dns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** A NAPTR record (RFC 3403): order, preference, flags, service, regexp and replacement. */
public class DNS_NAPTRRecord {
    private final int order;
    private final int preference;
    private final String flags;
    private final String service;
    private final String regexp;
    private final String replacement;

    public DNS_NAPTRRecord(int order, int preference, String flags, String service, String regexp, String replacement) {
        this.order = order;
        this.preference = preference;
        this.flags = flags;
        this.service = service;
        this.regexp = regexp;
        this.replacement = replacement;
    }

    public int getOrder() {
        return order;
    }

    public int getPreference() {
        return preference;
    }

    public String getFlags() {
        return flags;
    }

    public String getService() {
        return service;
    }

    public String getRegexp() {
        return regexp;
    }

    public String getReplacement() {
        return replacement;
    }

    /**
     * Returns the next domain name: the replacement when there is one (not "."), else the result of
     * the regexp ("!pattern!substitution!flags", RFC 3402 3.2) applied to matcher, or null if the
     * regexp does not match.
     */
    public String getNextHop(String matcher) {
        // "." means no replacement, so in that case the regexp is used.
        if (replacement != null && replacement.length() > 0 && !replacement.equals(".")) {
            return replacement;
        }
        if (regexp == null || regexp.length() < 2 || matcher == null) {
            return null;
        }
        char delim = regexp.charAt(0);
        // The limit -1 keeps trailing empty parts. For "!^.*$!sip:info@host!" this gives ["^.*$",
        // "sip:info@host", ""], and the empty flags part means case-sensitive matching.
        String[] parts = regexp.substring(1).split(Pattern.quote(String.valueOf(delim)), -1);
        if (parts.length < 2) {
            return null;
        }
        try {
            // Only the 'i' flag is recognised; it turns on case-insensitive matching.
            int patternFlags = parts.length > 2 && parts[2].indexOf('i') != -1 ? Pattern.CASE_INSENSITIVE : 0;
            Matcher m = Pattern.compile(parts[0], patternFlags).matcher(matcher);
            if (!m.find()) {
                return null;
            }
            // RFC 3402 back-references are \1..\9
            String substitution = parts[1].replaceAll("\\\\(\\d)", "\\$$1");
            // replaceFirst resets the matcher and replaces only the first match; any input outside
            // it is kept.
            return m.replaceFirst(substitution);
        } catch (PatternSyntaxException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "NAPTR " + order + " " + preference + " \"" + flags + "\" \"" + service + "\" \"" + regexp + "\" " + replacement;
    }
}
