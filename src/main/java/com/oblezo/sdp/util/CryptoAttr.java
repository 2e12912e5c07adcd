/*
 * Parses and rebuilds the value of an SDP crypto attribute: a tag, a crypto suite, one or more key
 * parameters and optional session parameters. The string constructor splits the value on
 * whitespace, hands each semicolon-separated key parameter to the nested KeyParam parser, and
 * reads the remaining tokens as session flags and numbers. toString writes the same fields back in
 * that order, so a parsed value can be emitted again. Fields start at -1, null or false to mean
 * "not set", and toString and toDebug throw IllegalStateException while tag, suite or key
 * parameters are unset. equals compares every field, key-parameter lists included, and logs the
 * step where the two sides differ.
 */
package com.oblezo.sdp.util;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.base64.Base64DecoderStream;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class CryptoAttr {
	private final static String TAG = "CryptoAttr";

	/**
	 * Suites recognised by the string constructor; any other suite name maps to UNKNOWN_SUITE
	 * instead of failing the parse, and toString then writes that constant's name.
	 */
	public static enum Suite { 
		AES_CM_128_HMAC_SHA1_80,
		AES_CM_128_HMAC_SHA1_32,
		F8_128_HMAC_SHA1_80,
		UNKNOWN_SUITE
	};
	
	
	/**
	 * One key parameter of the form method:keysalt with optional lifetime and MKI; -1 in lifetime
	 * or mkiValue means that part was absent, and toString then leaves it out.
	 */
	public static class KeyParam {
		private final static String TAG = "KeyParam";
		static final String INLINE = "inline";

		String method;
		String keySalt;
		/**
		 * Holds the exponent n, not the value: "2^20" stores 20, and getLifetimeValue expands it
		 * to 1048576.
		 */
		int lifetime = -1; // "lifetime" is specified as "2^n"
		/**
		 * -1 means no MKI; mkiLength is only written out when mkiValue is set.
		 */
		long mkiValue = -1;
		int  mkiLength = 0;
		
		/**
		 * Leaves method and keySalt null, so toString throws until both are set.
		 */
		public KeyParam() {}
		
		/**
		 * Parse string in format of SDP crypto key-parameter. ex: "inline:WSdf5o+flk23k="
		 * 		<method>:<keysalt>[|lifetime][|MKI(mki-idx)]
		 */
		public KeyParam(String sKeyParams) {
			int ixColon;
			// Only the first colon splits method from value, so the colon of a later MKI part
			// stays in the value.
			ixColon = sKeyParams.indexOf(':');
			if(ixColon == -1) {
				throw new IllegalArgumentException("keyParam: cannot find ':' in "+sKeyParams);
			}
			method = sKeyParams.substring(0, ixColon);
			String value = sKeyParams.substring(ixColon+1);
			// StringTokenizer skips empty tokens, so "K||2^20" counts as two tokens; at most three
			// are allowed: key-salt, lifetime and MKI.
			StringTokenizer st = new StringTokenizer(value, "|");
			int nTokens = st.countTokens();
			if(nTokens > 3) {
				throw new IllegalArgumentException("keyParam: too much tokens ("+nTokens+") in "+value);
			}
			
			// get key and salt: <keysalt>
			keySalt = st.nextToken();
			
			// get other fields: [|lifetime][|MKI(mki-idx)]
			while(st.hasMoreTokens()) {
				String s = st.nextToken();
				// A token containing "2^" is read as lifetime even if it also has a colon;
				// otherwise a colon marks the MKI. Example: "inline:K|2^20|1:4" gives lifetime 20,
				// mkiValue 1, mkiLength 4.
				int upIndex = s.indexOf("2^");
				int colonIndex = s.indexOf(':');
				if(upIndex != -1) {
					// Duplicate detection relies on -1 still being the unset marker.
					if(lifetime != -1) {
						throw new IllegalArgumentException("keyParam: lifetime duplicated in "+value);
					}
					// [|lifetime]
					String sLifetime = s.substring(upIndex+2);
					try {
						lifetime = Integer.parseInt(sLifetime);
					} catch(NumberFormatException nfe) {
						throw new IllegalArgumentException("keyParam: wrong lifetime in "+value);
					}
				} else if(colonIndex != -1) {
					// [|MKI(mki-idx)]
					if(mkiValue != -1) {
						throw new IllegalArgumentException("keyParam: mki value duplicated in "+value);
					}
					// The part before the colon is the MKI value and the part after it its length,
					// so "5:4" stores 5 and 4.
					String sMkiValue = s.substring(0, colonIndex);
					String sMkiLength = s.substring(colonIndex+1);
					try {
						mkiValue = Long.parseLong(sMkiValue);
					} catch(NumberFormatException nfe) {
						throw new IllegalArgumentException("keyParam: wrong mki value in "+value);
					}
					try {
						mkiLength = Integer.parseInt(sMkiLength);
					} catch(NumberFormatException nfe) {
						throw new IllegalArgumentException("keyParam: wrong mki length in "+value);
					}
				} else {
					// A token with neither "2^" nor a colon is rejected.
					throw new IllegalArgumentException("keyParam: unknown token: "+s+" in "+value);
				}
			}
		}
		
		
		/**
		 * Sets only method and key-salt; lifetime and MKI stay unset.
		 */
		public KeyParam(String method_, String keySalt_) {
			method = method_;
			keySalt = keySalt_;
		}
		
		/**
		 * Method and key-salt are compared through strEquals, which ignores case; lifetime,
		 * mkiValue and mkiLength must match exactly. Checks stop at the first difference and log
		 * which field it was, never the key-salt values.
		 */
		@Override
		public boolean equals(Object other) {
			boolean result = false;
			if(other instanceof KeyParam) {
				// Logging leaves out the key-salts of both sides.
				Log.d(TAG, "Compare key params");
				
				KeyParam o = (KeyParam) other;
				if(!strEquals(method, o.method)) {
					Log.d(TAG, "No equals methods");
				} else if(!strEquals(keySalt, o.keySalt)) {
					Log.d(TAG, "No equals salts");
				} else {
					Log.d(TAG, "salts are equals");
					if(lifetime != o.lifetime) {
						Log.d(TAG, "No equals lifetime");
					} else if(mkiValue != o.mkiValue) {
						Log.d(TAG, "No equals mkiValue");
					} else if(mkiLength != o.mkiLength) {
						Log.d(TAG, "No equals mki length");
					} else {
						Log.d(TAG, "key params are equals");    					
						result = true;
					}
				}
			}
			return result;
		}
		
		/**
		 * Built only from lifetime and MKI fields, which equals also compares, so equal key params
		 * always hash alike; params differing only in method or key-salt share a hash.
		 */
		@Override
		public int hashCode() {
			return 31 * (31 * lifetime + (int) (mkiValue ^ (mkiValue >>> 32))) + mkiLength;
		}
		
		public void setMethod(String method_) {
			method = method_;
		}
		
		public void setKeySalt(String keySalt_) {
			keySalt = keySalt_;
		}
		
		public void setLifetime(int lifetime_) {
			lifetime = lifetime_;
		}
		
		
		/**
		 * Value and length are set together because toString writes them as one value:length pair.
		 */
		public void setMki(long mkiValue_, int mkiLength_) {
			mkiValue = mkiValue_;
			mkiLength = mkiLength_;
		}

		public String getMethod() {
			return method;
		}
		
		public String getKeySalt() {
			return keySalt;
		}
		
		/**
		 * Hands the key-salt's bytes, in the platform default charset, to
		 * Base64DecoderStream.decode; returns null when no key-salt is set.
		 */
		public byte[] getKeySaltBytes() {
			return (keySalt == null) ? null : Base64DecoderStream.decode(keySalt.getBytes());
		}
		
		public int getLifetime() {
			return lifetime;
		}
		
		/**
		 * Expands the stored exponent: -1 (not set) gives 0, and 20 gives 1L << 20 = 1048576.
		 */
		public long getLifetimeValue() {
			return lifetime == -1 ? 0 : (1L << lifetime);
		}
		
		public long getMkiValue() {
			return mkiValue;
		}
		
		public int getMkiLength() {
			return mkiLength;
		}
		
		/**
		 * Writes the form the string constructor parses: method inline, key-salt K, lifetime 20
		 * and MKI 1 of length 4 give "inline:K|2^20|1:4". Throws IllegalStateException if method
		 * or key-salt is null.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			if(method == null) {
				throw new IllegalStateException("keyParam - method is not set");
			}
			if(keySalt == null) {
				throw new IllegalStateException("keyParam - key & salt is not set");
			}
			sb.append(method).append(':').append(keySalt);
			if(lifetime != -1) {
				sb.append("|2^").append(lifetime);
			}
			if(mkiValue != -1) {
				sb.append('|').append(mkiValue).append(':').append(mkiLength);
			}
			return sb.toString();
		}
		
		/**
		 * Labelled dump for logs which, unlike equals, includes the key-salt; it has the same null
		 * checks as toString.
		 */
		public String toDebug() {
			StringBuilder sb = new StringBuilder();
			if(method == null) {
				throw new IllegalStateException("keyParam - method is not set");
			}
			if(keySalt == null) {
				throw new IllegalStateException("keyParam - key & salt is not set");
			}
			sb.append("key-param:");
			sb.append(" method=").append(method);
			sb.append(" key-salt=").append(keySalt);
			sb.append(" lifetime=").append(lifetime == -1 ? "not set" : Integer.toString(lifetime));
			sb.append(" mki=").append(mkiValue == -1 ? "not set" : " value="+mkiValue+" length="+mkiLength);
			return sb.toString();
		}
	}
	
	/**
	 * Values for FEC_ORDER; the parser upper-cases the token before valueOf, so "fec_srtp" is
	 * accepted too.
	 */
	public static enum FecOrder { FEC_SRTP, SRTP_FEC }
	/**
	 * -1 marks an unset tag, which toString refuses to write.
	 */
	private int tag = -1;
	private Suite suite;
	/**
	 * Kept in the order of the parsed semicolon list; equals compares it element by element
	 * through List.equals, so order matters.
	 */
	private List<KeyParam> keyParams = new ArrayList<KeyParam>();
	/**
	 * Exponent limited to -1..24 by setKdr; -1 means absent.
	 */
	private int kdr = -1;
	/**
	 * -1 means absent; otherwise setWsh requires at least 64.
	 */
	private int wsh = -1;
	private boolean unencrypted_srtp;
	private boolean unencrypted_srtcp;
	private boolean unauthenticated_srtp;
	private FecOrder fecOrder;
	/**
	 * Key params from the FEC_KEY session parameter, parsed with the same KeyParam rules as the
	 * main list.
	 */
	private List<KeyParam> fecKeyParams = new ArrayList<KeyParam>();

	/**
	 * <crypto-attr> = a=crypto:<tag> <crypto-suite> <key-params> [<session-params>]
	 */
	public CryptoAttr( ) {
		
	}
	
	/**
	 * A null keyParam leaves the list empty, so toString throws until one is added.
	 */
	public CryptoAttr(int tag, Suite suite, KeyParam keyParam) {
		setTag(tag);
		setSuite(suite);
		if(keyParam != null) {
			setKeyParam(keyParam);
		}
	}
	
	public CryptoAttr(String value) {
		// The first token must be the bare integer tag; a value that still starts with "a=crypto:"
		// fails at the tag parse below.
		StringTokenizer st = new StringTokenizer(value);
		int nTokens = st.countTokens();
		
		if(nTokens < 3) {
			throw new IllegalArgumentException("must be at least 3 tokens: <tag> <suite> <key-params>, nTokens="+nTokens);
		}
		
		// tag
		String sTag = st.nextToken();
		try {
			tag = Integer.parseInt(sTag);
		} catch(NumberFormatException nfe) {
			throw new IllegalArgumentException("tag must be integer, not: "+sTag);
		}
		
		// suite
		String sSuite = st.nextToken();
		// Suite names match ignoring case; anything else becomes UNKNOWN_SUITE.
		if("AES_CM_128_HMAC_SHA1_80".equalsIgnoreCase(sSuite)) {
			suite = Suite.AES_CM_128_HMAC_SHA1_80;
		} else if("AES_CM_128_HMAC_SHA1_32".equalsIgnoreCase(sSuite)) {
			suite = Suite.AES_CM_128_HMAC_SHA1_32;
		} else if("F8_128_HMAC_SHA1_80".equalsIgnoreCase(sSuite)) {
			suite = Suite.F8_128_HMAC_SHA1_80;
		} else {
			suite = Suite.UNKNOWN_SUITE;
		}
		
		// key params: Multiple key parameters may be listed as a semicolon (;) separated list.
		String sKeyParams = st.nextToken();
		// Each semicolon-separated part becomes one KeyParam; a malformed part throws
		// IllegalArgumentException and aborts the whole parse.
		StringTokenizer keySt = new StringTokenizer(sKeyParams, ";");
		while(keySt.hasMoreTokens()) {
			String sKeyParam = keySt.nextToken();
			KeyParam keyParam = new KeyParam(sKeyParam);
			addKeyParam(keyParam);
		}
		
		// session params
		while(st.hasMoreTokens()) {
			String s = st.nextToken();
			// Names are matched upper-cased, but KDR, WSH and FEC_KEY values are cut from the
			// original token so key-salts keep their case; FEC_ORDER uses the upper-cased copy so
			// it matches the enum names. Unrecognised tokens are ignored.
			String us = s.toUpperCase();
			if("UNENCRYPTED_SRTP".equals(us)) {
				unencrypted_srtp = true;
			} else if("UNENCRYPTED_SRTCP".equals(us)) {
				unencrypted_srtcp = true;
			} else if("UNAUTHENTICATED_SRTP".equals(us)) {
				unauthenticated_srtp = true;
			} else if(us.startsWith("KDR=")) {
				String s1 = s.substring(4);
				int vKdr;
				try {
					vKdr = Integer.parseInt(s1);
				} catch(NumberFormatException nfe) {
					throw new IllegalArgumentException("wrong value of KDR=");
				}
				// Goes through setKdr, so values outside -1..24 are rejected; KDR=25 throws.
				setKdr(vKdr);
			} else if(us.startsWith("FEC_ORDER=")) {
				String s1 = us.substring(10);
				try {
					// valueOf throws for any name other than FEC_SRTP or SRTP_FEC, which is
					// rethrown with a clearer message.
					fecOrder = FecOrder.valueOf(s1);
				} catch(Throwable e) {
					throw new IllegalArgumentException("wrong value of FEC_ORDER");
				}
			} else if(us.startsWith("WSH=")) {
				String s1 = s.substring(4);
				int vWsh;
				try {
					vWsh = Integer.parseInt(s1);
				} catch(NumberFormatException nfe) {
					throw new IllegalArgumentException("wrong value of WSH=");
				}
				// setWsh rejects values below 64, so WSH=32 throws.
				setWsh(vWsh);
			} else if(us.startsWith("FEC_KEY=")) {
				// Cut after the 8-character "FEC_KEY=" prefix; the rest is a semicolon list like
				// the main key params.
				String sFecKeys = s.substring(8);
				StringTokenizer fkst = new StringTokenizer(sFecKeys, ";");
				while(fkst.hasMoreTokens()) {
					String sKeyParam = fkst.nextToken();
					KeyParam keyParam = new KeyParam(sKeyParam);
					addFecKeyParam(keyParam);
				}
			} else {
				// unknown token - skip
			}
		}
	}
	
	public int getTag() {
		return tag;
	}
	
	public void setTag(int tag_) {
		tag = tag_;
	}
	
	public Suite getSuite() {
		return suite;
	}
	
	public void setSuite(Suite suite_) {
		suite = suite_;
	}
	
	/**
	 * Compares tag, suite, key-param list, kdr, wsh, the three flags, FEC order and FEC key list
	 * in that order, stopping at the first difference; only tags and list sizes are logged.
	 */
	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if(other instanceof CryptoAttr) {
			// Only the tags are logged, so no key-salt reaches the log.
			Log.d(TAG, "Compare tag " + tag + " with tag " + ((CryptoAttr) other).tag);
			
			CryptoAttr o = (CryptoAttr) other;
			if(tag != o.tag) {
				Log.d(TAG, "Not equals tags");
			} else {
				Log.d(TAG, "Tags are equals");
				if(suite != o.suite) {
					Log.d(TAG, "Not equals suite");
				} else {
					Log.d(TAG, "suite are equals");
					if(!keyParams.equals(o.keyParams)) {
						Log.d(TAG, "Not equals key param array");
					} else {
						Log.d(TAG, "key params arrays are equals, size="+keyParams.size());
						if(kdr != o.kdr) {
							Log.d(TAG, "Not equals kdr");
						} else if(wsh != o.wsh) {
							Log.d(TAG, "Not equals WSH");
						} else if(unencrypted_srtp != o.unencrypted_srtp) {
							Log.d(TAG, "Not equals unecrypted_srtp");
						} else if(unencrypted_srtcp != o.unencrypted_srtcp) {
							Log.d(TAG, "Not equals unecrypted_srtcp");
						} else if(unauthenticated_srtp != o.unauthenticated_srtp) {
							Log.d(TAG, "Not equals unauthenticated srtp");
						} else if(fecOrder != o.fecOrder) {
							Log.d(TAG, "Not equals fec order");
						} else if(!fecKeyParams.equals(o.fecKeyParams)) { 
							Log.d(TAG, "Not equals fec key param array");
						} else {
							Log.d(TAG, "fec key params arrays are equals, size="+fecKeyParams.size());    					
							result = true;
						}
					}
				}
			}
		} 
		return result;
	}
	
	
	/**
	 * Uses tag, suite ordinal (0 when null) and the key-param list, all of which equals also
	 * compares; List.hashCode combines each KeyParam.hashCode in order.
	 */
	@Override
	public int hashCode() {
		return 31 * (31 * tag + (suite == null ? 0 : suite.ordinal())) + keyParams.hashCode();
	}
	
	/**
	 * Replaces the key-salt of the first key param, or creates one when the list is empty; a
	 * created one has no method, so toString throws until setMethod is called on it.
	 */
	public void updateKeyAndSalt(String keyAndSalt) {
		KeyParam kp;
		if(keyParams.isEmpty()) {
			kp = new KeyParam();
			keyParams.add(kp);
		} else {
			kp = keyParams.get(0);
		}
		kp.setKeySalt(keyAndSalt);
	}
	
	
	/**
	 * Drops every existing key param and keeps only this one.
	 */
	public void setKeyParam(KeyParam keyParam) {
		keyParams.clear();
		addKeyParam(keyParam);
	}
	
	public boolean hasKeyParam() {
		return keyParams.size() > 0;
	}
	
	public void addKeyParam(KeyParam keyParam) {
		keyParams.add(keyParam);
	}
	
	/**
	 * Returns the internal list itself, so changes made through it change this attribute.
	 */
	public List<KeyParam> getKeyParams() {
		return keyParams;
	}
	
	/**
	 * Only the first key param; throws IndexOutOfBoundsException on an empty list, so check
	 * hasKeyParam first.
	 */
	public KeyParam getKeyParam() {
		return keyParams.get(0);
	}
	
	public int getKdr() {
		return kdr;
	}
	
	/**
	 * Turns the exponent into a rate: -1 or 0 gives 1, 3 gives 1L << 3 = 8, and 24 gives 16777216.
	 */
	public long getKdrValue() {
		return (kdr == -1 || kdr == 0) ? 1 : (1L << kdr);
	}
	
	public void setKdr(int kdr_) {
		// Accepts -1 (unset) through 24.
		if(kdr_ < -1 || kdr_ > 24) {
			throw new IllegalArgumentException("wrong kdr="+kdr_);
		}
		kdr = kdr_;
	}
	
	public int getWsh() {
		return wsh;
	}
	
	public void setWsh(int wsh_) {
		// -1 clears the value; any other value must be 64 or more.
		if(wsh_ != -1 && wsh_ < 64) {
			throw new IllegalArgumentException("wsh must be >= 64");
		}
		wsh = wsh_;
	}
	
	public boolean getUnencryptedSrtp() {
		return unencrypted_srtp;
	}
	
	public void setUnencryptedSrtp(boolean set) {
		unencrypted_srtp = set;
	}
	
	public boolean getUnencryptedSrtcp() {
		return unencrypted_srtcp;
	}
	
	public void setUnencryptedSrtcp(boolean set) {
		unencrypted_srtcp = set;
	}

	public boolean getUnauthenticatedSrtp() {
		return unauthenticated_srtp;
	}
	
	public void setUnauthenticatedSrtp(boolean set) {
		unauthenticated_srtp = set;
	}
	
	public FecOrder getFecOrder() {
		return fecOrder;
	}
	
	public void setFecOrder(FecOrder set) {
		fecOrder = set;
	}

	public void addFecKeyParam(KeyParam keyParam) {
		fecKeyParams.add(keyParam);
	}
	
	/**
	 * Returns the internal list itself, as getKeyParams does.
	 */
	public List<KeyParam> getFecKeyParams() {
		return fecKeyParams;
	}
	

	/**
	 * Writes "<tag> <suite> <key-params> [session params]": tag 1, suite AES_CM_128_HMAC_SHA1_80,
	 * key param inline:K and kdr 3 give "1 AES_CM_128_HMAC_SHA1_80 inline:K KDR=3". Session params
	 * come out in this fixed order, not in the parsed order.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if(tag == -1) {
			throw new IllegalStateException("tag is not set");
		}
		sb.append(tag).append(' ');
		if(suite == null) {
			throw new IllegalStateException("suite is not set");
		}
		sb.append(suite.name()).append(' ');
		int kpSize = keyParams.size();
		if(kpSize == 0) {
			throw new IllegalStateException("key params is not set");
		}
		for(int i=0; i<kpSize; i++) {
			if(i != 0) {
				sb.append(';');
			}
			sb.append(keyParams.get(i).toString());
		}
		if(kdr != -1) {
			sb.append(" KDR=").append(kdr);
		}
		if(wsh != -1) {
			sb.append(" WSH=").append(wsh);
		}
		if(unencrypted_srtp) {
			sb.append(" UNENCRYPTED_SRTP");
		}
		if(unencrypted_srtcp) {
			sb.append(" UNENCRYPTED_SRTCP");
		}
		if(unauthenticated_srtp) {
			sb.append(" UNAUTHENTICATED_SRTP");
		}
		if(fecOrder != null) {
			sb.append(" FEC_ORDER=").append(fecOrder.name());
		}
		int fecKeyParamsSize = fecKeyParams.size();
		if(fecKeyParamsSize > 0) {
			sb.append(" FEC_KEY=");
			for(int i=0; i<fecKeyParamsSize; i++) {
				if(i != 0) {
					sb.append(';');
				}
				sb.append(fecKeyParams.get(i).toString());
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * Like toString, but labels fields and puts each key param's toDebug on its own line, which
	 * shows key-salts; FEC key params still use toString.
	 */
	public String toDebug() {
		StringBuilder sb = new StringBuilder();
		if(tag == -1) {
			throw new IllegalStateException("tag is not set");
		}
		sb.append("tag=").append(tag);
		if(suite == null) {
			throw new IllegalStateException("suite is not set");
		}
		sb.append(" suite=").append(suite.name());
		int kpSize = keyParams.size();
		if(kpSize == 0) {
			throw new IllegalStateException("key params is not set");
		}
		for(int i=0; i<kpSize; i++) {
			sb.append("\n"+keyParams.get(i).toDebug());
		}
		if(kdr != -1) {
			sb.append(" KDR=").append(kdr);
		}
		if(wsh != -1) {
			sb.append(" WSH=").append(wsh);
		}
		if(unencrypted_srtp) {
			sb.append(" UNENCRYPTED_SRTP");
		}
		if(unencrypted_srtcp) {
			sb.append(" UNENCRYPTED_SRTCP");
		}
		if(unauthenticated_srtp) {
			sb.append(" UNAUTHENTICATED_SRTP");
		}
		if(fecOrder != null) {
			sb.append(" FEC_ORDER=").append(fecOrder.name());
		}
		int fecKeyParamsSize = fecKeyParams.size();
		if(fecKeyParamsSize > 0) {
			sb.append(" FEC_KEY=");
			for(int i=0; i<fecKeyParamsSize; i++) {
				if(i != 0) {
					sb.append(';');
				}
				sb.append(fecKeyParams.get(i).toString());
			}
		}
		return sb.toString();
	}
	
	/**
	 * Two nulls are equal and a null first argument against a non-null one is not; otherwise
	 * equalsIgnoreCase decides, which also returns false when only the second argument is null.
	 */
	private static boolean strEquals(String s1, String s2) {
		return (s1 == null && s2 == null) ? true : (s1 == null) ? false : s1.equalsIgnoreCase(s2);
	}
	
	
	// for debugging
	public static void main(String args[]) throws Exception {
		// Parses two attribute values that differ only inside the key-salt and prints whether
		// equals treats them as the same.
		String s1 = "2 F8_128_HMAC_SHA1_80 inline:WVNfX19zZW1jdGwgKCkgewkyajA7fQp9CnVubGVz";
		String s2 = "2 F8_128_HMAC_SHA1_80 inline:WVNfX19zZW1jdGwgKCkgewkyMjA7fQp9CnVubGVz";
		
		CryptoAttr c1 = new CryptoAttr(s1);
		CryptoAttr c2 = new CryptoAttr(s2);
		
		boolean eq =  c1.equals(c2);
		System.out.println(eq ? "equals" : "not equals");
	}
	
}
