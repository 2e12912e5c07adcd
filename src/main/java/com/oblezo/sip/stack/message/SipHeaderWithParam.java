package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class SipHeaderWithParam extends SipHeader {
	protected Map<String, String> parameters;
	
	private static final String emptyString = ""; 

	protected SipHeaderWithParam(String name) {
		super(name);
	}
	
	public Object clone() {
		SipHeaderWithParam header = (SipHeaderWithParam)super.clone();
		header.parameters = getParametersClone();
		return header;
	}
	
	private void ensureParametersNotNull() {
		// The map is created lazily; a TreeMap is required because getParametersClone casts to it,
		// and it also keeps names sorted so writeParameters emits them in stable order.
		if (parameters == null) parameters = new TreeMap<String, String>();
	}
	
	/** Returns hash code  */
	public int hashCode() {
		return parameters != null ? parameters.hashCode() : 0;
	}
	
	/** Returns assigned to this header parameter  */
	public String getParameter(String name) {
		return parameters != null ? parameters.get(name) : null;
	}
	
	/** Returns true if this header has parameter <code>name</code> */ 
	public boolean hasParameter(String name) {
		return parameters != null ? parameters.containsKey(name) : false; 
	}
	
	/** Sets the specified parameter to this header  */
	public final void setParameter(String name, String value) throws SipException {
		change();
		ensureParametersNotNull();
		// A null value is stored as "", which writeParameters prints as a bare name without '='.
		String s = value == null ? emptyString : value;
		parameters.put(name, s);
	}

	/** Sets the specified parameter to this header  */
	protected void setParameterWithoutCheck(String name, String value) {
		ensureParametersNotNull();
		// Skips change() and stores null values as given, so constructors can fill a header that
		// is already being built or locked.
		parameters.put(name, value);
	}
	
	/** Removes parameter <code>name</code> from this header  */
	public void removeParameter(String name) throws SipException {
		change();
		if (parameters != null) parameters.remove(name);
	}
	
	/** Returns all parameters of this header */
	public Map<String, String> getParameters() {
		return parameters;
	}
	
	/** Returns a clone of all parameters of this header */
	public Map<String, String> getParametersClone() {
		// Shallow copy of the map; String keys and values are shared, which is fine as they are
		// immutable.
		return parameters != null ? (Map<String, String>)((TreeMap<String, String>)parameters).clone() : null;
	}
	
	/** 
	 * Compares parameters of this header with parameters of the other header.
	 * Returns <code>true<code> if parameters are equals.
	 */
	protected boolean areParametersEquals(SipHeaderWithParam other) {
		return areParametersEquals(parameters, other.parameters);		
	}
	
	static boolean areParametersEquals(Map<String, String> parameters1, Map<String, String> parameters2) {
		boolean result = false;
		if (parameters1 == null) result = parameters2 == null;
		else if (parameters2 != null && parameters1.size() == parameters2.size()) {
			for (Iterator<Map.Entry<String, String>> i = parameters1.entrySet().iterator(); i.hasNext(); ) {
				Map.Entry<String, String> entry = i.next();
				String key = entry.getKey();
				String value = entry.getValue();
				// A null value matches only a key that is present in the other map with a null
				// value; a missing key does not count.
				if (value != null ? !value.equals(parameters2.get(key))
					: !parameters2.containsKey(key) || parameters2.get(key) != null) 
					return result;
			}
			result = true;
		}
		return result;
	}
	
	  
	/** 
	 * Parses "; name - value" pairs and stores into this header object. Expects '<code>;</code>' is
	 * first non-space character of ParseState
	 * @param dropQuotes if <code>true</code> parsed value will be put in the map without surrounding quotes
	 */
	protected void parseParameters(ParseState ps, boolean dropQuotes) throws SipException {
		while (ps.isNotEOL()) {
			ps.skipSpaces();
			// Stops at the first non-';' character, leaving ps.pos there for the caller; an empty
			// or exhausted input adds no parameters.
			if (!ps.isChar(';')) break; 
			ensureParametersNotNull();
			ps.pos++;
			ps.skipSpaces();
			int ix = ps.indexFirstOf(PARAMETER_DELIMITERS);
			if (ix == ps.pos) throw new SipException("bad parameter name:" + ps.toDebugString());
			String name;
			if (ix != -1) name = ps.substring(ps.pos, ix); else name = ps.substring(ps.pos);
			ps.pos = ix != -1 ? ix : ps.length();
			ps.skipSpaces();
			String value = emptyString;
			if (ps.isChar('=')) {
				ps.pos++;
				ps.skipSpaces();
				boolean isQuoted = ps.isChar('"');
				if (isQuoted) {
					// Search starts after the opening quote; the stored value keeps both quotes
					// unless dropQuotes strips them below.
					ix = ps.indexOf('"', ps.pos + 1);
					if (ix == -1) throw new SipException("Can't find close '\"' :" + ps.toDebugString());
					value = ps.substring(ps.pos, ix + 1);
					ps.pos = ix + 1;
				} else {
					ix = ps.indexFirstOf(DELIMITERS);
					if (ix != -1) value = ps.substring(ps.pos, ix);
					else value = ps.substring(ps.pos);
					ps.pos = ix != -1 ? ix : ps.length();
				}
			}
			// The length check stops a lone '"' from being treated as both the opening and the
			// closing quote.
			if (dropQuotes && value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
				value = value.substring(1, value.length() - 1);
			}
			// Names are lowercased, so lookups must use lowercase names; values keep their case.
			parameters.put(name.toLowerCase(), value);
		}
	}
	
	/** 
	 * Parses comma separated authentication parameters from <code>ps</code>
	 * and puts them into the specified <code>parameters</code> map.
	 */
	public static void parseAuthenticationParameters(Map<String, String> parameters, ParseState ps) throws SipException {
		for (; ps.pos < ps.length(); ) { 
			ps.skipSpaces();
			String name;
			int begin = ps.pos;
			int c;
			for (c = 0; begin + c < ps.length(); ) {
				char cc = ps.curChar();
				if (cc == ' ' || cc == '\t' || cc == '=') break;
				c++;
				ps.pos++;
			}
			name = ps.substring(begin, ps.pos);
			if (name.equalsIgnoreCase("digest") || 
				name.equalsIgnoreCase("basic") ||
				name.equalsIgnoreCase("pgp")) {
				// Rewinds to the scheme word so the caller can start parsing the next credential
				// from its name.
				ps.pos = begin; // We reached Authorization header that is in the same line - return
				return;
			}
			ps.skipSpaces();
			// The next '=' must sit right at the current position, so any other character after
			// the name is an error.
			if (ps.indexOf('=') != ps.pos) {
				throw new SipException("No '=' after " + name + ":" + ps.toString());
			}
			ps.pos++;
			ps.skipSpaces();
			String value;
			if (ps.curChar() == '"') value = ps.readString();
			else value = ps.readToken();

			parameters.put(name.toLowerCase(), value);
			ps.skipSpaces();
			// Parameters are comma-separated; a missing comma ends parsing and leaves ps.pos on
			// the unread text.
			if (!ps.skipChar(',')) break;
		}
	}
	  
	  /** 
	   * Writes parameters to the specified <code>sb</code> string.
	   */
	protected void writeParameters(StringBuilder sb) {
		if (parameters != null) {
			for (Iterator<Map.Entry<String, String>> i = parameters.entrySet().iterator(); i.hasNext(); ) {
				Map.Entry<String, String> entry = i.next();
				String name = entry.getKey();
				String value = entry.getValue();
				sb.append(';').append(name);
				if (value != null && value.length() > 0) sb.append('=').append(value);
			}
		}
	}
}
