/*
 * Writes and reads minimal PIDF presence documents. generate builds a document with one tuple
 * whose basic element holds the given status, escaping the values it inserts. parseBasic runs a
 * SAX parse that looks for the presence/tuple/status/basic path and returns its trimmed text.
 */
package com.oblezo.miniphone;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * Presence documents (RFC 3863, application/pidf+xml) with one tuple and a basic status: written
 * for the NOTIFYs of PresenceServer, read from the NOTIFYs PresenceClient receives.
 */
class PIDF {

	static final String CONTENT_TYPE = "application/pidf+xml";

	/** A PIDF document for entity (user@host, or a full URI) with basic status open or closed. */
	static String generate(String entity, String basic) {
		// Text is taken as a URI only when it has a colon past the first character and no '@'
		// before that colon. So "sip:alice@host" is kept, while "alice@host:5060" becomes
		// "sip:alice@host:5060".
		String uri = entity.indexOf(':') > 0 && !entity.matches("[^:]*@.*") ? entity : "sip:" + entity;
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
				+ "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"" + escape(uri) + "\">\r\n"
				+ "<tuple id=\"t1\">\r\n"
				+ "<status><basic>" + escape(basic) + "</basic></status>\r\n"
				+ "</tuple>\r\n"
				+ "</presence>\r\n";
	}

	/** The basic status of the first tuple of a PIDF document, or null if it has none. */
	static String parseBasic(byte[] body) throws Exception {
		SaxElementPath basic = new SaxElementPath(new String[] { "presence", "tuple", "status", "basic" });
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Turns on namespace handling for the pidf namespace of the document.
		factory.setNamespaceAware(true);
		// External general and parameter entities are turned off, so the document cannot pull in
		// outside content.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		try {
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
			// a parser without this feature (Android's) loads no external DTD
		}
		factory.newSAXParser().parse(new ByteArrayInputStream(body), new LookForHandler(basic));
		// A document without that element gives null rather than an empty string.
		return basic.isFound() ? basic.getValue().trim() : null;
	}

	private static String escape(String s) {
		// '&' is replaced first; otherwise the '&' of the entities added afterwards would be
		// escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
