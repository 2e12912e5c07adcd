/*
 * Reads SIP messages from streams, lets callers edit their headers and body, and writes them back
 * to bytes. parse serves stream transports in one call, while datagram code calls parseHeaders and
 * then parseBody; all three build the message through createMessage and readHeaders, and parse and
 * parseBody end with generate. Every public setter starts with change(), so the cached bytes and
 * the lock are handled in one place. Content-Length lives only in parsedContentLength during
 * parsing and is otherwise derived from the body.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SIP message (RFC 3261 7): start line, headers and body.
 * <p>
 * Headers are kept in a map from the normalized name (SipHeader.getNormalizedName) to one
 * SipHeader or an ArrayList of them, in the order they came. Parsed headers stay raw SipHeader
 * objects until a typed getter asks for them; then SipHeader.convert turns them into their
 * classes and the result replaces the raw entry.
 * <p>
 * A parsed message keeps the bytes it was read from, and a built one the bytes it was last written
 * to; any change drops them, and the next getMessageAsBytes() writes the message anew.
 * A locked message (lock()) refuses changes until unlock().
 */
public abstract class SipMessage implements Cloneable
{
	static final String SIP_VERSION = "SIP/2.0";
	static final String CRLF = "\r\n";
	/** Longest start or header line accepted from a stream. */
	static final int MAX_LINE_LENGTH = 64 * 1024;

	/**
	 * Each value is one SipHeader or, from the second header of a name on, an ArrayList of them;
	 * the map keeps the order in which each name first appeared.
	 */
	protected LinkedHashMap<String, Object> headers = new LinkedHashMap<String, Object>();
	/**
	 * Null stands for no body; the setters and parseBody turn an empty array into null.
	 */
	byte[] body;
	boolean readOnly;
	/** Bytes of the message as last read or written; messageLength of them are valid. */
	byte[] messageBytes;
	/**
	 * Set only by generate, always to the full length of messageBytes.
	 */
	int messageLength;
	/** Content-Length of a parsed message, -1 if it had none. */
	int parsedContentLength = -1;

	protected SipMessage()
	{
	}

	public abstract boolean isRequest();

	public boolean isResponse()
	{
		return !isRequest();
	}

	/** Writes the start line without CRLF. */
	abstract void writeStartLine(StringBuilder sb);

	// ---------------------------------------------------------------- lock and change

	public void lock()
	{
		readOnly = true;
	}

	/** Makes the message changeable; returns true if it was locked. */
	public boolean unlock()
	{
		boolean result = readOnly;
		readOnly = false;
		// Drops the cached bytes too, so the next read writes the message anew even if nothing
		// changes.
		messageBytes = null;
		return result;
	}

	public boolean isLocked()
	{
		return readOnly;
	}

	protected void change() throws SipException
	{
		if (readOnly) throw new SipException("The message is read only, unlock or clone it first");
		// Every setter reaches this first, so a locked message throws before any field is touched
		// and an unlocked one loses its stale bytes.
		messageBytes = null;
	}

	/** Writes the message anew if it was changed since it was read or last written. */
	public void regenerateIfNeed()
	{
		if (messageBytes == null) generate();
	}

	public Object clone()
	{
		try {
			// Object.clone copies fields shallowly, so the body array stays shared with the
			// original while each header is cloned below.
			SipMessage clone = (SipMessage) super.clone();
			// A clone starts unlocked and without cached bytes, whatever the state of the
			// original.
			clone.readOnly = false;
			clone.messageBytes = null;
			clone.headers = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Object> e : headers.entrySet()) {
				Object value = e.getValue();
				if (value instanceof ArrayList) {
					ArrayList<Object> list = new ArrayList<Object>();
					for (Object h : (ArrayList<?>) value) list.add(((SipHeader) h).clone());
					value = list;
				} else {
					value = ((SipHeader) value).clone();
				}
				clone.headers.put(e.getKey(), value);
			}
			return clone;
		} catch (CloneNotSupportedException e) {
			// Unreachable while the class implements Cloneable.
			throw new InternalError(e.getMessage());
		}
	}

	// ---------------------------------------------------------------- parsing

	/**
	 * Reads one message from a stream (TCP/TLS): start line, headers up to the empty line and
	 * Content-Length bytes of body (none without Content-Length). Returns null when an empty line
	 * (CRLF keep-alive) comes instead of a start line.
	 * @param lock lock the message after parsing
	 */
	public static SipMessage parse(InputStream in, boolean lock) throws SipException, IOException
	{
		String startLine = readLine(in);
		// A stream that ends before any byte is an error, while a bare empty line is a keep-alive
		// and yields null so the caller can read again.
		if (startLine == null) throw new EOFException("end of stream");
		if (startLine.length() == 0) return null;
		SipMessage message = createMessage(startLine);
		message.readHeaders(in);
		// Both no Content-Length (-1) and 0 mean no body is read.
		int length = message.parsedContentLength > 0 ? message.parsedContentLength : 0;
		if (length > 0) {
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 1024));
			// Buffers are capped at 1024 bytes so a large claimed length is not allocated up
			// front; Content-Length 5000 reads four full chunks and a last one of 904.
			byte[] buf = new byte[Math.min(length, 1024)];
			int off = 0;
			while (off < length) {
				int n = in.read(buf, 0, Math.min(buf.length, length - off));
				if (n < 0) throw new EOFException("end of stream in message body");
				out.write(buf, 0, n);
				off += n;
			}
			message.body = out.toByteArray();
		}
		// The stored bytes are written anew by generate from the parsed parts, not copied from the
		// input, so folding and spacing follow generate's layout.
		message.generate();
		if (lock) message.lock();
		return message;
	}

	/**
	 * Reads the start line and headers of a datagram (UDP); parseBody reads the rest.
	 * Leading empty lines are skipped.
	 * @param lock lock the message after parsing
	 */
	public static SipMessage parseHeaders(InputStream in, boolean lock) throws SipException
	{
		try {
			String startLine;
			do {
				startLine = readLine(in);
				if (startLine == null) throw new SipException("empty message");
			} while (startLine.length() == 0);
			SipMessage message = createMessage(startLine);
			message.readHeaders(in);
			// parseBody doesn't call change(), so it still works on a message locked here.
			if (lock) message.lock();
			return message;
		} catch (IOException e) {
			throw new SipException("can't read message", e);
		}
	}

	/**
	 * Reads the body of a datagram: Content-Length bytes, or all the rest without Content-Length.
	 */
	public void parseBody(InputStream in) throws SipException
	{
		try {
			byte[] b;
			if (parsedContentLength >= 0) {
				// available() must already cover the body, as with a datagram held in memory;
				// bytes past Content-Length are left unread.
				if (parsedContentLength > in.available()) throw new SipException("message body shorter than Content-Length " + parsedContentLength);
				b = new byte[parsedContentLength];
				int off = 0;
				while (off < b.length) {
					int n = in.read(b, off, b.length - off);
					if (n < 0) throw new SipException("message body shorter than Content-Length " + parsedContentLength);
					off += n;
				}
			} else {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int n;
				while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
				b = out.toByteArray();
			}
			body = b.length > 0 ? b : null;
			// Writes messageBytes from the parts, as parse does for streams.
			generate();
		} catch (IOException e) {
			throw new SipException("can't read message body", e);
		}
	}

	/** Reads one line without its CRLF (or LF); null at the end of the stream. */
	static String readLine(InputStream in) throws IOException, SipException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream(128);
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') break;
			// Checked before each write, so a line of exactly MAX_LINE_LENGTH bytes passes and one
			// more byte throws.
			if (line.size() >= MAX_LINE_LENGTH) throw new SipException("line too long");
			line.write(c);
		}
		// A last line without a newline is still returned; null comes only when the stream ends
		// with nothing read.
		if (c == -1 && line.size() == 0) return null;
		byte[] b = line.toByteArray();
		int length = b.length;
		// Dropping a trailing CR accepts both CRLF and a bare LF; bytes are decoded as UTF-8 only
		// once the whole line is in, so multi-byte characters stay intact.
		if (length > 0 && b[length - 1] == '\r') length--;
		return new String(b, 0, length, "UTF-8");
	}

	static SipMessage createMessage(String startLine) throws SipException
	{
		SipMessage message;
		// "SIP/2.0 180 Ringing" is a response: rest is "180 Ringing", code "180", reason
		// "Ringing"; a missing reason gives an empty string.
		if (startLine.startsWith(SIP_VERSION + " ")) {
			SipResponse response = new SipResponse();
			String rest = startLine.substring(SIP_VERSION.length() + 1).trim();
			int ix = rest.indexOf(' ');
			String code = ix == -1 ? rest : rest.substring(0, ix);
			try {
				response.statusCode = Integer.parseInt(code);
			} catch (NumberFormatException e) {
				throw new SipException("BAD status line: " + startLine);
			}
			// The length test rejects forms parseInt would take, such as "0200" (200 but four
			// characters), and the range rejects "099".
			if (code.length() != 3 || response.statusCode < 100 || response.statusCode > 699) {
				throw new SipException("BAD status code: " + startLine);
			}
			response.reasonPhrase = ix == -1 ? "" : rest.substring(ix + 1).trim();
			message = response;
		} else {
			// Splitting on single spaces means "INVITE  sip:a@b SIP/2.0" with a double space
			// yields four parts and is rejected.
			String[] parts = startLine.split(" ");
			if (parts.length != 3 || !parts[2].equals(SIP_VERSION) || parts[0].length() == 0) {
				throw new SipException("BAD request line: " + startLine);
			}
			// Each method character must be a letter, digit or one of the listed marks.
			for (int i = 0; i < parts[0].length(); i++) {
				char c = parts[0].charAt(i);
				if (!Character.isLetterOrDigit(c) && "-.!%*_+`'~".indexOf(c) == -1) {
					throw new SipException("BAD method: " + startLine);
				}
			}
			SipRequest request = new SipRequest();
			request.method = parts[0];
			request.requestURL = new SipURL(parts[1]);
			message = request;
		}
		return message;
	}

	/** Reads header lines up to the empty line; joins folded lines (RFC 3261 7.3.1). */
	void readHeaders(InputStream in) throws SipException, IOException
	{
		// pending holds a header line until the next line shows it is not continued; "Subject: a"
		// followed by "  b" becomes "Subject: a b".
		String pending = null;
		while (true) {
			String line = readLine(in);
			if (line == null) throw new SipException("message ends before the empty line after the headers");
			if (line.length() > 0 && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
				if (pending == null) throw new SipException("folded line without header: " + line);
				pending = pending + ' ' + line.trim();
				continue;
			}
			// The empty line also flushes the last pending header before the loop ends.
			if (pending != null) addParsedHeader(pending);
			if (line.length() == 0) break;
			pending = line;
		}
	}

	void addParsedHeader(String line) throws SipException
	{
		int ix = line.indexOf(':');
		// Rejects lines with no colon or starting with one.
		if (ix <= 0) throw new SipException("BAD header line: " + line);
		String name = line.substring(0, ix).trim();
		// Spaces around the name are trimmed, but one inside it, as in "Call ID", is rejected.
		if (name.length() == 0 || name.indexOf(' ') != -1) throw new SipException("BAD header name: " + line);
		String value = line.substring(ix + 1).trim();
		SipHeader header = new SipHeader(name, value);
		if (SipHeader.CONTENT_LENGTH.equals(header.getName())) {
			try {
				// A later Content-Length overwrites an earlier one.
				parsedContentLength = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				throw new SipException("BAD Content-Length: " + value);
			}
			if (parsedContentLength < 0) throw new SipException("BAD Content-Length: " + value);
			// Content-Length is written from the body, so it isn't kept as a header
			return;
		}
		// Added at the bottom, so repeated headers keep arrival order.
		putHeader(header, false);
	}

	/**
	 * Checks that the message has what RFC 3261 8.1.1 requires (Call-ID, CSeq, From, To and, for a
	 * request, Via) and that these headers parse; CSeq of a request must name its method.
	 */
	public void messageCheck() throws SipException
	{
		// Call-ID is checked for presence only, never parsed.
		if (getHeaderEntry(SipHeader.CALL_ID) == null) throw new SipException("No Call-ID header");
		// The typed getters return null for a header that is missing or doesn't parse, so an
		// unparseable CSeq reports as absent.
		CSeq cseq = getCSeq();
		if (cseq == null) throw new SipException("No CSeq header");
		if (getFrom() == null) throw new SipException("No From header");
		if (getTo() == null) throw new SipException("No To header");
		Via via = getVia(true);
		if (via == null) throw new SipException("No Via header");
		if (isRequest()) {
			String method = ((SipRequest) this).getMethod();
			// The method comparison is case-sensitive.
			if (!cseq.getMethod().equals(method)) {
				throw new SipException("CSeq method " + cseq.getMethod() + " differs from " + method);
			}
		}
	}

	// ---------------------------------------------------------------- writing

	void generate()
	{
		StringBuilder sb = new StringBuilder(512);
		writeStartLine(sb);
		sb.append(CRLF);
		// Headers are written in map order, that is by the first appearance of each name.
		for (Map.Entry<String, Object> e : headers.entrySet()) {
			Object value = e.getValue();
			if (value instanceof ArrayList) {
				ArrayList<?> list = (ArrayList<?>) value;
				if (list.isEmpty()) continue;
				SipHeader first = (SipHeader) list.get(0);
				// Headers of a concatenable name share one line joined by ", ", under the first
				// header's name; others get a line each.
				if (SipHeader.isConcatHeader(first)) {
					sb.append(first.getName()).append(": ");
					for (int i = 0; i < list.size(); i++) {
						if (i > 0) sb.append(", ");
						sb.append(((SipHeader) list.get(i)).getBody());
					}
					sb.append(CRLF);
				} else {
					for (int i = 0; i < list.size(); i++) {
						SipHeader h = (SipHeader) list.get(i);
						sb.append(h.getName()).append(": ").append(h.getBody()).append(CRLF);
					}
				}
			} else {
				SipHeader h = (SipHeader) value;
				sb.append(h.getName()).append(": ").append(h.getBody()).append(CRLF);
			}
		}
		int length = body != null ? body.length : 0;
		// Content-Length is always the last header, computed from the body; a 3-byte body writes
		// "Content-Length: 3".
		sb.append(SipHeader.CONTENT_LENGTH).append(": ").append(length).append(CRLF).append(CRLF);
		byte[] head;
		try {
			// Only the text part is encoded; the body bytes are appended unchanged after it.
			head = sb.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new InternalError(e.getMessage());
		}
		byte[] result = new byte[head.length + length];
		System.arraycopy(head, 0, result, 0, head.length);
		if (length > 0) System.arraycopy(body, 0, result, head.length, length);
		messageBytes = result;
		messageLength = result.length;
	}

	/** Returns the message as bytes; only the first getMessageLength() of them are valid. */
	public byte[] getMessageAsBytes()
	{
		regenerateIfNeed();
		// Returns the cached array itself, not a copy.
		return messageBytes;
	}

	public int getMessageLength()
	{
		regenerateIfNeed();
		return messageLength;
	}

	public void writeTo(OutputStream out) throws IOException
	{
		regenerateIfNeed();
		out.write(messageBytes, 0, messageLength);
	}

	public String toString()
	{
		regenerateIfNeed();
		try {
			// Decodes as UTF-8, the charset generate encoded with, so the text matches what was
			// built.
			return new String(messageBytes, 0, messageLength, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new InternalError(e.getMessage());
		}
	}

	/** One line for logs: start line, Call-ID and CSeq; with the whole message if full. */
	public String toShortString(boolean full)
	{
		StringBuilder sb = new StringBuilder();
		writeStartLine(sb);
		// getCallId reads the raw entry, so no conversion happens while logging.
		sb.append(" Call-ID: ").append(getCallId());
		Object cseq = getHeaderEntry(SipHeader.CSEQ);
		// Several CSeq headers form an ArrayList, which fails this test and is left out.
		if (cseq instanceof SipHeader) sb.append(" CSeq: ").append(((SipHeader) cseq).getBody());
		if (full) sb.append(CRLF).append(toString());
		return sb.toString();
	}

	// ---------------------------------------------------------------- generic header access

	/** Returns the map normalized name -> SipHeader or ArrayList of SipHeader. */
	public Map<String, Object> getHeadersMap()
	{
		// The live map: edits through it bypass change(), so neither the lock nor the cached bytes
		// see them.
		return headers;
	}

	Object getHeaderEntry(String normalizedName)
	{
		return headers.get(normalizedName);
	}

	/** Returns the entry of the name with raw headers parsed into their classes. */
	Object getConvertedEntry(String name)
	{
		String normalizedName = SipHeader.getNormalizedName(name);
		Object value = headers.get(normalizedName);
		if (value == null) return null;
		Object converted;
		try {
			// The authentication headers are converted by their own classes; every other name goes
			// through SipHeader.convert.
			if (SipHeader.WWW_AUTHENTICATE.equals(normalizedName)) {
				converted = WWWAuthenticate.convert(value);
			} else if (SipHeader.PROXY_AUTHENTICATE.equals(normalizedName)) {
				converted = ProxyAuthenticate.convert(value);
			} else if (SipHeader.PROXY_AUTHORIZATION.equals(normalizedName)) {
				converted = ProxyAuthorization.convert(value);
			} else if (SipHeader.AUTHORIZATION.equals(normalizedName)) {
				converted = Authorization.convert(value);
			} else {
				converted = SipHeader.convert(normalizedName, value);
			}
		} catch (SipException e) {
			// a header that doesn't parse stays raw, and the typed getters skip it
			return value;
		}
		// Stores the result when conversion built a new object; lists are always stored back.
		if (converted != value || value instanceof ArrayList) {
			headers.put(normalizedName, converted);
		}
		return converted;
	}

	/** Returns the first (top) or last header of the name, typed if its class is known, or null. */
	public SipHeader getHeader(String name, boolean first)
	{
		Object value = getConvertedEntry(name);
		SipHeader result;
		if (value instanceof ArrayList) {
			ArrayList<?> list = (ArrayList<?>) value;
			// An empty list gives null, as does a missing name.
			result = list.isEmpty() ? null : (SipHeader) list.get(first ? 0 : list.size() - 1);
		} else {
			// A single entry is returned whichever end is asked for.
			result = (SipHeader) value;
		}
		return result;
	}

	/**
	 * Returns all headers of the name, in an array of the header's class (SipHeader[] for
	 * unknown names); never null. Values that don't parse are left out of a typed array.
	 */
	public SipHeader[] getHeaders(String name)
	{
		String normalizedName = SipHeader.getNormalizedName(name);
		Object value = getConvertedEntry(normalizedName);
		// The typed empty array fixes the class of the result; names without one get plain
		// SipHeader[].
		SipHeader[] empty = SipHeader.getEmptyArray(normalizedName);
		if (empty == null) empty = new SipHeader[0];
		ArrayList<SipHeader> list = new ArrayList<SipHeader>();
		if (value instanceof ArrayList) {
			for (Object h : (ArrayList<?>) value) list.add((SipHeader) h);
		} else if (value != null) {
			list.add((SipHeader) value);
		}
		Class<?> type = empty.getClass().getComponentType();
		for (Iterator<SipHeader> i = list.iterator(); i.hasNext();) {
			// Drops entries that stayed raw because they didn't parse; of three Via with one
			// unparseable, two come back.
			if (!type.isInstance(i.next())) i.remove();
		}
		// A zero-length argument makes toArray allocate a new array of the same component type,
		// which is what lets getVias cast the result.
		return list.toArray(empty);
	}

	public boolean hasHeader(String name)
	{
		return headers.containsKey(SipHeader.getNormalizedName(name));
	}

	void putHeader(SipHeader header, boolean top)
	{
		String normalizedName = header.getNormalizedName();
		Object value = headers.get(normalizedName);
		// The first header of a name is stored bare; the second turns the entry into a list
		// holding both.
		if (value == null) {
			headers.put(normalizedName, header);
		} else {
			ArrayList<Object> list;
			if (value instanceof ArrayList) {
				@SuppressWarnings("unchecked")
				ArrayList<Object> l = (ArrayList<Object>) value;
				list = l;
			} else {
				list = new ArrayList<Object>();
				list.add(value);
				headers.put(normalizedName, list);
			}
			// top inserts at index 0, so it becomes the header getHeader(name, true) returns.
			if (top) list.add(0, header);
			else list.add(header);
		}
	}

	/** Adds a header on top of (or below) the headers of its name. */
	public void addHeader(SipHeader header, boolean top) throws SipException
	{
		change();
		// Content-Length is ignored, but change() has already run, so even then the cached bytes
		// are dropped.
		if (SipHeader.CONTENT_LENGTH.equals(header.getName())) return;
		putHeader(header, top);
	}

	public void addHeaders(SipHeader[] headerArray, boolean top) throws SipException
	{
		change();
		if (top) {
			// Adding in reverse keeps the array's order: [a, b] on top of c leaves a, b, c.
			for (int i = headerArray.length - 1; i >= 0; i--) addHeader(headerArray[i], true);
		} else {
			for (int i = 0; i < headerArray.length; i++) addHeader(headerArray[i], false);
		}
	}

	/** Replaces all headers of the header's name with this one. */
	public void setHeader(SipHeader header) throws SipException
	{
		change();
		// A null header is ignored, after change() has already dropped the cached bytes.
		if (header == null) return;
		if (SipHeader.CONTENT_LENGTH.equals(header.getName())) return;
		// Replaces a single header or a whole list under the name.
		headers.put(header.getNormalizedName(), header);
	}

	/** Replaces all headers of the name of the array's headers with them. */
	public void setHeaders(SipHeader[] headerArray) throws SipException
	{
		change();
		if (headerArray == null || headerArray.length == 0) return;
		if (SipHeader.CONTENT_LENGTH.equals(headerArray[0].getName())) return;
		// All headers are stored under the first one's name, whatever their own names are.
		String normalizedName = headerArray[0].getNormalizedName();
		if (headerArray.length == 1) {
			headers.put(normalizedName, headerArray[0]);
		} else {
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < headerArray.length; i++) list.add(headerArray[i]);
			headers.put(normalizedName, list);
		}
	}

	/** Sets the headers of a name; an empty or null array removes them. */
	void setHeaders(String name, SipHeader[] headerArray) throws SipException
	{
		// Unlike the public setHeaders, an empty array removes the name here.
		if (headerArray == null || headerArray.length == 0) removeHeaders(name);
		else setHeaders(headerArray);
	}

	public void removeHeaders(String name) throws SipException
	{
		change();
		headers.remove(SipHeader.getNormalizedName(name));
	}

	// ---------------------------------------------------------------- typed headers

	public String getCallId()
	{
		Object value = headers.get(SipHeader.CALL_ID);
		// Reads the raw entry without conversion; with several Call-IDs the first is used.
		if (value instanceof ArrayList) value = ((ArrayList<?>) value).get(0);
		return value != null ? ((SipHeader) value).getBody() : null;
	}

	public void setCallId(String callId) throws SipException
	{
		setHeader(new SipHeader(SipHeader.CALL_ID, callId));
	}

	public CSeq getCSeq()
	{
		// typed turns a header that stayed raw, because it didn't parse, into null.
		return (CSeq) typed(getHeader(SipHeader.CSEQ, true), CSeq.class);
	}

	public void setCSeq(CSeq cseq) throws SipException
	{
		setHeader(cseq);
	}

	public From getFrom()
	{
		return (From) typed(getHeader(SipHeader.FROM, true), From.class);
	}

	public void setFrom(From from) throws SipException
	{
		setHeader(from);
	}

	public To getTo()
	{
		return (To) typed(getHeader(SipHeader.TO, true), To.class);
	}

	public void setTo(To to) throws SipException
	{
		setHeader(to);
	}

	/** Returns the top (first) or bottom Via. */
	public Via getVia(boolean top)
	{
		return (Via) typed(getHeader(SipHeader.VIA, top), Via.class);
	}

	public Via[] getVias()
	{
		// The cast relies on getEmptyArray giving a Via[] for this name.
		return (Via[]) getHeaders(SipHeader.VIA);
	}

	public void setVia(Via via) throws SipException
	{
		setHeader(via);
	}

	public void setVias(Via[] vias) throws SipException
	{
		// Goes through setHeaders(String, ...), so a null or empty array removes all Via.
		setHeaders(SipHeader.VIA, vias);
	}

	public void removeVias() throws SipException
	{
		removeHeaders(SipHeader.VIA);
	}

	public boolean hasVia()
	{
		return hasHeader(SipHeader.VIA);
	}

	public Contact getContact(boolean first)
	{
		return (Contact) typed(getHeader(SipHeader.CONTACT, first), Contact.class);
	}

	public Contact[] getContacts()
	{
		return (Contact[]) getHeaders(SipHeader.CONTACT);
	}

	public void setContact(Contact contact) throws SipException
	{
		setHeader(contact);
	}

	public void setContacts(Contact[] contacts) throws SipException
	{
		setHeaders(SipHeader.CONTACT, contacts);
	}

	public boolean hasContact()
	{
		return hasHeader(SipHeader.CONTACT);
	}

	public RecordRoute[] getRecordRoutes()
	{
		return (RecordRoute[]) getHeaders(SipHeader.RECORD_ROUTE);
	}

	public void setRecordRoutes(RecordRoute[] recordRoutes) throws SipException
	{
		setHeaders(SipHeader.RECORD_ROUTE, recordRoutes);
	}

	public Route[] getRoutes()
	{
		return (Route[]) getHeaders(SipHeader.ROUTE);
	}

	public void setRoutes(Route[] routes) throws SipException
	{
		setHeaders(SipHeader.ROUTE, routes);
	}

	public void removeRoutes() throws SipException
	{
		removeHeaders(SipHeader.ROUTE);
	}

	public Require[] getRequires()
	{
		return (Require[]) getHeaders(SipHeader.REQUIRE);
	}

	public void setRequires(Require[] requires) throws SipException
	{
		setHeaders(SipHeader.REQUIRE, requires);
	}

	public Supported[] getSupported()
	{
		return (Supported[]) getHeaders(SipHeader.SUPPORTED);
	}

	public void setSupported(Supported[] supported) throws SipException
	{
		setHeaders(SipHeader.SUPPORTED, supported);
	}

	public ContentType getContentType()
	{
		return (ContentType) typed(getHeader(SipHeader.CONTENT_TYPE, true), ContentType.class);
	}

	public void setContentType(ContentType contentType) throws SipException
	{
		setHeader(contentType);
	}

	public boolean hasContentType()
	{
		return hasHeader(SipHeader.CONTENT_TYPE);
	}

	public Authorization[] getAuthorizations()
	{
		return (Authorization[]) getHeaders(SipHeader.AUTHORIZATION);
	}

	public ProxyAuthorization[] getProxyAuthorizations()
	{
		return (ProxyAuthorization[]) getHeaders(SipHeader.PROXY_AUTHORIZATION);
	}

	public Diversion[] getDiversions()
	{
		return (Diversion[]) getHeaders(SipHeader.DIVERSION);
	}

	public void setDiversions(Diversion[] diversions) throws SipException
	{
		setHeaders(SipHeader.DIVERSION, diversions);
	}

	public Expires getExpires()
	{
		return (Expires) typed(getHeader(SipHeader.EXPIRES, true), Expires.class);
	}

	public void setExpires(Expires expires) throws SipException
	{
		setHeader(expires);
	}

	public boolean hasExpires()
	{
		return hasHeader(SipHeader.EXPIRES);
	}

	public void setUserAgent(String userAgent) throws SipException
	{
		setHeader(new SipHeader(SipHeader.USER_AGENT, userAgent));
	}

	public boolean hasUserAgent()
	{
		return hasHeader(SipHeader.USER_AGENT);
	}

	public MaxForwards getMaxForwards()
	{
		return (MaxForwards) typed(getHeader(SipHeader.MAX_FORWARDS, true), MaxForwards.class);
	}

	public void setMaxForwards(MaxForwards maxForwards) throws SipException
	{
		setHeader(maxForwards);
	}

	public boolean hasMaxForwards()
	{
		return hasHeader(SipHeader.MAX_FORWARDS);
	}

	public Path[] getPaths()
	{
		return (Path[]) getHeaders(SipHeader.PATH);
	}

	public void setPaths(Path[] paths) throws SipException
	{
		setHeaders(SipHeader.PATH, paths);
	}

	public boolean hasPath()
	{
		return hasHeader(SipHeader.PATH);
	}

	static SipHeader typed(SipHeader header, Class<?> type)
	{
		// isInstance(null) is false, so a missing header also gives null.
		return type.isInstance(header) ? header : null;
	}

	// ---------------------------------------------------------------- body

	public void setBody(byte[] body) throws SipException
	{
		change();
		// An empty array is stored as null, the one form of no body.
		this.body = body != null && body.length > 0 ? body : null;
	}

	public void setBody(String body) throws SipException
	{
		try {
			setBody(body != null ? body.getBytes("UTF-8") : null);
		} catch (UnsupportedEncodingException e) {
			throw new InternalError(e.getMessage());
		}
	}

	/** Sets the body and its Content-Type. */
	public void setBody(String body, String contentType) throws SipException
	{
		setBody(body);
		// The body is set first; on a locked message the first change() throws and neither part is
		// set.
		setContentType(new ContentType(contentType));
	}

	public void setBody(byte[] body, String contentType) throws SipException
	{
		setBody(body);
		setContentType(new ContentType(contentType));
	}

	public byte[] getBodyAsBytes()
	{
		return body;
	}

	public String getBodyAsString()
	{
		try {
			// Decodes as UTF-8, the same charset the setters and generate use.
			return body != null ? new String(body, "UTF-8") : null;
		} catch (UnsupportedEncodingException e) {
			throw new InternalError(e.getMessage());
		}
	}

	public boolean hasBody()
	{
		return body != null && body.length > 0;
	}

	/**
	 * Content-Length is always written from the body; 0 drops the body, any other value must match it.
	 */
	public void setContentLength(int length) throws SipException
	{
		change();
		int bodyLength = body != null ? body.length : 0;
		// With a 10-byte body, 10 changes nothing, 0 drops the body and 5 throws.
		if (length == 0) body = null;
		else if (length != bodyLength) throw new SipException("Content-Length " + length + " differs from body length " + bodyLength);
	}

	public int getContentLength()
	{
		// Derived from the body, not from parsedContentLength.
		return body != null ? body.length : 0;
	}
}
