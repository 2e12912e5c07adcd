/*
 * Models one SIP header line as a name plus a textual body, and holds the shared machinery for its
 * typed subclasses. Incoming names are matched case-insensitively, including single-letter compact
 * forms, and stored in the canonical spelling held by the constants. Because of that, later
 * lookups in parse, getEmptyArray, isBasicHeader and isConcatHeader can use exact string
 * comparison. A raw header carries its body text and is locked at construction; convert feeds that
 * text through parse to get typed headers, splitting comma-separated values into a list. Typed
 * subclasses build their body lazily through generateBody, and the first getBody call caches it
 * and locks the header against change().
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.SimpleTimeZone;

/**
 * Base of the typed headers; instances of exactly this class are the raw, unparsed form that
 * convert replaces, while subclasses supply generateBody and can call change() to refuse edits
 * once locked.
 */
public class SipHeader implements Cloneable {

	/**
	 * Canonical spellings: the normalization methods return these exact String objects, and parse,
	 * getEmptyArray and the isXxx checks compare against the same text case-sensitively.
	 */
	public static final String ACCEPT = "Accept";

	public static final String ACCEPT_ENCODING = "Accept-Encoding";

	public static final String ACCEPT_LANGUAGE = "Accept-Language";

	public static final String ACCEPT_CONTACT = "Accept-Contact";

	public static final String ALERT_INFO = "Alert-Info";

	public static final String ALLOW = "Allow";

	public static final String ALLOW_EVENTS = "Allow-Events";

	public static final String AUTHORIZATION = "Authorization";

	public static final String CALL_INFO = "Call-Info";

	public static final String CALL_ID = "Call-ID";

	public static final String CONTACT = "Contact";

	public static final String CONTENT_DISPOSITION = "Content-Disposition";

	public static final String CONTENT_ENCODING = "Content-Encoding";

	public static final String CONTENT_LANGUAGE = "Content-Language";

	public static final String CONTENT_LENGTH = "Content-Length";

	public static final String CONTENT_TYPE = "Content-Type";

	public static final String CSEQ = "CSeq";

	public static final String DATE = "Date";

	public static final String DIVERSION = "Diversion";

	public static final String ENCRYPTION = "Encryption";

	public static final String ERROR_INFO = "Error-Info";

	public static final String EVENT = "Event";

	public static final String EXPIRES = "Expires";

	public static final String FROM = "From";

	public static final String HISTORY_INFO = "History-Info";

	public static final String IN_REPLY_TO = "In-Reply-To";

	public static final String MAX_FORWARDS = "Max-Forwards";

	public static final String MIME_VERSION = "MIME-Version";

	public static final String MIN_EXPIRES = "Min-Expires";

	/**
	 * The canonical form is the short "Min-SE", which getNormalizedNameOrNull produces for
	 * "min-se" in any letter case and which parse matches.
	 */
	public static final String MIN_SESSION_EXPIRES = "Min-SE";

	public static final String ORGANIZATION = "Organization";

	public static final String PATH = "Path";

	public static final String PRIORITY = "Priority";

	public static final String PRIVACY = "Privacy";

	public static final String PROXY_AUTHENTICATE = "Proxy-Authenticate";

	public static final String PROXY_AUTHORIZATION = "Proxy-Authorization";

	public static final String PROXY_REQUIRE = "Proxy-Require";

	public static final String P_ASSERTED_IDENTITY = "P-Asserted-Identity";

	public static final String P_PREFERRED_IDENTITY = "P-Preferred-Identity";

	public static final String RACK = "RAck";

	public static final String REASON = "Reason";

	public static final String RECORD_ROUTE = "Record-Route";

	public static final String REFERRED_BY = "Referred-By";

	public static final String REFER_TO = "Refer-To";

	public static final String REJECT_CONTACT = "Reject-Contact";

	public static final String REPLACES = "Replaces";

	public static final String REQUEST_DISPOSITION = "Request-Disposition";

	public static final String REQUIRE = "Require";

	public static final String RESPONSE_KEY = "Response-Key";

	public static final String RETRY_AFTER = "Retry-After";

	public static final String ROUTE = "Route";

	public static final String RSEQ = "RSeq";

	public static final String SERVER = "Server";

	public static final String SERVICE_ROUTE = "Service-Route";

	public static final String SESSION_EXPIRES = "Session-Expires";

	public static final String SUBJECT = "Subject";

	public static final String SUBSCRIPTION_STATE = "Subscription-State";

	public static final String SUPPORTED = "Supported";

	public static final String TIMESTAMP = "Timestamp";

	public static final String TO = "To";

	public static final String UNSUPPORTED = "Unsupported";

	public static final String USER_AGENT = "User-Agent";

	public static final String VIA = "Via";

	public static final String WARNING = "Warning";

	public static final String WWW_AUTHENTICATE = "WWW-Authenticate";

	/**
	 * Returns the canonical spelling for a known full or compact name and the lower-cased input
	 * otherwise, so any spelling gives a stable key: "VIA" and "v" both give "Via", while
	 * "X-Custom" gives "x-custom". The input must not be null, because the fallback calls
	 * toLowerCase on it.
	 */
	public static String getNormalizedName(String headerName) {
		String result = getNormalizedNameOrNull(headerName);
		if (result == null) {
			result = headerName.toLowerCase();
		}
		return result;
	}

	/**
	 * Maps a full header name, in any letter case, to its one-letter compact form, or returns null
	 * for null, empty, unknown or already compact names. It switches first on the initial letter
	 * and then on the length, so at most two pattern comparisons run per call; "Content-Length"
	 * starts with 'C', has 14 characters and yields "l". Every letter returned here is mapped back
	 * to the same full name by getNormalizedNameOrNull.
	 */
	public static String getCompactNameOrNull(String headerName) {
		String result = null;
		// The null and empty guard is what keeps charAt(0) below from throwing; such input yields
		// null.
		if (headerName != null && headerName.length() != 0) {
			switch (headerName.charAt(0)) {
			case 'A':
			case 'a':
				switch (headerName.length()) {
				case 12:
					if (equals(headerName, "allow-events", "ALLOW-EVENTS")) {
						result = "u";
					}
					break;
				case 14:
					if (equals(headerName, "accept-contact", "ACCEPT-CONTACT")) {
						result = "a";
					}
					break;
				}
				break;
			case 'C':
			case 'c':
				switch (headerName.length()) {
				case 7:
					// Both seven-character 'c' names share this length, so the two patterns are
					// tried in turn.
					if (equals(headerName, "call-id", "CALL-ID"))
						result = "i";
					else if (equals(headerName, "contact", "CONTACT"))
						result = "m";
					break;
				case 12:
					if (equals(headerName, "content-type", "CONTENT-TYPE"))
						result = "c";
					break;
				case 14:
					if (equals(headerName, "content-length", "CONTENT-LENGTH"))
						result = "l";
					break;
				case 16:
					if (equals(headerName, "content-encoding", "CONTENT-ENCODING"))
						result = "e";
					break;
				}
				break;
			case 'E':
			case 'e':
				if (equals(headerName, "event", "EVENT"))
					result = "o";
				break;
			case 'F':
			case 'f':
				if (equals(headerName, "from", "FROM"))
					result = "f";
				break;
			case 'R':
			case 'r':
				switch (headerName.length()) {
				case 8:
					if (equals(headerName, "refer-to", "REFER-TO"))
						result = "r";
					break;
				case 11:
					if (equals(headerName, "referred-by", "REFERRED-BY"))
						result = "b";
					break;
				case 14:
					if (equals(headerName, "reject-contact", "REJECT-CONTACT"))
						result = "j";
					break;
				case 19:
					if (equals(headerName, "request-disposition", "REQUEST-DISPOSITION"))
						result = "d";
					break;
				}
				break;
			case 'S':
			case 's':
				switch (headerName.length()) {
				case 7:
					if (equals(headerName, "subject", "SUBJECT"))
						result = "s";
					break;
				case 9:
					if (equals(headerName, "supported", "SUPPORTED"))
						result = "k";
					break;
				case 15:
					if (equals(headerName, "session-expires", "SESSION-EXPIRES"))
						result = "x";
					break;
				}
				break;
			case 'T':
			case 't':
				if (equals(headerName, "to", "TO"))
					result = "t";
				break;
			case 'V':
			case 'v':
				if (equals(headerName, "via", "VIA")) {
					result = "v";
				}
				break;
			}
		}
		return result;
	}

	/**
	 * Maps any spelling of a known header name, full or compact, to the canonical constant, and
	 * returns null for null, empty or unknown names. A one-character name counts as compact only
	 * when its letter has a case below, so "g" or "w" yields null. Full names are matched per
	 * character against lower and upper patterns, so "cOnTeNt-TyPe" reaches the 'c', length-12
	 * branch and gives "Content-Type".
	 */
	public static String getNormalizedNameOrNull(String headerName) {
		String result = null;
		if (headerName != null && headerName.length() != 0) {
			switch (headerName.charAt(0)) {
			case 'A':
			case 'a':
				switch (headerName.length()) {
				// Within the 'a' branch a length of one can only be "a" or "A", so no comparison
				// is needed.
				case 1:
					result = ACCEPT_CONTACT;
					break;
				case 5:
					if (equals(headerName, "allow", "ALLOW"))
						result = ALLOW;
					break;
				case 6:
					if (equals(headerName, "accept", "ACCEPT"))
						result = ACCEPT;
					break;
				case 10:
					if (equals(headerName, "alert-info", "ALERT-INFO"))
						result = ALERT_INFO;
					break;
				case 12:
					if (equals(headerName, "allow-events", "ALLOW-EVENTS"))
						result = ALLOW_EVENTS;
					break;
				case 13:
					if (equals(headerName, "authorization", "AUTHORIZATION"))
						result = AUTHORIZATION;
					break;
				case 14:
					if (equals(headerName, "accept-contact", "ACCEPT-CONTACT"))
						result = ACCEPT_CONTACT;
					break;
				case 15:
					// Two names share length 15 here, so the second pattern is tried only when the
					// first fails.
					if (equals(headerName, "accept-encoding", "ACCEPT-ENCODING"))
						result = ACCEPT_ENCODING;
					else if (equals(headerName, "accept-language", "ACCEPT-LANGUAGE"))
						result = ACCEPT_LANGUAGE;
					break;
				}
				break;
			case 'B':
			case 'b':
				if (headerName.length() == 1) {
					result = REFERRED_BY;
				}
				break;
			case 'C':
			case 'c':
				switch (headerName.length()) {
				case 1:
					result = CONTENT_TYPE;
					break;
				case 4:
					if (equals(headerName, "cseq", "CSEQ"))
						result = CSEQ;
					break;
				case 7:
					if (equals(headerName, "call-id", "CALL-ID"))
						result = CALL_ID;
					else if (equals(headerName, "contact", "CONTACT"))
						result = CONTACT;
					break;
				case 9:
					if (equals(headerName, "call-info", "CALL-INFO"))
						result = CALL_INFO;
					break;
				case 12:
					if (equals(headerName, "content-type", "CONTENT-TYPE"))
						result = CONTENT_TYPE;
					break;
				case 14:
					if (equals(headerName, "content-length", "CONTENT-LENGTH"))
						result = CONTENT_LENGTH;
					break;
				case 16:
					if (equals(headerName, "content-encoding", "CONTENT-ENCODING"))
						result = CONTENT_ENCODING;
					else if (equals(headerName, "content-language", "CONTENT-LANGUAGE"))
						result = CONTENT_LANGUAGE;
					break;
				case 19:
					if (equals(headerName, "content-disposition", "CONTENT-DISPOSITION"))
						result = CONTENT_DISPOSITION;
					break;
				}
				break;
			case 'D':
			case 'd':
				switch (headerName.length()) {
				case 1:
					result = REQUEST_DISPOSITION;
					break;
				case 4:
					if (equals(headerName, "date", "DATE"))
						result = DATE;
					break;
				case 9:
					if (equals(headerName, "diversion", "DIVERSION"))
						result = DIVERSION;
					break;
				}
				break;
			case 'E':
			case 'e':
				switch (headerName.length()) {
				case 1:
					result = CONTENT_ENCODING;
					break;
				case 5:
					if (equals(headerName, "event", "EVENT"))
						result = EVENT;
					break;
				case 7:
					if (equals(headerName, "expires", "EXPIRES"))
						result = EXPIRES;
					break;
				case 10:
					if (equals(headerName, "encryption", "ENCRYPTION"))
						result = ENCRYPTION;
					else if (equals(headerName, "error-info", "ERROR-INFO"))
						result = ERROR_INFO;
					break;
				}
				break;
			case 'F':
			case 'f':
				if (headerName.length() == 1 || equals(headerName, "from", "FROM"))
					result = FROM;
				break;
			case 'H':
			case 'h':
				if (equals(headerName, "history-info", "HISTORY-INFO"))
					result = HISTORY_INFO;
				break;
			case 'I':
			case 'i':
				if (headerName.length() == 1) {
					result = CALL_ID;
				} else if (equals(headerName, "in-reply-to", "IN-REPLY-TO")) {
					result = IN_REPLY_TO;
				}
				break;
			case 'J':
			case 'j':
				if (headerName.length() == 1)
					result = REJECT_CONTACT;
				break;
			case 'K':
			case 'k':
				if (headerName.length() == 1)
					result = SUPPORTED;
				break;
			case 'L':
			case 'l':
				if (headerName.length() == 1)
					result = CONTENT_LENGTH;
				break;
			case 'M':
			case 'm':
				// No length switch here: each equals call rejects a length mismatch before looking
				// at characters, so a name that fits none costs one length comparison per pattern.
				if (headerName.length() == 1)
					result = CONTACT;
				else if (equals(headerName, "max-forwards", "MAX-FORWARDS"))
					result = MAX_FORWARDS;
				else if (equals(headerName, "mime-version", "MIME-VERSION"))
					result = MIME_VERSION;
				else if (equals(headerName, "min-expires", "MIN-EXPIRES"))
					result = MIN_EXPIRES;
				else if (equals(headerName, "min-se", "MIN-SE"))
					result = MIN_SESSION_EXPIRES;
				break;
			case 'O':
			case 'o':
				if (headerName.length() == 1)
					result = EVENT;
				else if (equals(headerName, "organization", "ORGANIZATION"))
					result = ORGANIZATION;
				break;
			case 'P':
			case 'p':
				switch (headerName.length()) {
				case 4:
					if (equals(headerName, "path", "PATH"))
						result = PATH;
					break;
				case 7:
					if (equals(headerName, "privacy", "PRIVACY"))
						result = PRIVACY;
					break;
				case 8:
					if (equals(headerName, "priority", "PRIORITY"))
						result = PRIORITY;
					break;
				case 13:
					if (equals(headerName, "proxy-require", "PROXY-REQUIRE"))
						result = PROXY_REQUIRE;
					break;
				case 18:
					if (equals(headerName, "proxy-authenticate", "PROXY-AUTHENTICATE"))
						result = PROXY_AUTHENTICATE;
					break;
				case 19:
					if (equals(headerName, "proxy-authorization", "PROXY-AUTHORIZATION"))
						result = PROXY_AUTHORIZATION;
					else if (equals(headerName, "p-asserted-identity", "P-ASSERTED-IDENTITY"))
						result = P_ASSERTED_IDENTITY;
					break;
				case 20:
					if (equals(headerName, "p-preferred-identity", "P-PREFERRED-IDENTITY"))
						result = P_PREFERRED_IDENTITY;
					break;
				}
				break;
			case 'R':
			case 'r':
				switch (headerName.length()) {
				case 1:
					result = REFER_TO;
					break;
				case 4:
					if (equals(headerName, "rseq", "RSEQ"))
						result = RSEQ;
					else if (equals(headerName, "rack", "RACK"))
						result = RACK;
					break;
				case 5:
					if (equals(headerName, "route", "ROUTE"))
						result = ROUTE;
					break;
				case 6:
					if (equals(headerName, "reason", "REASON"))
						result = REASON;
					break;
				case 7:
					if (equals(headerName, "require", "REQUIRE"))
						result = REQUIRE;
					break;
				case 8:
					if (equals(headerName, "refer-to", "REFER-TO"))
						result = REFER_TO;
					else if (equals(headerName, "replaces", "REPLACES"))
						result = REPLACES;
					break;
				case 11:
					if (equals(headerName, "retry-after", "RETRY-AFTER"))
						result = RETRY_AFTER;
					else if (equals(headerName, "referred-by", "REFERRED-BY"))
						result = REFERRED_BY;
					break;
				case 12:
					if (equals(headerName, "record-route", "RECORD-ROUTE"))
						result = RECORD_ROUTE;
					else if (equals(headerName, "response-key", "RESPONSE-KEY"))
						result = RESPONSE_KEY;
					break;
				case 14:
					if (equals(headerName, "reject-contact", "REJECT-CONTACT"))
						result = REJECT_CONTACT;
					break;
				case 19:
					if (equals(headerName, "request-disposition", "REQUEST-DISPOSITION"))
						result = REQUEST_DISPOSITION;
					break;
				}
				break;
			case 'S':
			case 's':
				switch (headerName.length()) {
				case 1:
					result = SUBJECT;
					break;
				case 6:
					if (equals(headerName, "server", "SERVER"))
						result = SERVER;
					break;
				case 7:
					if (equals(headerName, "subject", "SUBJECT"))
						result = SUBJECT;
					break;
				case 9:
					if (equals(headerName, "supported", "SUPPORTED"))
						result = SUPPORTED;
					break;
				case 13:
					if (equals(headerName, "service-route", "SERVICE-ROUTE"))
						result = SERVICE_ROUTE;
					break;
				case 15:
					if (equals(headerName, "session-expires", "SESSION-EXPIRES"))
						result = SESSION_EXPIRES;
					break;
				case 18:
					if (equals(headerName, "subscription-state", "SUBSCRIPTION-STATE"))
						result = SUBSCRIPTION_STATE;
					break;
				}
				break;
			case 'T':
			case 't':
				if (headerName.length() == 1 || equals(headerName, "to", "TO"))
					result = TO;
				else if (equals(headerName, "timestamp", "TIMESTAMP"))
					result = TIMESTAMP;
				break;
			case 'U':
			case 'u':
				if (headerName.length() == 1)
					result = ALLOW_EVENTS;
				else if (equals(headerName, "unsupported", "UNSUPPORTED"))
					result = UNSUPPORTED;
				else if (equals(headerName, "user-agent", "USER-AGENT"))
					result = USER_AGENT;
				break;
			case 'V':
			case 'v':
				if (headerName.length() == 1 || equals(headerName, "via", "VIA"))
					result = VIA;
				break;
			case 'W':
			case 'w':
				if (equals(headerName, "warning", "WARNING"))
					result = WARNING;
				else if (equals(headerName, "www-authenticate", "WWW-AUTHENTICATE"))
					result = WWW_AUTHENTICATE;
				break;
			case 'X':
			case 'x':
				if (headerName.length() == 1)
					result = SESSION_EXPIRES;
				break;
			}
		}

		return result;
	}

	/**
	 * Case-insensitive comparison against a name given in both cases: each character of headerName
	 * must equal the character at the same index in lowerPattern or in upperPattern. It relies on
	 * both patterns having the same length and on characters without case, such as '-', being
	 * identical in both. For "Call-Id" the loop walks from index 6 down, 'd' matching the lower
	 * pattern and 'C' the upper one, and returns true. headerName must not be null.
	 */
	private static boolean equals(String headerName, String lowerPattern, String upperPattern) {
		boolean result = false;
		int length = headerName.length();

		if (length == lowerPattern.length()) {
			char c;
			// Scanning from the last index makes names with a long shared prefix fail fast:
			// "content-language" checked against the Content-Encoding patterns is rejected at the
			// first comparison, 'e' against 'g'.
			while (--length >= 0) {
				if ((c = headerName.charAt(length)) != lowerPattern.charAt(length) && c != upperPattern.charAt(length))
					return false;
			}
			result = true;
		}

		return result;
	}

	/**
	 * Returns the canonical spelling when the name was recognized, otherwise the name exactly as
	 * it was passed in, with its original case.
	 */
	public String getName() {
		return this.headerName;
	}

	/**
	 * Looks up a compact letter using the stored name, which is already canonical if known; names
	 * without a compact letter come back in full, so "Via" gives "v" and "Max-Forwards" stays
	 * "Max-Forwards".
	 */
	public String getCompactName() {
		String cn = SipHeader.getCompactNameOrNull(this.headerName);
		if (cn == null)
			cn = this.headerName;
		return cn;
	}

	/**
	 * Gives the same key as the static getNormalizedName would for the original input: the
	 * canonical name when recognized, otherwise the lower-cased name, so "X-Foo" becomes "x-foo".
	 */
	String getNormalizedName() {
		return this.normalizedName ? this.headerName : this.headerName.toLowerCase();
	}

	/**
	 * There is no matching unlock; only clone returns an editable copy.
	 */
	public void lock() {
		this.readOnly = true;
	}

	/**
	 * Guard for mutators: it throws SipException once the header has been locked by lock, by the
	 * value constructor or by the first getBody.
	 */
	protected void change() throws SipException {
		if (this.readOnly)
			throw new SipException("This header is read only");
	}

	/**
	 * Used by subclasses, which leave body null so that getBody later builds it through
	 * generateBody.
	 */
	protected SipHeader(String name) {
		this.setHeaderName(name);
	}

	/**
	 * Creates a raw, read-only header with the given value. Known header
	 * names are normalized.
	 * 
	 */
	public SipHeader(String headerName, String value) {
		// The stored name is normalized before the body is attached.
		this(headerName);
		// With body set, getBody returns this text directly and never calls generateBody.
		this.body = value;
		this.lock();
	}

	/**
	 * Stores the canonical spelling and sets the flag when the name is known; otherwise it keeps
	 * the given name unchanged with the flag cleared, and getNormalizedName uses that flag to
	 * decide whether to lower-case. "content-type" stores "Content-Type" with the flag set, while
	 * "X-Foo" stores "X-Foo" with it clear.
	 */
	protected void setHeaderName(String name) {
		this.headerName = SipHeader.getNormalizedNameOrNull(name);
		if (this.headerName != null) {
			this.normalizedName = true;
		} else {
			this.normalizedName = false;
			this.headerName = name;
		}
	}

	/**
	 * Returns the value of the header as string. On first use the body is
	 * generated and the header becomes read only.
	 * 
	 */
	public final String getBody() {
		// Only a null body triggers generation, and the header is locked in the same step so later
		// edits cannot make the cached text stale. If generateBody itself returns null, body stays
		// null and the next call generates again.
		if (this.body == null) {
			this.body = this.generateBody();
			this.readOnly = true;
		}
		return this.body;
	}

	@Override
	public String toString() {
		// Calls generateBody rather than getBody, so printing neither caches the body nor locks
		// the header; it always shows the full name, never the compact one.
		return headerName + ": " + generateBody();
	}

	/**
	 * Subclasses override this to build the text from their own fields; the base version only
	 * returns the stored body, which is what raw headers rely on.
	 */
	public String generateBody() {
		return this.body;
	}

	/**
	 * Canonical name when normalizedName is true, otherwise the name as given.
	 */
	String headerName;

	/**
	 * Cached textual value; null until set by the value constructor or filled by getBody.
	 */
	String body;

	/**
	 * normalizedName records whether headerName holds a canonical constant; readOnly makes
	 * change() throw.
	 */
	boolean normalizedName, readOnly;

	/**
	 * Checks if another header is equal with this header.
	 * 
	 * @return true if both headers have the same name and both already hold
	 *         equal bodies.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;

		if (o instanceof SipHeader) {
			SipHeader c = (SipHeader) o;

			// Names are compared case-sensitively, which fits known headers because both sides
			// hold the canonical spelling; unknown names keep their original case, so "X-Foo" and
			// "x-foo" differ.
			if (this.headerName.equals(c.headerName)) {
				// only compare when both bodies are already present
				if (this.body != null && c.body != null) {
					// Both bodies are non-null here, so getBody just returns them and neither
					// header is generated or locked by the comparison.
					result = this.getBody().equals(c.getBody());
				}
			}
		}

		return result;
	}

	@Override
	public int hashCode() {
		// Combines the name hash with the body hash using the multiplier 29, and a null body adds
		// 0. For a name with hash h the result is h*29 while body is null and h*29 +
		// body.hashCode() once it is set.
		int result = this.headerName.hashCode();
		result = result * 29 + (this.body != null ? this.body.hashCode() : 0);
		return result;
	}

	@Override
	public Object clone() {
		try {
			// Object.clone makes a shallow field copy, so subclass fields that refer to objects
			// are shared with the original.
			SipHeader result = (SipHeader) super.clone();
			// The copy is editable even when the original was locked, which is how a locked header
			// can be turned into a modifiable one.
			result.readOnly = false;
			// subclasses regenerate their body from their fields
			if( getClass() != SipHeader.class )	{
				result.body = null; 				
			}
			return result;
		} catch (CloneNotSupportedException x) {
			// Not reached while the class implements Cloneable; InternalError is unchecked, so
			// callers of clone need no try block.
			throw new InternalError();
		}
	}

	/**
	 * Delimiter sets for scanning header values: PARAMETER_DELIMITERS is DELIMITERS plus '=', and
	 * DELIMITERS2 keeps only ';' and ','.
	 */
	static final char[] PARAMETER_DELIMITERS = new char[] { '=', ';', ' ', '\t', ',' };
	static final char[] DELIMITERS = new char[] { ';', ' ', '\t', ',' };
	static final char[] DELIMITERS2 = new char[] { ';', ',' };

	/**
	 * Zero-length arrays, one per typed header class, handed out by getEmptyArray; being empty,
	 * each can be shared by all callers.
	 */
	static final AcceptEncoding[] acceptEncoding0 = new AcceptEncoding[0];

	static final AcceptLanguage[] acceptLanguage0 = new AcceptLanguage[0];

	static final Allow[] allow0 = new Allow[0];

	static final AllowEvents[] allowEvents0 = new AllowEvents[0];

	static final AlertInfo[] alertInfo0 = new AlertInfo[0];

	static final ErrorInfo[] errorInfo0 = new ErrorInfo[0];

	static final CallInfo[] callInfo0 = new CallInfo[0];

	static final ContentEncoding[] contentEncoding0 = new ContentEncoding[0];

	static final ContentLanguage[] contentLanguage0 = new ContentLanguage[0];

	static final InReplyTo[] inReplyTo0 = new InReplyTo[0];

	static final Warning[] warning0 = new Warning[0];

	static final Contact[] contact0 = new Contact[0];

	static final Diversion[] diversion0 = new Diversion[0];

	static final Accept[] accept0 = new Accept[0];

	static final ContentDisposition[] contentDisposition0 = new ContentDisposition[0];

	static final Via[] via0 = new Via[0];

	static final Route[] route0 = new Route[0];

	static final RecordRoute[] recordRoute0 = new RecordRoute[0];

	static final Authorization[] authorization0 = new Authorization[0];

	static final ProxyAuthorization[] proxyAuthorization0 = new ProxyAuthorization[0];

	static final Require[] require0 = new Require[0];

	static final ProxyRequire[] proxyRequire0 = new ProxyRequire[0];

	static final WWWAuthenticate[] wwwAuthenticate0 = new WWWAuthenticate[0];

	static final ProxyAuthenticate[] proxyAuthenticate0 = new ProxyAuthenticate[0];

	static final Unsupported[] unsupported0 = new Unsupported[0];

	static final Supported[] supported0 = new Supported[0];

	static final ReferTo[] referTo0 = new ReferTo[0];

	static final Event[] event0 = new Event[0];

	static final Reason[] reason0 = new Reason[0];

	static final CSeq[] cseq0 = new CSeq[0];

	static final ContentType[] contentType0 = new ContentType[0];

	static final SipDate[] sipDate0 = new SipDate[0];

	static final Expires[] expires0 = new Expires[0];

	static final From[] from0 = new From[0];

	static final To[] to0 = new To[0];

	static final MaxForwards[] maxForwards0 = new MaxForwards[0];

	static final MinExpires[] minExpires0 = new MinExpires[0];

	static final MinSE[] minSE0 = new MinSE[0];

	static final RetryAfter[] retryAfter0 = new RetryAfter[0];

	static final RSeq[] rSeq0 = new RSeq[0];

	static final RAck[] rAck0 = new RAck[0];

	static final ReferredBy[] referredBy0 = new ReferredBy[0];

	static final Replaces[] replaces0 = new Replaces[0];

	static final SubscriptionState[] subscriptionState0 = new SubscriptionState[0];

	static final SessionExpires[] sessionExpires0 = new SessionExpires[0];

	static final ServiceRoute[] serviceRoute0 = new ServiceRoute[0];

	static final TimeStamp[] timeStamp0 = new TimeStamp[0];

	static final AcceptContact[] acceptContact0 = new AcceptContact[0];

	static final RejectContact[] rejectContact0 = new RejectContact[0];

	static final RequestDisposition[] requestDisposition0 = new RequestDisposition[0];

	static final PPreferredIdentity[] pPreferredIdentity0 = new PPreferredIdentity[0];

	static final PAssertedIdentity[] pAssertedIdentity0 = new PAssertedIdentity[0];

	static final Privacy[] privacy0 = new Privacy[0];

	static final Path[] path0 = new Path[0];

	static final HistoryInfo[] historyInfo0 = new HistoryInfo[0];

	static SimpleDateFormat dateFormat = null;

	static {
		// The pattern gives the weekday abbreviation, two-digit day, month abbreviation,
		// four-digit year, 24-hour time and zone name. The zone is fixed to GMT with zero offset,
		// so output does not depend on the host default zone.
		dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
		dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
	}

	/**
	 * Calls getBody before readOnly is read, because string concatenation evaluates left to right.
	 * A typed header whose body was still null is therefore generated, locked and reported as read
	 * only by this very call.
	 */
	public String toStringDebug() {
		return this.getClass().getName() + " Name:" + this.getName() + " Value:\"" + this.getBody() + "\""
				+ (this.readOnly ? " read only" : " changable");
	}

	/**
	 * Accepts the two shapes convert produces, a single header or an ArrayList of headers, and
	 * prints one debug line per header; any other object fails with ClassCastException.
	 */
	public static void headerEntryPrint(Object value) {
		if (value == null) {
			System.out.println("header entry is null");
		} else {
			if (!(value instanceof ArrayList)) {
				System.out.println(((SipHeader) value).toStringDebug());
			} else {
				for (int i = 0; i < ((ArrayList) value).size(); i++) {
					System.out.println(((SipHeader) ((ArrayList) value).get(i)).toStringDebug());
				}
			}
		}
	}

	/**
	 * Builds one typed header from the current position of parseState, choosing the subclass by
	 * exact canonical name, so callers must normalize first: "via" finds no branch. Names without
	 * a branch, such as Call-ID, Content-Length, Server or Subject, give null, and convert then
	 * leaves those headers raw. An empty name fails at charAt(0).
	 */
	static SipHeader parse(String normalizedName, ParseState parseState) throws SipException {
		SipHeader header = null;

		// The first character selects a short chain of exact comparisons instead of testing every
		// name.
		switch (normalizedName.charAt(0)) {
		case 'A':
			if (normalizedName.equals("Accept")) {
				header = Accept.parse(parseState);
			} else if (normalizedName.equals("Allow")) {
				header = Allow.parse(parseState);
			} else if (normalizedName.equals("Allow-Events")) {
				header = AllowEvents.parse(parseState);
			} else if (normalizedName.equals("Accept-Encoding")) {
				header = AcceptEncoding.parse(parseState);
			} else if (normalizedName.equals("Accept-Language")) {
				header = AcceptLanguage.parse(parseState);
			} else if (normalizedName.equals("Accept-Contact")) {
				header = AcceptContact.parse(parseState);
			} else if (normalizedName.equals("Alert-Info")) {
				header = AlertInfo.parse(parseState);
			} else if (normalizedName.equals("Authorization")) {
				// The authentication headers take a second argument, which is passed as null on
				// this path.
				header = Authorization.parse(parseState, null);
			}
			break;
		case 'C':
			if (normalizedName.equals("CSeq")) {
				header = CSeq.parse(parseState);
			} else if (normalizedName.equals("Contact")) {
				header = Contact.parse(parseState);
			} else if (normalizedName.equals("Content-Type")) {
				header = ContentType.parse(parseState);
			} else if (normalizedName.equals("Content-Disposition")) {
				header = ContentDisposition.parse(parseState);
			} else if (normalizedName.equals("Content-Encoding")) {
				header = ContentEncoding.parse(parseState);
			} else if (normalizedName.equals("Content-Language")) {
				header = ContentLanguage.parse(parseState);
			} else if (normalizedName.equals("Call-Info")) {
				header = CallInfo.parse(parseState);
			}
			break;
		case 'D':
			if (normalizedName.equals("Date")) {
				header = SipDate.parse(parseState);
			} else if (normalizedName.equals("Diversion")) {
				header = Diversion.parse(parseState);
			}
			break;
		case 'E':
			if (normalizedName.equals("Expires")) {
				header = Expires.parse(parseState);
			} else if (normalizedName.equals("Error-Info")) {
				header = ErrorInfo.parse(parseState);
			} else if (normalizedName.equals("Event")) {
				header = Event.parse(parseState);
			}
			break;
		case 'F':
			if (normalizedName.equals("From")) {
				header = From.parse(parseState);
			}
			break;
		case 'H':
			if (normalizedName.equals("History-Info")) {
				header = HistoryInfo.parse(parseState);
			}
			break;
		case 'I':
			if (normalizedName.equals("In-Reply-To")) {
				header = InReplyTo.parse(parseState);
			}
			break;
		case 'M':
			if (normalizedName.equals("Max-Forwards")) {
				header = MaxForwards.parse(parseState);
			} else if (normalizedName.equals("Min-Expires")) {
				header = MinExpires.parse(parseState);
			} else if (normalizedName.equals("Min-SE")) {
				header = MinSE.parse(parseState);
			}
			break;
		case 'P':
			if (normalizedName.equals("Proxy-Authenticate")) {
				header = ProxyAuthenticate.parse(parseState, null);
			} else if (normalizedName.equals("Proxy-Authorization")) {
				header = ProxyAuthorization.parse(parseState, null);
			} else if (normalizedName.equals("Proxy-Require")) {
				header = ProxyRequire.parse(parseState);
			} else if (normalizedName.equals("Privacy")) {
				header = Privacy.parse(parseState);
			} else if (normalizedName.equals("P-Asserted-Identity")) {
				header = PAssertedIdentity.parse(parseState);
			} else if (normalizedName.equals("P-Preferred-Identity")) {
				header = PPreferredIdentity.parse(parseState);
			} else if (normalizedName.equals("Path")) {
				header = Path.parse(parseState);
			}
			break;
		case 'R':
			if (normalizedName.equals("Record-Route")) {
				header = RecordRoute.parse(parseState);
			} else if (normalizedName.equals("Route")) {
				header = Route.parse(parseState);
			} else if (normalizedName.equals("Reject-Contact")) {
				header = RejectContact.parse(parseState);
			} else if (normalizedName.equals("Require")) {
				header = Require.parse(parseState);
			} else if (normalizedName.equals("Request-Disposition")) {
				header = RequestDisposition.parse(parseState);
			} else if (normalizedName.equals("Retry-After")) {
				header = RetryAfter.parse(parseState);
			} else if (normalizedName.equals("Refer-To")) {
				header = ReferTo.parse(parseState);
			} else if (normalizedName.equals("Reason")) {
				header = Reason.parse(parseState);
			} else if (normalizedName.equals("RSeq")) {
				header = RSeq.parse(parseState);
			} else if (normalizedName.equals("RAck")) {
				header = RAck.parse(parseState);
			} else if (normalizedName.equals("Referred-By")) {
				header = ReferredBy.parse(parseState);
			} else if (normalizedName.equals("Replaces")) {
				header = Replaces.parse(parseState);
			}
			break;
		case 'S':
			if (normalizedName.equals("Supported")) {
				header = Supported.parse(parseState);
			} else if (normalizedName.equals("Subscription-State")) {
				header = SubscriptionState.parse(parseState);
			} else if (normalizedName.equals("Session-Expires")) {
				header = SessionExpires.parse(parseState);
			} else if (normalizedName.equals("Service-Route")) {
				header = ServiceRoute.parse(parseState);
			}
			break;
		case 'T':
			if (normalizedName.equals("Timestamp")) {
				header = TimeStamp.parse(parseState);
			} else if (normalizedName.equals("To")) {
				header = To.parse(parseState);
			}
			break;
		case 'U':
			if (normalizedName.equals("Unsupported")) {
				header = Unsupported.parse(parseState);
			}
			break;
		case 'V':
			if (normalizedName.equals("Via")) {
				header = Via.parse(parseState);
			}
			break;
		case 'W':
			if (normalizedName.equals("WWW-Authenticate")) {
				header = WWWAuthenticate.parse(parseState, null);
			} else if (normalizedName.equals("Warning")) {
				header = Warning.parse(parseState);
			}
			break;
		}

		return header;
	}

	/**
	 * Returns the shared empty array whose element type matches the class parse creates for this
	 * canonical name; "Via", for example, gives a Via[0]. Names parse does not handle give null.
	 * Both methods cover the same names, so a name added to one switch belongs in the other as
	 * well.
	 */
	static SipHeader[] getEmptyArray(String normalizedName) {
		switch (normalizedName.charAt(0)) {
		case 'A':
			if (normalizedName.equals("Accept")) {
				return accept0;
			} else if (normalizedName.equals("Allow")) {
				return allow0;
			} else if (normalizedName.equals("Allow-Events")) {
				return allowEvents0;
			} else if (normalizedName.equals("Accept-Encoding")) {
				return acceptEncoding0;
			} else if (normalizedName.equals("Accept-Language")) {
				return acceptLanguage0;
			} else if (normalizedName.equals("Accept-Contact")) {
				return acceptContact0;
			} else if (normalizedName.equals("Alert-Info")) {
				return alertInfo0;
			} else if (normalizedName.equals("Authorization")) {
				return authorization0;
			}
			break;
		case 'C':
			if (normalizedName.equals("CSeq")) {
				return cseq0;
			} else if (normalizedName.equals("Contact")) {
				return contact0;
			} else if (normalizedName.equals("Content-Type")) {
				return contentType0;
			} else if (normalizedName.equals("Content-Disposition")) {
				return contentDisposition0;
			} else if (normalizedName.equals("Content-Encoding")) {
				return contentEncoding0;
			} else if (normalizedName.equals("Content-Language")) {
				return contentLanguage0;
			} else if (normalizedName.equals("Call-Info")) {
				return callInfo0;
			}
			break;
		case 'D':
			if (normalizedName.equals("Date")) {
				return sipDate0;
			} else if (normalizedName.equals("Diversion")) {
				return diversion0;
			}
			break;
		case 'E':
			if (normalizedName.equals("Expires")) {
				return expires0;
			} else if (normalizedName.equals("Error-Info")) {
				return errorInfo0;
			} else if (normalizedName.equals("Event")) {
				return event0;
			}
			break;
		case 'F':
			if (normalizedName.equals("From")) {
				return from0;
			}
			break;
		case 'H':
			if (normalizedName.equals("History-Info")) {
				return historyInfo0;
			}
			break;
		case 'I':
			if (normalizedName.equals("In-Reply-To")) {
				return inReplyTo0;
			}
			break;
		case 'M':
			if (normalizedName.equals("Max-Forwards")) {
				return maxForwards0;
			} else if (normalizedName.equals("Min-Expires")) {
				return minExpires0;
			} else if (normalizedName.equals("Min-SE")) {
				return minSE0;
			}
			break;
		case 'P':
			if (normalizedName.equals("Proxy-Authenticate")) {
				return proxyAuthenticate0;
			} else if (normalizedName.equals("Proxy-Authorization")) {
				return proxyAuthorization0;
			} else if (normalizedName.equals("Proxy-Require")) {
				return proxyRequire0;
			} else if (normalizedName.equals("Privacy")) {
				return privacy0;
			} else if (normalizedName.equals("P-Asserted-Identity")) {
				return pAssertedIdentity0;
			} else if (normalizedName.equals("P-Preferred-Identity")) {
				return pPreferredIdentity0;
			} else if (normalizedName.equals("Path")) {
				return path0;
			}
			break;
		case 'R':
			if (normalizedName.equals("Record-Route")) {
				return recordRoute0;
			} else if (normalizedName.equals("Route")) {
				return route0;
			} else if (normalizedName.equals("Reject-Contact")) {
				return rejectContact0;
			} else if (normalizedName.equals("Require")) {
				return require0;
			} else if (normalizedName.equals("Request-Disposition")) {
				return requestDisposition0;
			} else if (normalizedName.equals("Retry-After")) {
				return retryAfter0;
			} else if (normalizedName.equals("Refer-To")) {
				return referTo0;
			} else if (normalizedName.equals("Reason")) {
				return reason0;
			} else if (normalizedName.equals("RSeq")) {
				return rSeq0;
			} else if (normalizedName.equals("RAck")) {
				return rAck0;
			} else if (normalizedName.equals("Referred-By")) {
				return referredBy0;
			} else if (normalizedName.equals("Replaces")) {
				return replaces0;
			}
			break;
		case 'S':
			if (normalizedName.equals("Supported")) {
				return supported0;
			} else if (normalizedName.equals("Subscription-State")) {
				return subscriptionState0;
			} else if (normalizedName.equals("Session-Expires")) {
				return sessionExpires0;
			} else if (normalizedName.equals("Service-Route")) {
				return serviceRoute0;
			}
			break;
		case 'T':
			if (normalizedName.equals("Timestamp")) {
				return timeStamp0;
			} else if (normalizedName.equals("To")) {
				return to0;
			}
			break;
		case 'U':
			if (normalizedName.equals("Unsupported")) {
				return unsupported0;
			}
			break;
		case 'V':
			if (normalizedName.equals("Via")) {
				return via0;
			}
			break;
		case 'W':
			if (normalizedName.equals("WWW-Authenticate")) {
				return wwwAuthenticate0;
			} else if (normalizedName.equals("Warning")) {
				return warning0;
			}
			break;
		}
		return null;
	}

	public static boolean isBasicHeader(SipHeader header) {
		// Works on the stored name, which is canonical for known headers and so matches the
		// constants.
		return isBasicHeader(header.getName());
	}

	/**
	 * True only for the ten canonical names Call-ID, CSeq, Contact, Content-Type, Content-Length,
	 * From, Route, Record-Route, To and Via. The comparison is exact, so "via" or "v" returns
	 * false, and an empty name throws at charAt(0).
	 */
	public static boolean isBasicHeader(String name) {
		boolean result = false;

		switch (name.charAt(0)) {
		case 'C':
			if (SipHeader.CALL_ID.equals(name) || SipHeader.CSEQ.equals(name) || SipHeader.CONTACT.equals(name)
					|| SipHeader.CONTENT_TYPE.equals(name) || SipHeader.CONTENT_LENGTH.equals(name)) {
				result = true;
			}
			break;
		case 'F':
			result = SipHeader.FROM.equals(name);
			break;
		case 'R':
			if (SipHeader.ROUTE.equals(name) || SipHeader.RECORD_ROUTE.equals(name)) {
				result = true;
			}
			break;
		case 'T':
			result = SipHeader.TO.equals(name);
			break;
		case 'V':
			result = SipHeader.VIA.equals(name);
			break;
		}

		return result;
	}

	/**
	 * Returns true for sixteen canonical names spread over the first-letter groups below, such as
	 * Accept, Allow-Events, Call-Info, Require and Unsupported, and false for all others. It reads
	 * getName, so known headers arrive in canonical form and exact comparison is enough; an empty
	 * name throws at charAt(0).
	 */
	public static boolean isConcatHeader(SipHeader header) {
		boolean result = false;
		String name = header.getName();
		switch (name.charAt(0)) {
		case 'A':
			if (SipHeader.ACCEPT.equals(name) || SipHeader.ALLOW.equals(name) || SipHeader.ACCEPT_ENCODING.equals(name)
					|| SipHeader.ACCEPT_LANGUAGE.equals(name) || SipHeader.ALERT_INFO.equals(name)
					|| SipHeader.ALLOW_EVENTS.equals(name)) {
				result = true;
			}
			break;
		case 'C':
			if (SipHeader.CONTENT_ENCODING.equals(name) || SipHeader.CONTENT_LANGUAGE.equals(name)
					|| SipHeader.CALL_INFO.equals(name)) {
				result = true;
			}
			break;
		case 'E':
			result = SipHeader.ERROR_INFO.equals(name);
			break;
		case 'I':
			result = SipHeader.IN_REPLY_TO.equals(name);
			break;
		case 'P':
			result = SipHeader.PROXY_REQUIRE.equals(name);
			break;
		case 'R':
			if (SipHeader.REQUIRE.equals(name) || SipHeader.REQUEST_DISPOSITION.equals(name)) {
				result = true;
			}
			break;
		case 'S':
			result = SipHeader.SUPPORTED.equals(name);
			break;
		case 'U':
			result = SipHeader.UNSUPPORTED.equals(name);
			break;
		}
		return result;
	}

	/**
	 * Replaces raw headers, objects whose class is exactly SipHeader, with typed headers parsed
	 * from their body text; subclass instances and other objects pass through unchanged. The value
	 * is a single header or an ArrayList of them, and the result has the same shapes: one parsed
	 * header stays a single object, several become a list. headerName must be canonical, since it
	 * goes straight to parse.
	 */
	static Object convert(String headerName, Object value) throws SipException {
		if (value == null) {
			value = null;
		} else if (value instanceof ArrayList) {
			// The list is updated in place and returned as the same object, so any other holder of
			// it sees the change.
			ArrayList list = (ArrayList) value;
			for (int i = 0; i < list.size(); i++) {
				Object element = list.get(i);
				// The exact-class test skips elements that are already typed, so converting an
				// already converted list parses nothing again.
				if (element.getClass() == SipHeader.class) {
					ParseState parseState = new ParseState((((SipHeader) element).getBody()));
					element = SipHeader.parse(headerName, parseState);
					if (element != null) {
						// The first parsed header takes the raw element's slot, and further
						// headers from the same body are inserted right after it. i advances with
						// each insert so that the outer loop resumes behind them: a raw element
						// yielding two headers turns [raw] into [first, second] with i ending on
						// second.
						list.set(i, element);
						// Further headers are parsed only while skipChar(',') returns true, and a
						// null parse ends this inner loop, keeping what was inserted so far.
						while (parseState.skipChar(',')) {
							element = SipHeader.parse(headerName, parseState);
							if (element == null) {
								break;
							}
							list.add(i + 1, element);
							i++;
						}
					} else {
						// A null first parse ends the whole loop, so this element and all later
						// ones stay raw.
						break;
					}
				}
			}
		} else if (value.getClass() == SipHeader.class) {
			Object result = null;
			// A raw header was built with its body, so getBody returns the stored text without
			// generating anything.
			ParseState parseState = new ParseState((((SipHeader) value).getBody()));
			while (true) {
				Object element = SipHeader.parse(headerName, parseState);
				if (element == null) {
					break;
				}

				// Accumulates results: the first parsed header is kept alone, the second turns the
				// result into a new ArrayList holding both, and later ones are appended to that
				// list.
				if (result == null) {
					result = element;
				} else if (result instanceof ArrayList) {
					((ArrayList) result).add(element);
				} else {
					ArrayList list = new ArrayList();
					list.add(result);
					list.add(element);
					result = list;
				}

				// Another round runs only when skipChar(',') returns true after the previous
				// parse.
				if (!parseState.skipChar(',')) {
					break;
				}
			}

			// If not even one header could be parsed, the raw header is returned unchanged rather
			// than null, so the value is kept.
			value = result != null ? result : value;
		}

		return value;
	}
}
