package com.oblezo.sip.stack.message.auth;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.ParseState;
import com.oblezo.sip.stack.message.SipHeaderWithParam;
import com.oblezo.sip.stack.message.SipRequest;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * a Digest credential. It can be parsed or built with the fields. It may be built
 * with quotes around the QOP value or without.
 */
public class DigestCredential extends Credential {
	static boolean useQopWithoutQuotes = false;

	public static void setUseQopWithoutQuotes(boolean set) {
		useQopWithoutQuotes = set;
	}

	/** &lt;username-value&gt; */
	String username;

	/** &lt;realm-value&gt; */
	String realm;

	/** &lt;nonce-value&gt; */
	String nonce;

	/** &lt;digest-uri-value&gt; */
	String uri;

	/** &lt;opaque&gt; */
	String opaque;

	/** &lt;algorithm-value&gt; */
	String algorithm;

	/** &lt;quoted-qop-value&gt; */
	String qop;

	/** &lt;nc-value&gt; */
	String nc;

	/** response */
	String response;

	/** client nonce value */
	String cnonce;

	/**
	 * Constructs an empty object
	 */
	public DigestCredential() {
	}

	/**
	 * Constructs a digest credential
	 * 
	 * @param request
	 * @param challenge
	 * @param username
	 * @param password
	 */
	public DigestCredential(SipRequest request, DigestChallenge challenge,
			String username, String password) throws SipException {
		this.username = username;
		this.realm = challenge.getRealm();
		this.nonce = challenge.getNonce();
		this.uri = "sip:" + request.getRequestURL().getHost();
		this.opaque = challenge.getOpaque();
		this.algorithm = challenge.getAlgorithm();

		// TODO support existing nc
		qop = null;
		if (challenge.qopContains("auth")) {
			qop = "auth";
		} else if (challenge.qopContains("auth-int")) {
			qop = "auth-int";
		}
		if (qop != null) {
			nc = "00000001"; // first time for this nonce
			cnonce = DigestChallenge.generateRandomString("Example Vendor 2002");
		}

		if (algorithm == null || "MD5".equalsIgnoreCase(algorithm) || "MD5-sess".equalsIgnoreCase(algorithm)) {
			response = DigestChallenge.createResponse(request, realm, this.username, password, algorithm,
					uri, nonce, qop, nc, cnonce);
		} else if ("AKAv1-MD5".equalsIgnoreCase(algorithm)) {
			response = AkaMD5.createResponse(request, realm, this.username, password, 1,
					uri, nonce, qop, nc, cnonce);
		} else if ("AKAv2-MD5".equalsIgnoreCase(algorithm)) {
			response = AkaMD5.createResponse(request, realm, this.username, password, 2,
					uri, nonce, qop, nc, cnonce);
		} else {
			throw new SipException("algorithm " + algorithm + " is not supported");
		}
	}

	/**
	 * Constructs a digest credential to be used in second attempt with previous
	 * (nc and cnonce).
	 * 
	 * @param request
	 * @param challenge
	 *            the challenge received from previous request
	 * @param username
	 *            the username in credential
	 * @param password
	 *            the password in credential
	 * @param cnonce
	 *            the cnonce given by us in previous request in
	 *            <code>authorization header</code>
	 * @param nc
	 *            the nc to use, written as 8 hex digits
	 */
	public DigestCredential(SipRequest request, DigestChallenge challenge,
			String username, String password, String cnonce, long nc) throws SipException {
		this.username = username;
		this.realm = challenge.getRealm();
		this.nonce = challenge.getNonce();
		this.uri = "sip:" + request.getRequestURL().getHost();
		this.opaque = challenge.getOpaque();
		this.algorithm = challenge.getAlgorithm();

		// TODO support existing nc
		qop = null;
		if (challenge.qopContains("auth")) {
			qop = "auth";
		} else if (challenge.qopContains("auth-int")) {
			qop = "auth-int";
		}
		if (qop != null) {
			this.cnonce = cnonce;
			// nc is sent as 8 hex digits, zero padded
			String strNC = Long.toHexString(nc);
			StringBuilder sb = new StringBuilder();
			for (int i = 0, len = 8 - strNC.length(); i < len; i++) {
				sb.append('0');
			}
			sb.append(strNC);
			this.nc = sb.toString();
		}

		response = DigestChallenge.createResponse(request, realm, this.username, password, algorithm,
				uri, nonce, qop, this.nc, this.cnonce);
	}

	// ------------ getters, setters

	public String getScheme() {
		return "Digest";
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return username;
	}

	/**
	 * @param userName
	 *            the userName to set
	 */
	public void setUserName(String userName) throws SipException {
		change();
		this.username = userName;
	}

	/**
	 * @return the realm
	 */
	public String getRealm() {
		return realm;
	}

	/**
	 * @param realm
	 *            the realm to set
	 */
	public void setRealm(String realm) throws SipException {
		change();
		this.realm = realm;
	}

	/**
	 * @return the nonce
	 */
	public String getNonce() {
		return nonce;
	}

	/**
	 * @param nonce
	 *            the nonce to set
	 */
	public void setNonce(String nonce) throws SipException {
		change();
		this.nonce = nonce;
	}

	/**
	 * @return the uri
	 */
	public String getUri() {
		return uri;
	}

	/**
	 * @param uri
	 *            the uri to set
	 */
	public void setUri(String uri) throws SipException {
		change();
		this.uri = uri;
	}

	/**
	 * @return the response
	 */
	public String getResponse() {
		return response;
	}

	/**
	 * @param response
	 *            the response to set
	 */
	public void setResponse(String response) throws SipException {
		change();
		this.response = response;
	}

	/**
	 * @return the algorithm or its default value
	 */
	public String getAlgorithmWithDefault() {
		return (algorithm != null) ? algorithm : "MD5";
	}
	
	/**
	 * @return true if algorithm is specified. False otherwise
	 */
	public boolean hasAlgorithm() {
		return (algorithm != null);
	}

	/**
	 * @return the algorithm
	 */
	public String getAlgorithm() {
		return algorithm;
	}

	/**
	 * @param algorithm
	 *            the algorithm to set
	 */
	public void setAlgorithm(String algorithm) throws SipException {
		change();
		this.algorithm = algorithm;
	}

	/**
	 * @return the cnonce
	 */
	public String getCnonce() {
		return cnonce;
	}

	/**
	 * @param cnonce
	 *            the cnonce to set
	 */
	public void setCnonce(String cnonce) throws SipException {
		change();
		this.cnonce = cnonce;
	}

	/**
	 * @return the opaque
	 */
	public String getOpaque() {
		return opaque;
	}

	/**
	 * @param opaque
	 *            the opaque to set
	 */
	public void setOpaque(String opaque) throws SipException {
		change();
		this.opaque = opaque;
	}

	/**
	 * @return the qop
	 */
	public String getQop() {
		return qop;
	}

	/**
	 * @param qop
	 *            the qop to set
	 */
	public void setQop(String qop) throws SipException {
		change();
		this.qop = qop;
	}

	/**
	 * @return the nc
	 */
	public String getNc() {
		return nc;
	}

	/**
	 * @param nc
	 *            the nc to set
	 */
	public void setNc(String nc) throws SipException {
		change();
		this.nc = nc;
	}

	public String generateBody() {
		StringBuilder sb = new StringBuilder();

		// build the response header content
		sb.append("Digest ");
		// tokens
		sb.append("username=\"").append(username).append('"');
		sb.append(",realm=\"").append(realm).append('"');
		sb.append(",nonce=\"").append(nonce).append('"');
		sb.append(",response=\"").append(response).append('"');
		if (uri != null) {
			sb.append(",uri=\"").append(uri).append('"');
		}
		// algorithm needs no quotes
		if (algorithm != null) {
			sb.append(",algorithm=").append(algorithm);
		}
		// opaque needs quotes
		if (opaque != null) {
			sb.append(",opaque=\"").append(opaque).append('"');
		}

		if (qop != null) {
			if (useQopWithoutQuotes) {
				sb.append(",qop=").append(qop);
			} else {
				sb.append(",qop=\"").append(qop).append('"');
			}
		}
		if (nc != null) {
			sb.append(",nc=").append(nc);
		}
		if (cnonce != null) {
			sb.append(",cnonce=\"").append(cnonce).append('"');
		}

		return sb.toString();
	}

	/** like generateBody */
	public String toString() {
		return generateBody();
	}

	/**
	 * parse the input. Basic checks are done on the parsed credential. Caller
	 * should still check the &lt;digest-uri&gt; and the &lt;response&gt; value
	 * 
	 * @param ps
	 * @return the parsed credential, or null if nothing is left on the line
	 * @throws SipException
	 */
	public static Credential parse(ParseState ps) throws SipException {
		// skip spaces
		ps.skipSpaces();
		DigestCredential dc;
		if (ps.isEOL()) {
			dc = null;
		} else {
			dc = new DigestCredential();
			Map<String, String> parameters = new TreeMap<String, String>();
			SipHeaderWithParam.parseAuthenticationParameters(parameters, ps);
			Iterator<Map.Entry<String, String>> iterator = parameters.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				String name = entry.getKey();
				String value = entry.getValue();
				if (name.equals("username")) {
					dc.username = value;
				} else if (name.equals("realm")) {
					dc.realm = value;
				} else if (name.equals("nonce")) {
					dc.nonce = value;
				} else if (name.equals("uri")) {
					dc.uri = value;
				} else if (name.equals("response")) {
					dc.response = value;
				} else if (name.equals("algorithm")) {
					dc.algorithm = value;
				} else if (name.equals("cnonce")) {
					dc.cnonce = value;
				} else if (name.equals("opaque")) {
					dc.opaque = value;
				} else if (name.equals("qop")) {
					dc.qop = value;
				} else if (name.equals("nc")) {
					dc.nc = value;
				}
			}
			dc.check();
		}
		return dc;
	}

	/**
	 * check if all necessary fields were set
	 * 
	 * @throws SipException
	 */
	void check() throws SipException {
		if (username == null) {
			throw new SipException("no username");
		} else if (realm == null) {
			throw new SipException("no realm");
		} else if (nonce == null) {
			throw new SipException("no nonce");
		} else if (response == null) {
			throw new SipException("no response");
		} else if (uri == null) {
			throw new SipException("no uri");
		}
	}

	// -------------- equality methods
	private static boolean strEquals(String s1, String s2) {
		return (s1 != null) ? (s1.equals(s2)) : (s2 == null);
	}

	/** return true only if all elements are equal */
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof DigestCredential) {
			DigestCredential that = (DigestCredential) o;
			if (strEquals(this.username, that.username)
					&& strEquals(this.realm, that.realm)
					&& strEquals(this.uri, that.uri)
					&& strEquals(this.response, that.response)
					&& this.getAlgorithmWithDefault().equals(
							that.getAlgorithmWithDefault())
					&& strEquals(this.nonce, that.nonce)
					&& strEquals(this.cnonce, that.cnonce)
					&& strEquals(this.qop, that.qop)
					&& strEquals(this.nc, that.nc)
					&& strEquals(this.opaque, that.opaque)) {
				result = true;
			}
		}
		return result;
	}

	/** hash over all fields */
	public int hashCode() {
		int hash = (username != null ? username.hashCode() : 0);
		hash = 29 * hash + (realm != null ? realm.hashCode() : 0);
		hash = 29 * hash + (uri != null ? uri.hashCode() : 0);
		hash = 29 * hash + (response != null ? response.hashCode() : 0);
		hash = 29 * hash + (algorithm != null ? algorithm.hashCode() : 0);
		hash = 29 * hash + (nonce != null ? nonce.hashCode() : 0);
		hash = 29 * hash + (cnonce != null ? cnonce.hashCode() : 0);
		hash = 29 * hash + (qop != null ? qop.hashCode() : 0);
		hash = 29 * hash + (nc != null ? nc.hashCode() : 0);
		hash = 29 * hash + (opaque != null ? opaque.hashCode() : 0);
		return hash;
	}
}
