/*
 * Holds the Privacy header as a set of tokens written with ';' between them. The parser splits on
 * ';', trims each piece, checks its characters and adds it to a TreeSet. generateBody joins the
 * set in sorted order, so output order can differ from input order and duplicates collapse into
 * one. The string constants name privacy values, and the mutators call change() before touching
 * the set.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class Privacy extends SipHeader
{

    public static final String header = "header";
    public static final String user = "user";
    public static final String session = "session";
    public static final String none = "none";
    public static final String critical = "critical";
    public static final String id = "id";

    /**
     * Being sorted and duplicate-free, this set alone decides generateBody order, equals and
     * hashCode.
     */
    private Set set = new TreeSet();

    public Privacy()
    {
        super("Privacy");
    }

    public Privacy(String value) throws SipException
    {
        super("Privacy");
        parse(this, new ParseState(value));
        readOnly = false;
    }

    static public Privacy parse(ParseState ps) throws SipException
    {
        return parse(new Privacy(), ps);
    }

    static public Privacy parse(Privacy p, ParseState ps) throws SipException
    {
        ps.skipHeader("Privacy");
        ps.skipSpaces();
        // An empty value yields null instead of a header, and the object passed in stays unlocked
        // with an empty set.
        if (ps.isEOL()) return null;
        int ixDelim;
        String token;

        while (true)
        {
            // An absolute index of the next ';' at or after the cursor.
            ixDelim = ps.indexOf(';');
            if (ixDelim == -1)
            {
                // The last token runs to the end of the input. Example: "id; user" adds "id" on
                // the first pass and "user" here.
                token = ps.substring(ps.pos).trim();
                checkToken(token);
                p.set.add(token);
                break;
            }
            token = ps.substring(ps.pos, ixDelim).trim();
            checkToken(token);
            p.set.add(token);
            // Moves past the ';' and any spaces. A trailing ';' then reaches the end and ends the
            // loop without adding another token.
            ps.pos = ixDelim + 1;
            ps.skipSpaces();
            if (ps.isEOL()) break;
        }

        p.lock();
        return p;
    }

    private static void checkToken(String token) throws SipException
    {
        char ch;
        int l = token.length();
        for (int ix = 0; ix < l; ix++)
        {
            ch = token.charAt(ix);
            // Allowed characters are letters, digits and - . ! % * _ + ` ' ~. isLetterOrDigit also
            // accepts non-ASCII letters. Any other character, including an inner space, throws
            // with its index and hex code.
            if (!( Character.isLetterOrDigit(ch)
                        || ch == '-'
                        || ch == '.'
                        || ch == '!'
                        || ch == '%'
                        || ch == '*'
                        || ch == '_'
                        || ch == '+'
                        || ch == '`'
                        || ch == '\''
                        || ch == '~' )
                )
            {
                throw new SipException("Wrong character in token: \""+token+"\" " +
                                       ",char index="+ix+" ,value(hex)="+Integer.toHexString(ch));
            }
        }
    }

    public String generateBody()
    {
        StringBuilder sb = new StringBuilder();
        Iterator itr = set.iterator();
        // Example: a set holding "user" and "id" produces "id;user".
        while (itr.hasNext())
        {
            sb.append((String)itr.next());
            if (itr.hasNext())
            {
                sb.append(';');
            }
        }
        return sb.toString();
    }

    public boolean equals(Object o)
    {
        boolean result;
        if (!(o instanceof Privacy))
        {
            result = false;
        }
        else
        {
            Privacy other = (Privacy)o;
            result = set.equals(other.set);
        }
        return result;
    }

    public int hashCode()
    {
        return set.hashCode();
    }

    public boolean hasValue(String value)
    {
      return set.contains(value);
    }

    public void addValue(String value) throws SipException
    {
        change();
        // The token is validated before insertion, so an invalid value leaves the set unchanged.
        checkToken(value);
        set.add(value);
    }

    public void removeValue(String value) throws SipException
    {
        change();
        // Removing a value that is absent leaves the set as it was.
        set.remove(value);
    }
}
