/*
 * Parses, checks and prints the media part of an SDP "m=" line: media type, port with an optional
 * port count after a slash, transport, then a list of format tokens. scan clears the object and
 * refills it from text, check requires media type, port and transport, and toString writes the
 * fields back in the same order. A value of -1 marks the port or the port count as unset.
 */
package com.oblezo.sdp;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Class <code>MediaAnnouncement</code> defines a field of SDP message.
 * 
 */

public class MediaAnnouncement implements Cloneable {

	String mediaType;
	String transport;

	/**
	 * check rejects a port of -1, but a port count of -1 simply means it is omitted.
	 */
	int port = -1;
	int numberOfPorts = -1;

	/**
	 * Order is kept, and toString writes the formats back in that order.
	 */
	ArrayList<String> formats = new ArrayList<String>();

	public MediaAnnouncement() {
	}

	public MediaAnnouncement(String mediaType, int port, int numberOfPorts,
			String transport, String[] formats) {
		// setFormats appends to the existing list and skips a null array, so the shorter
		// constructors pass null to mean no formats.
		setMediaType(mediaType);
		setPort(port);
		setPortNumber(numberOfPorts);
		setTransport(transport);
		setFormats(formats);
	}

	/** No numberOfPorts */
	public MediaAnnouncement(String mediaType, int port, String transport) {
		this(mediaType, port, -1, transport, null);
	}

	/** Without formats */
	public MediaAnnouncement(String mediaType, int port, int numberOfPorts,
			String transport) {
		this(mediaType, port, numberOfPorts, transport, null);
	}

	/** No numberOfPorts */
	public MediaAnnouncement(String mediaType, int port, String transport,
			String[] formats) {
		this(mediaType, port, -1, transport, formats);
	}

	public Object clone() throws CloneNotSupportedException {
		MediaAnnouncement newObject = (MediaAnnouncement) super.clone();
		// The list is copied so the clone and the original can add formats independently; the
		// String entries are shared.
		newObject.formats = (ArrayList) formats.clone();
		return newObject;
	}

	/** @exception SDPException This MediaAnnouncement isn't correct */
	public void check() throws SDPException {
		if (mediaType == null)
			throw new SDPException("MediaAnnouncement: mediaType isn't defined");
		if (port == -1)
			throw new SDPException("MediaAnnouncement: port isn't defined");
		if (transport == null)
			throw new SDPException("MediaAnnouncement: transport isn't defined");
	}

	public void clear() {
		mediaType = null;
		port = -1;
		numberOfPorts = -1;
		transport = null;
		formats.clear();
	}

	/** @exception SDPException the contents of incoming string is incorrect */
	public void scan(String s) throws SDPException {
		// Clearing first stops formats and the port count from an earlier scan from carrying over;
		// if parsing fails later, the fields set before the failure stay.
		clear();
		StringTokenizer st = new StringTokenizer(s, " ", false);

		// Three tokens are needed for media type, port and transport; any tokens after those are
		// formats.
		if (st.countTokens() < 3)
			throw new SDPException("MediaAnnouncement: "
					+ "wrong tokens number in string:\n" + s);

		setMediaType(st.nextToken());

		String portToken = st.nextToken();
		String sPort;
		String sPortNumber = null;
		// For "49170/2", the port becomes 49170 and the port count 2; a token without a slash sets
		// only the port.
		int ixSlash = portToken.indexOf('/');
		if (ixSlash == -1)
			sPort = portToken;
		else {
			sPort = portToken.substring(0, ixSlash);
			sPortNumber = portToken.substring(ixSlash + 1);
		}

		try {
			setPort(Integer.parseInt(sPort));
			// A negative value is thrown as NumberFormatException so that the single catch reports
			// it together with unparsable text, quoting the whole line.
			if (getPort() < 0)
				throw new NumberFormatException();

			if (sPortNumber != null) {
				setPortNumber(Integer.parseInt(sPortNumber));
				if (getPortNumber() < 0)
					throw new NumberFormatException();
			}
		} catch (NumberFormatException e) {
			throw new SDPException("MediaAnnouncement: "
					+ "wrong port number format in string:\n" + s);
		}

		setTransport(st.nextToken());

		// For "audio 49170 RTP/AVP 0 8", the formats become "0" and "8".
		while (st.hasMoreTokens())
			addFormat(st.nextToken());
	}

	/**
	 * Returns the SDP text of this media field, without the <b>m=</b> prefix.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(mediaType);
		sb.append(' ');
		sb.append(port);
		// The port count is printed only when it was set, which keeps the "port/count" form that
		// scan reads.
		if (numberOfPorts != -1) {
			sb.append('/');
			sb.append(numberOfPorts);
		}
		sb.append(' ');
		sb.append(transport);
		int m = getFormatsNumber();
		for (int i = 0; i < m; i++) {
			sb.append(' ');
			sb.append(getFormat(i));
		}
		return sb.toString();
	}

	public String getMediaType() {
		return mediaType;
	}

	public int getPort() {
		return port;
	}

	public int getPortNumber() {
		return numberOfPorts;
	}

	public String getTransport() {
		return transport;
	}

	public int getFormatsNumber() {
		return formats.size();
	}

	/** @exception IndexOutOfBoundsException Illegal index */
	public String getFormat(int ix) {
		// Indexes run from 0 to getFormatsNumber() - 1.
		return formats.get(ix);
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setPortNumber(int pn) {
		numberOfPorts = pn;
	}

	public void setTransport(String tr) {
		transport = tr;
	}

	public void addFormat(String format) {
		formats.add(format);
	}

	public void setFormats(String[] formats) {
		if (formats != null) {
			for (int i = 0; i < formats.length; i++)
				addFormat(formats[i]);
		}
	}
}
