/*
 * Scans one string with a single cursor, pos. The skip and read methods move pos past what they
 * consume, and most index methods search from it. skipHeader and skipWord test for an expected
 * name at the cursor, while readToken and readString pull values out. A failed skip leaves pos
 * where it was. pos and the cached length are public fields, so code outside can also move the
 * cursor directly.
 */
package com.oblezo.uri;

/**
 * Very simple String tokenizer. 
 *
 */
public class UriParseState {
  /**
   * These characters end a token in readToken, which leaves the delimiter unconsumed.
   */
  static final char[] TOKEN_DELIMITERS = { ' ', '\t', ',', ';' };
  
  private String data;
  public int length, pos;
  
  public UriParseState(String data) {
    this.data = data;
    this.length = data.length();
    this.pos = 0;
  }
  
  public boolean isNotEOL() {
    return pos < length;
  }
  
  public boolean isEOL() {
    return pos >= length;
  }
  
  public int length() {
    return length;
  }
  
  public char curChar() {
    return data.charAt(pos);
  }
  
  public char charAt(int ix) {
    return data.charAt(ix);
  }
  
  public void skipSpaces() {
    while (pos < length) {
      char c = data.charAt(pos);
      if (c == ' ' || c == '\t') {
        pos++;
        continue;
      }
      break;
    }
  }
  
  public boolean skipWord(String word) {
    int ix = indexOfIgnoreCase(word);
    if (ix == this.pos) {
      this.pos += word.length();
      return true;
    }
    return false;
  }
  
  public boolean skipChar(char c) {
    if (this.pos < this.length && data.charAt(pos) == c) {
      this.pos++;
      return true;
    }
    return false;
  }
  
  /**
   * Accepts the name at the cursor in any letter case, then optional blanks, a colon and more
   * blanks, so "Via : x" leaves pos on x. On any mismatch pos is restored.
   */
  public boolean skipHeader(String word) {
    int savedPos = this.pos;
    int ix = indexOfIgnoreCase(word);
    if (ix == this.pos) {
      this.pos += word.length();
      skipSpaces();
      if (this.pos < this.length && data.charAt(this.pos) == ':') {
        this.pos++;
        skipSpaces();
        return true;
      }
    }
    this.pos = savedPos;
    return false;
  }
  
  public boolean skipHeader(String word1, String word2) {
    return skipHeader(word1) || skipHeader(word2);
  }
  
  public int indexOf(char c) {
    return indexOf(c, this.pos);
  }
  
  public int indexOf(char c, int off) {
    return data.indexOf(c, off);
  }

  /**
   * Unlike the other searches, this one ignores pos and scans the whole string from its end.
   */
  public int lastIndexOf(char c) {
    return data.lastIndexOf(c);
  }
  
  public int lastIndexOf(char c, int off) {
    return data.lastIndexOf(c, off);
  }
  
  public int indexOfIgnoreCase(String s) {
    return indexOfIgnoreCase(s, this.pos);
  }
  
  /**
   * A plain case-insensitive scan from off. It returns -1 when no match fits before the end, and
   * an empty str throws from charAt(0).
   */
  public int indexOfIgnoreCase(String str, int off) {
    char first_char = Character.toLowerCase(str.charAt(0));
    int len = str.length();
    while (off < this.length) {
      if (Character.toLowerCase(data.charAt(off)) != first_char) {
        off++;
        continue;
      }
      boolean match = true;
      for (int i = 1; i < len; i++) {
        if (off + i >= this.length) {
          return -1;
        }
        if (Character.toLowerCase(str.charAt(i)) != Character.toLowerCase(data.charAt(off+i))) {
          off++;
          match = false;
          break;
        }
      }
      if (match) {
        return off;
      }
    }
    return -1;
  }
  
  public int indexFirstOf(char[] characterSet) {
    for (int i = this.pos; i < this.length; i++) {
      char c = data.charAt(i);
      for (int j = 0; j < characterSet.length; j++) {
        if (c == characterSet[j]) {
          return i;
        }
      }
    }
    return -1;
    
  }
  
  public boolean isChar(char c) {
    return this.pos < this.length && data.charAt(pos) == c;
  }
  
  /**
   * Returns the text from pos up to the next delimiter and leaves pos on that delimiter. For
   * example, "udp;lr" read from 0 gives "udp" with pos 3. With no delimiter it takes the rest of
   * the string.
   */
  public String readToken() {
    String result;
    int ix = indexFirstOf(TOKEN_DELIMITERS);
    if (ix == -1) {
      result = data.substring(this.pos);
      this.pos = length;
    }
    else {
      result = data.substring(this.pos, ix);
      this.pos = ix;
    }
    return result;
  }
  
  /**
   * Needs pos on an opening quote, otherwise it returns "" without moving. At the end of the data,
   * charAt throws.
   */
  public String readString() {
    if (data.charAt(pos) != '"') {
      return "";
    }
    int start = this.pos + 1;
    int end = start; 
    for (;;end++) {
      end = data.indexOf('"', end);
      // An unterminated string returns everything after the opening quote and moves pos to the
      // end.
      if (end == -1) {
        this.pos = this.length;
        return substring(start);
      }
      // A quote preceded by a backslash counts as escaped, and end++ resumes the search after it;
      // the backslashes stay in the result. For "ab" x read from 0, this returns ab with pos 4.
      if (data.charAt(end - 1) != '\\') {
        this.pos = end + 1;
        return substring(start, end);
      }
    }
  }
  
  @Override
  public String toString() {
    return data;
  }

  public String toDebugString() {
    return data.substring(0, this.pos) + "<@>" + data.substring(this.pos);
  }
  
  public String substring(int beginIndex) {
    return data.substring(beginIndex);
  }
  public String substring(int beginIndex, int endIndex) {
    return data.substring(beginIndex, endIndex);
  }
}
