/*
 * Wraps one input string with a movable cursor, `pos`, which the header parsers share and advance
 * as they read. Some methods move the cursor, such as skipSpaces, skipHeader, skipChar, readToken
 * and readString. Others only search or slice, such as the indexOf variants, indexFirstOf and
 * substring, and return absolute indices that callers often write straight back into the public
 * `pos`. The text is fixed at construction, so the cached `length` and every index returned stay
 * valid for the object's lifetime.
 */
package com.oblezo.sip.stack.message;

public class ParseState
{
    /**
     * Characters that end a token in readToken: space, tab, comma and semicolon. The delimiter
     * itself is not consumed.
     */
    static final char[] TOKEN_DELIMITERS = {' ', '\t', ',', ';'};
    private String data;
    /**
     * To avoid data.length() calls.
     */
    public int length;
    /**
     * Index of the next unread character, from 0 to length, where length means end of input.
     * Parsers read and assign it directly, so any value they store must stay in that range.
     */
    public int   pos;

    public ParseState(String data)
    {
        this.data = data;
        this.length = data.length();
        this.pos = 0;
    }


    public boolean isNotEOL(){return pos < length;}
    public boolean isEOL(){return pos >= length;}
    public int length(){return length;}
    /**
     * Throws StringIndexOutOfBoundsException when the cursor is at the end, so callers check
     * isNotEOL first.
     */
    public char curChar(){return data.charAt(pos);}
    public char charAt(int ix){return data.charAt(ix);}

    public void skipSpaces()
    {
        // Skips only space and tab; CR, LF and other whitespace stop the loop.
        while(pos < length)
        {
            char c = data.charAt(pos);
            if ( c == ' ' || c == '\t' )
            {
                pos++;
            }
            else
            {
                break;
            }
        }
    }

    /**
     * Skip word if it is at first pos.
     * @param word
     * @return true if it was skipped.
     */
    public boolean skipWord(String word)
    {
        // The search runs from pos to the end of the text, so a match found later returns ix > pos
        // and nothing moves. Example: "Path: x" with pos 0 and word "path" gives ix 0, and pos
        // becomes 4.
        int ix = indexOfIgnoreCase(word);
        if ( ix == pos )
        {
            pos += word.length();
            return true;
        }
        return false;
    }

    public boolean skipChar(char c)
    {
        if (pos < length && data.charAt(pos) == c)
        {
            pos++;
            return true;
        }
        else return false;
    }

    /**
     * Skip headerName + ' '* + ':' + ' '*
     */
    public boolean skipHeader(String word)
    {
        // Saved so a name that matches but is not followed by ':' leaves the cursor where it was.
        // Example: "Path x" returns false with pos unchanged, while "Path : <sip:a>" returns true
        // with pos on '<'.
        int savedPos = pos;
        if ( indexOfIgnoreCase(word) == pos )
        {
            pos += word.length();
            skipSpaces();
            if ( pos < length && data.charAt(pos) == ':' )
            {
                pos++;
                skipSpaces();
                return true;
            }
        }
        // No header name found. Restore original position.
        pos = savedPos;
        return false;
    }

    /**
     * Skip header if one of it is found
     */
    public boolean skipHeader(String word1, String word2)
    {
        // Each attempt restores pos on failure, so word2 is tried from the same starting point as
        // word1.
        boolean res = skipHeader(word1);
        if (res) return res;
        else return skipHeader(word2);
    }

    public int indexOf(char c)
    {
        return indexOf(c, pos);
    }

    public int indexOf(char c, int off)
    {
        // The offset and result are absolute indices into the whole string, and the result is -1
        // when the character is absent.
        return data.indexOf(c, off);
    }

    public int lastIndexOf(char c)
    {
        // Searches the whole string from its end and ignores pos.
        return data.lastIndexOf(c);
    }
    public int lastIndexOf(char c, int off)
    {
        return data.lastIndexOf(c, off);
    }

    public int indexOfIgnoreCase(String s)
    {
        return indexOfIgnoreCase(s, pos);
    }

    /**
     * Case-insensitive search of substr starting at off.
     * @return index of substr, or -1 if not found.
     */
    public int indexOfIgnoreCase(String substr, int off)
    {
        // substr must be non-empty, or charAt(0) throws.
        char first_char = Character.toLowerCase(substr.charAt(0));
        int len = substr.length();
        for( ; off < length; off++)
        {
            if ( Character.toLowerCase(data.charAt(off)) == first_char )
            {
                boolean found = true;
                for(int i = 1; i < len; i++)
                {
                    // A candidate that runs past the end ends the search at once, because any
                    // later start would leave even less room for the full substring.
                    if ( (off + i) >= length )
                    {
                        return -1;
                    }

                    if ( Character.toLowerCase(substr.charAt(i)) !=
                             Character.toLowerCase(data.charAt(off + i)) )
                    {
                        found = false;
                        break;
                    }
                }
                if ( found )
                {
                    return off;
                }
            }
        }
        return -1;
    }

    /**
     * Find first pos of one of char from charset
     * Sample :  if this:" aaa;bbb,ddd  ", charSet(',',';') -> pos 4
     * @param characterSet
     * @return index of the first match, or -1.
     */
    public int indexFirstOf(char[] characterSet)
    {
        // Scanning starts at pos, but the returned index is absolute, not relative to the cursor.
        for(int i = pos; i < length; i++)
        {
            char c = data.charAt(i);
            for(int j = 0; j < characterSet.length; j++ )
            {
                if ( c == characterSet[j] ) return i;
            }
        }
        return -1;
    }

    public boolean isChar(char c)
    {
        if ( pos < length && data.charAt(pos) == c ) return true;
        else return false;
    }

    public String readToken()
    {
        // The cursor stops on the delimiter so the caller can check which one ended the token. If
        // pos is already on a delimiter, the result is "" and pos does not move.
        int ix = indexFirstOf(TOKEN_DELIMITERS);
        String result;
        if ( ix == -1 )
        {
            result = data.substring(pos);
            pos = length();
        }
        else
        {
            result = data.substring(pos, ix);
            pos = ix;
        }
        return result;
    }

    public String readString()
    {
        // Needs at least one character left, because charAt(pos) throws at the end. If the text
        // does not start with a quote, the method returns "" and leaves pos unchanged.
        if ( data.charAt(pos) == '\"')
        {
            int start = pos+1;
            int end = start;
            while (true)
            {
                // A quote preceded by a backslash is passed over by end++ and the search
                // continues. The result drops the outer quotes but keeps backslashes. Example:
                // "a\"b" rest yields a\"b, with pos just after the closing quote.
                end = data.indexOf('\"', end);
                if (end == -1)
                {
                    // With no closing quote, the rest of the input is returned and the cursor
                    // moves to the end.
                    pos = length();
                    return substring(start);
                }
                if (data.charAt(end-1) != '\\')
                {
                  pos = end+1;
                  return substring(start, end);
                }
                end++;
            }
        }
        else
        {
            return "";
        }
    }

    public String toString()
    {
        return data;
    }

    public String toDebugString()
    {
        // Marks the cursor for debugging. Example: "abc" with pos 1 gives "a<@>bc".
        return data.substring(0, pos) + "<@>" + data.substring(pos);
    }

    public String substring(int beginIndex){return data.substring(beginIndex);}
    public String substring(int beginIndex, int endIndex)
    {
        return data.substring(beginIndex, endIndex);
    }
}
