/*
 * Negotiates SDP offer/answer for audio, DTMF and video streams on top of the SDP object model.
 * buildOfferSdp turns lists of SupportedCodec into an offer. buildAnswerSdp matches a received
 * offer against those lists and yields both an answer SDP and UsingCodec lists, and useAnswerSdp
 * matches a received answer back against the sent offer to fill the same kind of UsingCodec lists.
 * Codec matching reduces rtpmap values or static payload-type defaults to a normalized name, clock
 * rate and channel count, with fmtp equality as tie-breaker, and handles each m line per
 * transport: RTP/AVP, RTP/SAVP with crypto lines, TCP with setup and connection lines. Two static
 * hold flags and a static payload table are shared by all calls and change every SDP built after
 * they are set.
 */
package com.oblezo.sdp.util;

import com.oblezo.mvutil.Log;
import com.oblezo.sdp.Attribute;
import com.oblezo.sdp.ConnectionInfo;
import com.oblezo.sdp.MediaAnnouncement;
import com.oblezo.sdp.MediaDescription;
import com.oblezo.sdp.Origin;
import com.oblezo.sdp.SDP;
import com.oblezo.sdp.SDPException;
import com.oblezo.sdp.TimeDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OfferAnswerUtil {
	/**
	 * Log tag for every debug and warning line written here; the debug dumps are only assembled
	 * when Log.isLoggable allows DEBUG for this tag.
	 */
	private static final String TAG = "OfferAnswerUtil";
	/*
	 * Extra pt to mime mappings, consulted when a pt has no static default
	 * mime name.
	 */
	private static final Map<Integer, String> dynamicPayloadOverloadTable = new HashMap<Integer, String>();
	/**
	 * Substituted for a null video codec list by both SDP builders so their size checks and loops
	 * need no null test; being unmodifiable, it cannot collect entries.
	 */
	private static final List emptyList = Collections.unmodifiableList(new ArrayList());

	/**
	 * Registers the mime used when a payload type has no rtpmap line and no static default; after
	 * registering 101 with "telephone-event/8000", an offered format 101 without rtpmap resolves
	 * to that mime. The range assert runs only when assertions are enabled, and a later call for
	 * the same payload replaces the earlier entry in the shared map.
	 */
	public static void addDynamicPayloadOverload(int payload, String fullMimeName) {
		assert (payload > 95 && payload < 128) : "Illegal dynamic payload value. Out of range.";
		dynamicPayloadOverloadTable.put(new Integer(payload), fullMimeName);
	}

	/**
	 * Only static members are used, so the private constructor keeps the class from being
	 * instantiated.
	 */
	private OfferAnswerUtil() {
	}

	/* ========================================================== */
	/*
	 * Hold handling: when set, an inactive stream gets port 0 and/or the
	 * connection address is set to the zero address.
	 */
	static boolean useZeroPortHold;
	/**
	 * Both flags are read while each offer and answer is built, so setting them changes every SDP
	 * built afterwards by any caller of this class.
	 */
	static boolean useZeroHostHold;

	/* ========================================================== */

	public static boolean getZeroPortHold() {
		return useZeroPortHold;
	}

	/**
	 * Takes effect from the next buildOfferSdp or buildAnswerSdp call: streams whose mode ends up
	 * "inactive" then get port 0 on their m line and in their UsingCodec entries.
	 */
	public static void setZeroPortHold(boolean set) {
		useZeroPortHold = set;
	}

	public static boolean getZeroHostHold() {
		return useZeroHostHold;
	}

	/**
	 * When set, an offer whose audio and video modes are both "inactive" uses the zero address in
	 * o= and c=, and an answer left with no active audio or video codec gets the zero address in
	 * its session c= line.
	 */
	public static void setZeroHostHold(boolean set) {
		useZeroHostHold = set;
	}

	/**
	 * Search the sdp "attrName" "pt" attribute.
	 * <p>
	 * 
	 * 1, Firstly search attribute with "attrName" in MediaDescription 2,
	 * Secondly search attribute with "attrName" in Session Description (that is
	 * non-MediaDescription, that is the sdp)
	 * <p>
	 * If found attribute then return the value, otherwise return null.
	 * 
	 * @param md
	 *            the MediaDescription to search
	 * @param sdp
	 *            optional sdp for search
	 * @param attrName
	 *            attribute name rtpmap/fmtp
	 * @param format
	 *            the pt, null for ignore
	 * @return as above
	 */
	public static String searchAttr(MediaDescription md, SDP sdp,
			String attrName, String format) {
		// Values are matched against the payload type plus one space, so format "0" matches "0
		// PCMU/8000" and returns "PCMU/8000" but never matches "10 ..."; when format is null this
		// string is unused and the whole value is returned.
		String formatAndSpace = format + " ";
		int n = md.getAttributesNumber();
		for (int i = 0; i < n; i++) {
			Attribute attr = md.getAttribute(i);
			// Names compare case-insensitively and the first media-level match wins, so
			// session-level lines are consulted only when the media description has no match at
			// all.
			if (attrName.equalsIgnoreCase(attr.getName())) {
				String value = attr.getValue();
				if (format == null) {
					return value;
				} else {
					if (value.startsWith(formatAndSpace)) {
						return value.substring(formatAndSpace.length());
					}
				}
			}
		}
		// A null sdp keeps the search inside the media description; getPTime and the TCP answer
		// builders rely on this to look at one m line only.
		if (sdp == null) {
			return null;
		}
		n = sdp.getAttributesNumber();
		for (int i = 0; i < n; i++) {
			Attribute attr = sdp.getAttribute(i);
			if (attrName.equalsIgnoreCase(attr.getName())) {
				String value = attr.getValue();
				if (format == null) {
					return value;
				} else {
					if (value.startsWith(formatAndSpace)) {
						return value.substring(formatAndSpace.length());
					}
				}
			}
		}

		// not found
		return null;
	}

	/**
	 * @return null if not found
	 */
	static String searchSendRecvAttr(MediaDescription md, SDP sdp) {
		// Search the media description for sendrecv/sendonly/recvonly/inactive
		// value
		int n = md.getAttributesNumber();
		// The attribute name itself is returned, since direction attributes carry no value; the m
		// line is searched first so its own direction overrides a session-level one.
		for (int i = 0; i < n; i++) {
			Attribute attr = md.getAttribute(i);
			if (isSendRecvValue(attr.getName())) {
				return attr.getName();
			}
		}

		// Search the sdp for sendrecv/sendonly/recvonly/inactive value
		n = sdp.getAttributesNumber();
		// Unlike searchAttr, sdp is dereferenced without a null test, so callers must always pass
		// the full SDP.
		for (int i = 0; i < n; i++) {
			Attribute attr = sdp.getAttribute(i);
			if (isSendRecvValue(attr.getName())) {
				return attr.getName();
			}
		}

		// null means neither level carries a direction attribute, which canSend and canReceive
		// treat as sendrecv.
		return null;
	}

	/**
	 * Extracts a plain codec name (mime name) from an a=rtpmap value or from a
	 * default pt mime. A trailing clockrate or channels part and an "fmtp"
	 * part are removed, known names are normalized, unknown names are upper
	 * cased.
	 * 
	 * @param mimeFullName
	 * @return the codec name (mime name)
	 */
	public static String getStandardMimeName(String mimeFullName) {
		int slash;
		String mime;

		// The name ends at the first '/', or at the first ';' when there is no '/';
		// "ILBC/8000/1;15" gives "ILBC" and "G.729a/8000" gives "G.729a".
		slash = mimeFullName.indexOf('/');
		if (slash == -1) {
			slash = mimeFullName.indexOf(';');
		}
		if (slash != -1) {
			mime = mimeFullName.substring(0, slash);
		} else {
			mime = mimeFullName;
		}

		// Known names map to one spelling, all G.729 variants collapse to "G729",
		// "TELEPHONE-EVENT" in any case becomes lower-case "telephone-event", and any other name
		// is upper-cased, so "amr" becomes "AMR" and a non-null input never yields null. Callers
		// compare these results case-insensitively.
		return "OPUS".equalsIgnoreCase(mime) ? "OPUS" :  "PCMU".equalsIgnoreCase(mime) ? "PCMU" : "PCMA"
				.equalsIgnoreCase(mime) ? "PCMA" : "GSM".equalsIgnoreCase(mime) ? "GSM"
				: "G729".equalsIgnoreCase(mime)
						|| "G.729".equalsIgnoreCase(mime)
						|| "G729a".equalsIgnoreCase(mime)
						|| "G.729a".equalsIgnoreCase(mime)
						|| "G729b".equalsIgnoreCase(mime)
						|| "G.729b".equalsIgnoreCase(mime)
						|| "G729ab".equalsIgnoreCase(mime)
						|| "G.729ab".equalsIgnoreCase(mime) ? "G729"
						: "G726-16".equalsIgnoreCase(mime) ? "G726-16"
								: "G726-24".equalsIgnoreCase(mime) ? "G726-24"
										: "G726-32".equalsIgnoreCase(mime) ? "G726-32"
												: "G726-40"
														.equalsIgnoreCase(mime) ? "G726-40"
														: "G723"
																.equalsIgnoreCase(mime) ? "G723"
																: "G722"
																		.equalsIgnoreCase(mime) ? "G722"
																		: "SPEEX"
																				.equalsIgnoreCase(mime) ? "SPEEX"
																				: "ILBC"
																						.equalsIgnoreCase(mime) ? "ILBC"
																						: "LPC"
																								.equalsIgnoreCase(mime) ? "LPC"
																								: "L16"
																										.equalsIgnoreCase(mime) ? "L16"
																										: "H261"
																												.equalsIgnoreCase(mime) ? "H261"
																												: "H263"
																														.equalsIgnoreCase(mime) ? "H263"
																														: "H263-1998"
																																.equalsIgnoreCase(mime) ? "H263-1998"
																																: "H263-2000"
																																		.equalsIgnoreCase(mime) ? "H263-2000"
																																		: "TELEPHONE-EVENT"
																																				.equalsIgnoreCase(mime) ? "telephone-event"
																																				: "FRF-DIALED-DIGIT"
																																						.equalsIgnoreCase(mime) ? "FRF-DIALED-DIGIT"
																																						: "ISAC"
																																								.equalsIgnoreCase(mime) ? "ISAC"
																																								: "IPCMWB"
																																										.equalsIgnoreCase(mime) ? "IPCMWB"
																																										: "VP8"
																																												.equalsIgnoreCase(mime) ? "VP8"
																																												: "H264"
																																														.equalsIgnoreCase(mime) ? "H264"
																																														: "SILK_NB"
																																																.equalsIgnoreCase(mime) ? "SILK_NB"
																																																: "SILK_WB"
																																																		.equalsIgnoreCase(mime) ? "SILK_WB"
																																																		: mime
																																																				.toUpperCase();
	}

	/**
	 * Extracts the clockrate in the mime name (if available).
	 * 
	 * @param fullMimeName
	 * @return if not found return zero
	 */
	public static int getClockRate(String fullMimeName) {
		int clockRate = 0;

		// The rate is the text between the first '/' and a second '/', else a ';' after the first
		// '/', else the string end: "ILBC/8000/1;15" and "opus/48000;x" give 8000 and 48000.
		int ixSlash = fullMimeName.indexOf('/');
		if (ixSlash != -1) {
			/* Look for second slash */
			int ixSlash2 = fullMimeName.indexOf('/', ixSlash + 1);
			if (ixSlash2 == -1) {
				ixSlash2 = fullMimeName.indexOf(';', ixSlash + 1);
			}
			if (ixSlash2 == -1) {
				ixSlash2 = fullMimeName.length();
			}
			int rateStart = ixSlash + 1;
			try {
				// A non-numeric or empty rate, as in "PCMU/" or "PCMU/x", leaves the result at
				// zero instead of throwing; callers then compare that zero like any other rate.
				clockRate = Integer.parseInt(fullMimeName
						.substring(rateStart, ixSlash2));
			} catch (NumberFormatException exc) {
				/* No numeric rate in given mime, keep zero */
			}
		}
		return clockRate;
	}

	/**
	 * Extracts the channels in the mime name (if available).
	 * 
	 * @param fullMimeName
	 * @return defaults to 1
	 */
	public static int getChannels(String fullMimeName) {
		// One is the default because rtpmap omits the channel count for mono codecs.
		int channels = 1;

		int ixSlash = fullMimeName.indexOf('/');
		if (ixSlash != -1) {
			/* Look for second slash */
			int ixSlash2 = fullMimeName.indexOf('/', ixSlash + 1);
			// Everything after the second '/' must parse as a whole number: "opus/48000/2" gives
			// 2, while "PCMU/8000" has no second slash and "ILBC/8000/1;15" cannot parse "1;15",
			// both giving 1.
			if (ixSlash2 != -1) {
				int channelsStart = ixSlash2 + 1;
				try {
					channels = Integer.parseInt(fullMimeName
							.substring(channelsStart));
				} catch (NumberFormatException exc) {
					/* Assume no channels in given mime. */
				}
			}
		}
		return channels;
	}

	/**
	 * Get the parameter part in the mime. For example for mime ILBC/8000/1;15
	 * return "15"
	 * 
	 * @param fullMimeName
	 * @return null if no parameter exists
	 */
	public static String getParam(String fullMimeName) {
		// Only the first ';' counts, and a trailing ';' yields an empty string, not null.
		int ix = fullMimeName.indexOf(';');
		return ix == -1 ? null : fullMimeName.substring(ix + 1);
	}

	/**
	 * A media-level c= line overrides the session one; null comes back only when neither exists,
	 * and sdp itself must be non-null.
	 */
	static ConnectionInfo getConnectionInfo(MediaDescription md, SDP sdp) {
		ConnectionInfo con = md.getConnectionInfo();
		if (con == null) {
			con = sdp.getConnectionInfo();
		}
		return con;
	}

	/**
	 * Find the SupportedCodec from supportedCodecs List.
	 * <p>
	 * A codec whose fmtp matches optionalFmtp is preferred (the last such one
	 * wins); if none matches then the first mime match that has an optional
	 * fmtp is returned.
	 * 
	 * @param supportedCodecs
	 *            list of SupportedCodec
	 * @param fullMime
	 * @param codecType
	 *            CodecType.standard, CodecType.crypto or CodecType.tcp
	 * @return the SupportedCodec if found. null if match SupportedCodec not
	 *         found.
	 */
	public static SupportedCodec searchSupportedCodec(List supportedCodecs,
			String fullMime, String optionalFmtp, CodecType codecType) {
		// The offered mime is split once into name, rate and channels so each candidate is
		// compared on all three plus codec type; "G.729a/8000" searches for G729, 8000, 1.
		String mime = getStandardMimeName(fullMime);
		int clockRate = getClockRate(fullMime);
		int channels = getChannels(fullMime);
		Iterator i = supportedCodecs.iterator();
		SupportedCodec foundCodec = null;

		while (i.hasNext()) {
			SupportedCodec codec = (SupportedCodec) i.next();
			// mime is compared by its standard name, for example "G729" also
			// matches "G.729", "G729a", "G729b" and "G729ab"
			if (codec.getMime().equalsIgnoreCase(mime)
					&& codec.getClockRate() == clockRate
					&& codec.getChannels() == channels
					&& codec.getType() == codecType) {
				// An fmtp match overwrites any earlier pick and the loop goes on, so among several
				// fmtp matches the last is returned and an fmtp match beats an earlier
				// optional-fmtp fallback.
				if (strEquals(codec.getFmtp(), optionalFmtp)) {
					foundCodec = codec;
					continue;
				}
				// when not match the fmtp remember the first found mime
				// match SupportedCodec
				if (foundCodec == null && codec.isOptionalFmtp()) {
					foundCodec = codec;
				}
			}
		}
		return foundCodec;
	}

	/**
	 * strPt is the number in string format
	 * 
	 * @param strPt
	 * @return null if such strPt default MimeName not exist
	 */
	public static String getDefaultFullMimeNameByStrPt(String strPt) {
		String result = null;
		int pt = -1;
		try {
			// A non-numeric format yields null instead of an exception, and callers treat null as
			// an unknown format and skip it.
			pt = Integer.parseInt(strPt);
		} catch (NumberFormatException shouldNotHappen) {
			return result;
		}
		result = getDefaultFullMimeNameByPt(pt);
		return result;
	}

	/**
	 * Provide the static payload types, falling back to the overload payload
	 * type table.
	 * 
	 * @param pt
	 * @return null if such pt default MimeName not exist
	 */
	public static String getDefaultFullMimeNameByPt(int pt) {
		String retVal;
		// Static RTP payload assignments; each entry includes its clock rate so getClockRate can
		// read it, and channels default to one.
		switch (pt) {
		case 0:
			retVal = "PCMU/8000";
			break;
		case 8:
			retVal = "PCMA/8000";
			break;
		case 2:
			retVal = "G726-32/8000";
			break;
		case 3:
			retVal = "GSM/8000";
			break;
		case 4:
			retVal = "G723/8000";
			break;
		case 7:
			retVal = "LPC/8000";
			break;
		case 9:
			retVal = "G722/8000";
			break;
		case 11:
			retVal = "L16/44100";
			break;
		case 18:
			retVal = "G729/8000";
			break;
		case 31:
			retVal = "H261/90000";
			break;
		case 34:
			retVal = "H263/90000";
			break;
		case 5:
			retVal = "DVI4/8000";
			break;
		default:
			retVal = null;
			break;
		}

		// check payload overload table
		if (retVal == null) {
			retVal = dynamicPayloadOverloadTable.get(new Integer(pt));
		}

		return retVal;
	}

	/**
	 * Reverse of the static table plus "TELEPHONE-EVENT/8000" to 101; keys are upper-case full
	 * names including the clock rate.
	 */
	private static final Map<String, Integer> mimeToPt;
	static {
		mimeToPt = new HashMap<String, Integer>();
		mimeToPt.put("PCMU/8000", new Integer(0));
		mimeToPt.put("PCMA/8000", new Integer(8));
		mimeToPt.put("GSM/8000", new Integer(3));
		mimeToPt.put("G723/8000", new Integer(4));
		mimeToPt.put("G726-32/8000", new Integer(2));
		mimeToPt.put("DVI4/8000", new Integer(5));
		mimeToPt.put("LPC/8000", new Integer(7));
		mimeToPt.put("G722/8000", new Integer(9));
		mimeToPt.put("L16/44100", new Integer(11));
		mimeToPt.put("G729/8000", new Integer(18));
		mimeToPt.put("H261/90000", new Integer(31));
		mimeToPt.put("H263/90000", new Integer(34));
		// 101 has no entry in getDefaultFullMimeNameByPt, so this mapping works in one direction
		// unless the overload table registers 101.
		mimeToPt.put("TELEPHONE-EVENT/8000", new Integer(101));
	}

	public static int getPtByMimeName(String mimeName) {
		int pt = -1;
		if (mimeName != null) {
			// The key is upper-cased and cut at the first ';', so "pcmu/8000;x" finds 0, while
			// "PCMU" without its rate or "PCMU/8000/1" with a channel part is not a key and -1 is
			// returned.
			String key = mimeName.toUpperCase();
			if (key.contains(";")) {
				key = key.substring(0, key.indexOf(';'));
			}
			if (mimeToPt.containsKey(key)) {
				pt = mimeToPt.get(key).intValue();
			}
		}
		return pt;
	}

	public static boolean canSend(String mode) {
		// null counts as sendrecv, matching getSendRecvMode's use of null; comparisons are
		// case-sensitive and any other string, not only "inactive", gives false.
		if (mode == null || "sendrecv".equals(mode) || "sendonly".equals(mode)) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean canReceive(String mode) {
		// Mirror of canSend: null, "sendrecv" or "recvonly" allow receiving, with the same
		// case-sensitive comparison.
		if (mode == null || "sendrecv".equals(mode) || "recvonly".equals(mode)) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isSendRecvValue(String mode) {
		// Exact, case-sensitive match on the four direction names; it also decides which
		// attributes searchSendRecvAttr takes as direction lines.
		return "sendrecv".equals(mode) || "sendonly".equals(mode)
				|| "recvonly".equals(mode) || "inactive".equals(mode);
	}

	public static void checkSendRecvMode(String mode) throws SDPException {
		// Caller-supplied modes are checked before they are written as attributes; null passes
		// because it stands for sendrecv and produces no attribute.
		if (mode == null)
			return;
		if (!isSendRecvValue(mode))
			throw new SDPException(
					"Illegal mode:"
							+ mode
							+ " (Enable only: null,sendrecv,sendonly,recvonly,inactive)");
	}

	public static String getSendRecvMode(boolean receive, boolean send) {
		// Inverse of canSend and canReceive: both true gives null (sendrecv, written as no
		// attribute), receive only gives "recvonly", send only "sendonly", neither "inactive".
		return receive ? (send ? null : "recvonly") : (send ? "sendonly"
				: "inactive");
	}

	/**
	 * Parse the offerSendRecvMode and answerSendRecvMode from offer-answer,
	 * return the SendRecvMode which should be used by the answer direction
	 * stream (AnswerSide send/receive stream)
	 * 
	 * @param offerSendRecvMode
	 *            the offer SendRecvMode, null for sendrecv
	 * @param answerSendRecvMode
	 *            the answer SendRecvMode, null for sendrecv
	 * @return the SendRecvMode null (sendrecv), "sendonly", "recvonly" or
	 *         "inactive"
	 */
	static String getAnswerSideSendRecvMode(String offerSendRecvMode,
			String answerSendRecvMode) {
		// The answerer receives only what the offerer will send and sends only what the offerer
		// will receive. Offer "sendonly" with local null: a_send true, a_recv false, b_send and
		// b_recv true, so receive true, send false, result "recvonly".
		boolean a_send = canSend(offerSendRecvMode);
		boolean a_recv = canReceive(offerSendRecvMode);
		boolean b_send = canSend(answerSendRecvMode);
		boolean b_recv = canReceive(answerSendRecvMode);
		// get answer mode from the answer direction side
		return getSendRecvMode(b_recv && a_send, b_send && a_recv);
	}

	/**
	 * Parse the offerSendRecvMode and answerSendRecvMode from offer-answer,
	 * return the SendRecvMode which should be used by the offer direction
	 * stream (OfferSide send/receive stream)
	 * 
	 * @param offerSendRecvMode
	 *            the offer SendRecvMode, null for sendrecv
	 * @param answerSendRecvMode
	 *            the answer SendRecvMode, null for sendrecv
	 * @return the SendRecvMode null (sendrecv), "sendonly", "recvonly" or
	 *         "inactive"
	 */
	static String getOfferSideSendRecvMode(String offerSendRecvMode,
			String answerSendRecvMode) {
		// Same combination seen from the offerer: offer "sendonly" with answer "recvonly" gives
		// receive = a_recv && b_send = false and send = a_send && b_recv = true, so "sendonly".
		boolean a_send = canSend(offerSendRecvMode);
		boolean a_recv = canReceive(offerSendRecvMode);
		boolean b_send = canSend(answerSendRecvMode);
		boolean b_recv = canReceive(answerSendRecvMode);
		// get offer mode from the offer direction side
		return getSendRecvMode(a_recv && b_send, a_send && b_recv);
	}

	/**
	 * Create Offer SDP to be sent to remote user, with session id 12345,
	 * session version 54321 and IPv4 addresses.
	 * 
	 * @param localHost
	 *            "o=" line address, "c=" line address and media address for
	 *            sdp.
	 * @param supportedAudioCodecs
	 *            List of SupportedCodec audio codecs supported.
	 * @param supportedDtmfCodecs
	 *            List of SupportedCodec Dtmf codecs supported.
	 * @param localAudioPort
	 *            audio media port
	 * @param audioSendRecvMode
	 *            "sendonly", "sendrecv", "inactive", "recvonly" or null
	 * @param supportedVideoCodecs
	 *            List of SupportedCodec video codecs. null for not support
	 *            video
	 * @param localVideoPort
	 *            video media port
	 * @param videoSendRecvMode
	 *            "sendonly", "sendrecv", "inactive", "recvonly" or null
	 * @throws SDPException
	 * @return SDP
	 */
	public static SDP buildOfferSdp(String localHost,
			List supportedAudioCodecs, List supportedDtmfCodecs,
			int localAudioPort, String audioSendRecvMode,
			List supportedVideoCodecs, int localVideoPort,
			String videoSendRecvMode) throws SDPException {
		// Every offer built through this overload carries the same o= id and version and IPv4
		// addresses.
		return buildOfferSdp(localHost, supportedAudioCodecs,
				supportedDtmfCodecs, localAudioPort, audioSendRecvMode,
				supportedVideoCodecs, localVideoPort, videoSendRecvMode, 12345L,
				54321L, false);
	}

	/**
	 * Create Offer SDP to be sent to remote user. Each of standard, crypto
	 * (RTP/SAVP) and TCP codecs gets its own "m=" line.
	 * 
	 * @param supportedAudioCodecs
	 *            must not be null
	 * @param supportedDtmfCodecs
	 *            must not be null
	 * @param localSessionId
	 *            the "o=" line session_id value
	 * @param localSessionVersion
	 *            the "o=" line session_version value
	 */
	public static SDP buildOfferSdp(String localHost,
			List supportedAudioCodecs, List supportedDtmfCodecs,
			int localAudioPort, String audioSendRecvMode,
			List supportedVideoCodecs, int localVideoPort,
			String videoSendRecvMode, long localSessionId,
			long localSessionVersion, boolean isIP6) throws SDPException {
		// A null video list becomes the shared empty list so the checks below treat it as no
		// video; the audio and DTMF lists are dereferenced directly and must not be null.
		if (supportedVideoCodecs == null) {
			supportedVideoCodecs = emptyList;
		}

		// Both modes are validated before any SDP object is created, so an illegal mode throws
		// with nothing built.
		checkSendRecvMode(audioSendRecvMode);
		checkSendRecvMode(videoSendRecvMode);

		if (Log.isLoggable(TAG, Log.DEBUG)) {
			StringBuffer sb = new StringBuffer();
			sb.append("\n-------------------- buildOfferSdp --------------------");
			sb.append("\nLocalHost=").append(localHost);
			sb.append("\nSupportedAudioCodecs:").append(supportedAudioCodecs);
			sb.append("\nSupportedDtmfCodecs:").append(supportedDtmfCodecs);
			sb.append("\nlocalAudioPort=").append(localAudioPort)
					.append(" audioSendRecvMode=").append(audioSendRecvMode);
			sb.append("\nSupportedVideoCodecs:").append(supportedVideoCodecs);
			sb.append("\nlocalVideoPort=").append(localVideoPort)
					.append(" videoSendRecvMode=").append(videoSendRecvMode);
			sb.append("\nsessionId=").append(localSessionId)
					.append(" sessionVersion=").append(localSessionVersion);
			sb.append("\nIP6=").append(isIP6);
			sb.append("\n");
			Log.d(TAG, sb.toString());
		}

		// create a sdp{
		// v=0
		// o=mv Id Version IN IP4 host Or o=mv Id Version IN IP6 host
		// s=-
		// c=IN IP4 host Or c=IN IP6 host
		// t=0 0
		// }
		SDP sdp = new SDP();
		sdp.setProtocolVersion(0);
		// The zero address replaces localHost only when both modes are explicitly "inactive"; a
		// null mode means sendrecv and keeps the real host. The replaced value feeds both the o=
		// and the c= line.
		if (useZeroHostHold && "inactive".equals(audioSendRecvMode)
				&& "inactive".equals(videoSendRecvMode)) {
			if (isIP6) {
				localHost = "::";
			} else {
				localHost = "0.0.0.0";
			}
		}
		sdp.setOrigin(new Origin("mv", localSessionId, localSessionVersion,
				isIP6 ? "IP6" : "IP4", localHost));
		sdp.setSessionName("-");
		sdp.setConnectionInfo(new ConnectionInfo(localHost, isIP6 ? "IP6"
				: "IP4"));
		// t=0 0 gives the session no start or stop time.
		sdp.addTimeDescription(new TimeDescription(0L, 0L));

		// Adding media descriptions{
		// m={media} {port} {transport} {fmt list}
		// a={attribute}
		// a={attribute}:{value}
		// }
		if (supportedAudioCodecs.size() == 0 && supportedDtmfCodecs.size() == 0
				&& supportedVideoCodecs.size() == 0) {
			// Thrown once the session header objects exist but before any m line, since an offer
			// with no codec of any kind has nothing to negotiate.
			throw new SDPException("Supported codecs don't set");
		}

		/* ------------ media audio ------------ */
		if (supportedAudioCodecs.size() != 0 || supportedDtmfCodecs.size() != 0) {
			// All three audio m lines share localAudioPort, so port 0 applies to each of them.
			if (useZeroPortHold && "inactive".equals(audioSendRecvMode)) {
				localAudioPort = 0;
			}

			// Search supportedCodecs to calculate which media will we need
			SupportedCodec.Crypto audioSupCrypto = null;
			int nAudioStd = 0;
			int nAudioTcp = 0;
			int nAudioCrypto = 0;
			// This pass only counts codecs per transport to decide which of the three audio m
			// lines to emit; isTCP is tested before isCrypto, and each emitting loop below filters
			// again with its own predicate. The first crypto codec's extension supplies the suite
			// for the SAVP line.
			for (int i = 0, size = supportedAudioCodecs.size(); i < size; i++) {
				SupportedCodec sc = (SupportedCodec) supportedAudioCodecs
						.get(i);
				if (sc.isTCP()) {
					nAudioTcp++;
				} else if (sc.isCrypto()) {
					nAudioCrypto++;
					if (audioSupCrypto == null) {
						audioSupCrypto = (SupportedCodec.Crypto) sc.extension;
					}
				} else {
					nAudioStd++;
				}
			}
			int nDtmfStd = 0;
			int nDtmfTcp = 0;
			int nDtmfCrypto = 0;
			// DTMF codecs share the audio m lines, so they count into the same decisions, and a
			// crypto DTMF codec supplies the suite when no audio codec is crypto.
			for (int i = 0, size = supportedDtmfCodecs.size(); i < size; i++) {
				SupportedCodec sc = (SupportedCodec) supportedDtmfCodecs.get(i);
				if (sc.isTCP()) {
					nDtmfTcp++;
				} else if (sc.isCrypto()) {
					nDtmfCrypto++;
					if (audioSupCrypto == null) {
						audioSupCrypto = (SupportedCodec.Crypto) sc.extension;
					}
				} else {
					nDtmfStd++;
				}
			}

			// Payload types appear in list order, audio before DTMF, which is the preference order
			// the peer sees on this RTP/AVP line.
			if (nAudioStd > 0 || nDtmfStd > 0) {
				// a={MediaAnnouncement}
				MediaAnnouncement mAudio = new MediaAnnouncement("audio",
						localAudioPort, "RTP/AVP");
				// MediaDescription={a=sendonly+a=MediaAnnouncement}
				MediaDescription mdAudio = new MediaDescription(mAudio);
				// A null mode (sendrecv) adds no direction attribute.
				if (audioSendRecvMode != null) {
					mdAudio.addAttribute(new Attribute(audioSendRecvMode));
				}

				for (int i = 0, size = supportedAudioCodecs.size(); i < size; i++) {
					SupportedCodec sc = (SupportedCodec) supportedAudioCodecs
							.get(i);
					if (!sc.isStandard()) {
						continue;
					}
					// The m line's format list and the rtpmap line both use getPreferredPt, which
					// orderSupportedCodec may have set to the peer's payload type.
					mAudio.addFormat(Integer.toString(sc.getPreferredPt()));
					// Payload 0, PCMU, 8000 Hz, one channel gives "0 PCMU/8000"; a two-channel
					// codec at 48000 with payload 111 gives "111 <mime>/48000/2", the channel part
					// being left out for mono.
					String data = sc.getPreferredPt()
							+ " "
							+ sc.getMime()
							+ "/"
							+ sc.getClockRate()
							+ (sc.getChannels() == 1 ? ""
									: ("/" + sc.getChannels()));
					mdAudio.addAttribute(new Attribute("rtpmap", data));
					if (sc.getFmtp() != null) {
						data = sc.getPreferredPt() + " " + sc.getFmtp();
						mdAudio.addAttribute(new Attribute("fmtp", data));
					}
					// An extra per-codec attribute is written with the payload type prefix, like
					// rtpmap and fmtp.
					if (sc.hasAttribute()) {
						data = sc.getPreferredPt() + " "
								+ sc.getAttributeValue();
						mdAudio.addAttribute(new Attribute(sc
								.getAttributeName(), data));
					}
				}

				for (int i = 0, size = supportedDtmfCodecs.size(); i < size; i++) {
					SupportedCodec sc = (SupportedCodec) supportedDtmfCodecs
							.get(i);
					if (!sc.isStandard()) {
						continue;
					}
					mAudio.addFormat(Integer.toString(sc.getPreferredPt()));
					String data = sc.getPreferredPt()
							+ " "
							+ sc.getMime()
							+ "/"
							+ sc.getClockRate()
							+ (sc.getChannels() == 1 ? ""
									: ("/" + sc.getChannels()));
					mdAudio.addAttribute(new Attribute("rtpmap", data));
					if (sc.getFmtp() != null) {
						data = sc.getPreferredPt() + " " + sc.getFmtp();
						mdAudio.addAttribute(new Attribute("fmtp", data));
					}
					if (sc.hasAttribute()) {
						data = sc.getPreferredPt() + " "
								+ sc.getAttributeValue();
						mdAudio.addAttribute(new Attribute(sc
								.getAttributeName(), data));
					}
				}

				sdp.addMediaDescription(mdAudio);
			}

			// RTP/SAVP line: the same per-codec lines as above filtered with isCrypto, followed by
			// one crypto attribute for the whole m line.
			if (nAudioCrypto > 0 || nDtmfCrypto > 0) {
				MediaAnnouncement mAudio = new MediaAnnouncement("audio",
						localAudioPort, "RTP/SAVP");
				MediaDescription mdAudio = new MediaDescription(mAudio);
				if (audioSendRecvMode != null) {
					mdAudio.addAttribute(new Attribute(audioSendRecvMode));
				}

				String key = null;
				String data;
				for (int i = 0, size = supportedAudioCodecs.size(); i < size; i++) {
					SupportedCodec sc = (SupportedCodec) supportedAudioCodecs
							.get(i);
					if (!sc.isCrypto()) {
						continue;
					}
					// Only the first crypto codec's key is kept; keys of later crypto codecs are
					// not written.
					if (key == null) {
						key = sc.getCryptoKey();
					}
					mAudio.addFormat(Integer.toString(sc.getPreferredPt()));
					data = sc.getPreferredPt()
							+ " "
							+ sc.getMime()
							+ "/"
							+ sc.getClockRate()
							+ (sc.getChannels() == 1 ? ""
									: ("/" + sc.getChannels()));
					mdAudio.addAttribute(new Attribute("rtpmap", data));
					if (sc.getFmtp() != null) {
						data = sc.getPreferredPt() + " " + sc.getFmtp();
						mdAudio.addAttribute(new Attribute("fmtp", data));
					}
					if (sc.hasAttribute()) {
						data = sc.getPreferredPt() + " "
								+ sc.getAttributeValue();
						mdAudio.addAttribute(new Attribute(sc
								.getAttributeName(), data));
					}
				}
				for (int i = 0, size = supportedDtmfCodecs.size(); i < size; i++) {
					SupportedCodec sc = (SupportedCodec) supportedDtmfCodecs
							.get(i);
					if (!sc.isCrypto()) {
						continue;
					}
					if (key == null) {
						key = sc.getCryptoKey();
					}
					mAudio.addFormat(Integer.toString(sc.getPreferredPt()));
					data = sc.getPreferredPt()
							+ " "
							+ sc.getMime()
							+ "/"
							+ sc.getClockRate()
							+ (sc.getChannels() == 1 ? ""
									: ("/" + sc.getChannels()));
					mdAudio.addAttribute(new Attribute("rtpmap", data));
					if (sc.getFmtp() != null) {
						data = sc.getPreferredPt() + " " + sc.getFmtp();
						mdAudio.addAttribute(new Attribute("fmtp", data));
					}
					if (sc.hasAttribute()) {
						data = sc.getPreferredPt() + " "
								+ sc.getAttributeValue();
						mdAudio.addAttribute(new Attribute(sc
								.getAttributeName(), data));
					}
				}

				// The crypto line below is built with tag 1, the first entry of this extension's
				// suites and the first crypto codec's key as an inline key; a positive
				// nAudioCrypto or nDtmfCrypto means the counting pass stored an extension here.
				if (audioSupCrypto == null) {
					throw new SDPException(
							"developing error, here audioSupCrypto must be set");
				}
				// RFC 4568 6.1 Attribute Syntax
				// "crypto:" tag 1*WSP crypto-suite 1*WSP key-params
				// *(1*WSP session-param)
				mdAudio.addAttribute("crypto", new CryptoAttr(1,
						audioSupCrypto.suites[0], new CryptoAttr.KeyParam(
								"inline", key)).toString());
				sdp.addMediaDescription(mdAudio);
			}

			// TCP line: setup and connection are written once, from the first TCP codec met in
			// audio-then-DTMF order.
			if (nAudioTcp > 0 || nDtmfTcp > 0) {
				MediaAnnouncement mAudio = new MediaAnnouncement("audio",
						localAudioPort, "TCP");
				MediaDescription mdAudio = new MediaDescription(mAudio);
				if (audioSendRecvMode != null) {
					mdAudio.addAttribute(new Attribute(audioSendRecvMode));
				}

				boolean addedSetup = false;
				String data;
				for (int i = 0, size = supportedAudioCodecs.size(); i < size; i++) {
					SupportedCodec sc = (SupportedCodec) supportedAudioCodecs
							.get(i);
					if (sc.isTCP()) {
						if (!addedSetup) {
							addedSetup = true;
							String setupValue = sc.getTCPSetup().name();
							// An inactive stream offers holdconn so no TCP connection is set up
							// while held.
							if ("inactive".equals(audioSendRecvMode)) {
								setupValue = TCPSetup.holdconn.name();
							}
							mdAudio.addAttribute(new Attribute("setup",
									setupValue));
							// "new" asks the peer for a fresh TCP connection, "existing" for reuse
							// of the current one.
							mdAudio.addAttribute(new Attribute("connection",
									sc.isNewTcpConnection() ? "new"
											: "existing"));
						}
						mAudio
								.addFormat(Integer.toString(sc.getPreferredPt()));
						data = sc.getPreferredPt()
								+ " "
								+ sc.getMime()
								+ "/"
								+ sc.getClockRate()
								+ (sc.getChannels() == 1 ? ""
										: ("/" + sc.getChannels()));
						mdAudio.addAttribute(new Attribute("rtpmap", data));
						if (sc.getFmtp() != null) {
							data = sc.getPreferredPt() + " " + sc.getFmtp();
							mdAudio.addAttribute(new Attribute("fmtp", data));
						}
						if (sc.hasAttribute()) {
							data = sc.getPreferredPt() + " "
									+ sc.getAttributeValue();
							mdAudio.addAttribute(new Attribute(sc
									.getAttributeName(), data));
						}
					}
				}
				for (int i = 0, size = supportedDtmfCodecs.size(); i < size; i++) {
					SupportedCodec sc = (SupportedCodec) supportedDtmfCodecs
							.get(i);
					if (sc.isTCP()) {
						if (!addedSetup) {
							addedSetup = true;
							String setupValue = sc.getTCPSetup().name();
							if ("inactive".equals(audioSendRecvMode)) {
								setupValue = TCPSetup.holdconn.name();
							}
							mdAudio.addAttribute(new Attribute("setup",
									setupValue));
							mdAudio.addAttribute(new Attribute("connection",
									sc.isNewTcpConnection() ? "new"
											: "existing"));
						}
						mAudio
								.addFormat(Integer.toString(sc.getPreferredPt()));
						data = sc.getPreferredPt()
								+ " "
								+ sc.getMime()
								+ "/"
								+ sc.getClockRate()
								+ (sc.getChannels() == 1 ? ""
										: ("/" + sc.getChannels()));
						mdAudio.addAttribute(new Attribute("rtpmap", data));
						if (sc.getFmtp() != null) {
							data = sc.getPreferredPt() + " " + sc.getFmtp();
							mdAudio.addAttribute(new Attribute("fmtp", data));
						}
						if (sc.hasAttribute()) {
							data = sc.getPreferredPt() + " "
									+ sc.getAttributeValue();
							mdAudio.addAttribute(new Attribute(sc
									.getAttributeName(), data));
						}
					}
				}

				sdp.addMediaDescription(mdAudio);
			}
		}

		/* ------------ media video ------------ */
		if (supportedVideoCodecs.size() != 0) {
			// Video uses its own port and mode, so an inactive video stream can get port 0 while
			// audio keeps its port.
			if (useZeroPortHold && "inactive".equals(videoSendRecvMode)) {
				localVideoPort = 0;
			}

			// Search supportedCodecs to calculate which media will we need
			SupportedCodec.Crypto videoSupCrypto = null;
			int nVideoStd = 0;
			int nVideoTcp = 0;
			int nVideoCrypto = 0;
			// Video has no DTMF counterpart, so the counts and the crypto extension come from the
			// video list alone.
			for (int i = 0, size = supportedVideoCodecs.size(); i < size; i++) {
				SupportedCodec sc = (SupportedCodec) supportedVideoCodecs
						.get(i);
				if (sc.isTCP()) {
					nVideoTcp++;
				} else if (sc.isCrypto()) {
					nVideoCrypto++;
					if (videoSupCrypto == null) {
						videoSupCrypto = (SupportedCodec.Crypto) sc.extension;
					}
				} else {
					nVideoStd++;
				}
			}

			if (nVideoStd > 0) {
				// a={MediaAnnouncement}
				MediaAnnouncement mVideo = new MediaAnnouncement("video",
						localVideoPort, "RTP/AVP");
				// MediaDescription={a=sendonly+a=MediaAnnouncement}
				MediaDescription mdVideo = new MediaDescription(mVideo);
				if (videoSendRecvMode != null) {
					mdVideo.addAttribute(new Attribute(videoSendRecvMode));
				}

				for (int i = 0, size = supportedVideoCodecs.size(); i < size; i++) {
					SupportedCodec sc = (SupportedCodec) supportedVideoCodecs
							.get(i);
					if (!sc.isStandard()) {
						continue;
					}
					mVideo.addFormat(Integer.toString(sc.getPreferredPt()));
					String data = sc.getPreferredPt()
							+ " "
							+ sc.getMime()
							+ "/"
							+ sc.getClockRate()
							+ (sc.getChannels() == 1 ? ""
									: ("/" + sc.getChannels()));
					mdVideo.addAttribute(new Attribute("rtpmap", data));
					if (sc.getFmtp() != null) {
						data = sc.getPreferredPt() + " " + sc.getFmtp();
						mdVideo.addAttribute(new Attribute("fmtp", data));
					}
					if (sc.hasAttribute()) {
						data = sc.getPreferredPt() + " "
								+ sc.getAttributeValue();
						mdVideo.addAttribute(new Attribute(sc
								.getAttributeName(), data));
					}
				}

				sdp.addMediaDescription(mdVideo);
			}

			if (nVideoCrypto > 0) {
				MediaAnnouncement mVideo = new MediaAnnouncement("video",
						localVideoPort, "RTP/SAVP");
				MediaDescription mdVideo = new MediaDescription(mVideo);
				if (videoSendRecvMode != null) {
					mdVideo.addAttribute(new Attribute(videoSendRecvMode));
				}

				// As for audio, only the first crypto video codec's key is written.
				String key = null;
				String data;
				for (int i = 0, size = supportedVideoCodecs.size(); i < size; i++) {
					SupportedCodec sc = (SupportedCodec) supportedVideoCodecs
							.get(i);
					if (!sc.isCrypto()) {
						continue;
					}
					if (key == null) {
						key = sc.getCryptoKey();
					}
					mVideo.addFormat(Integer.toString(sc.getPreferredPt()));
					data = sc.getPreferredPt()
							+ " "
							+ sc.getMime()
							+ "/"
							+ sc.getClockRate()
							+ (sc.getChannels() == 1 ? ""
									: ("/" + sc.getChannels()));
					mdVideo.addAttribute(new Attribute("rtpmap", data));
					if (sc.getFmtp() != null) {
						data = sc.getPreferredPt() + " " + sc.getFmtp();
						mdVideo.addAttribute(new Attribute("fmtp", data));
					}
					if (sc.hasAttribute()) {
						data = sc.getPreferredPt() + " "
								+ sc.getAttributeValue();
						mdVideo.addAttribute(new Attribute(sc
								.getAttributeName(), data));
					}
				}

				// Video crypto is independent of the audio crypto line: tag 1 again, with the
				// first suite of the first crypto video codec.
				if (videoSupCrypto == null) {
					throw new SDPException(
							"developing error: here videoSupCrypto must be set");
				}
				// RFC 4568 6.1 Attribute Syntax
				// "crypto:" tag 1*WSP crypto-suite 1*WSP key-params
				// *(1*WSP session-param)
				mdVideo.addAttribute("crypto", new CryptoAttr(1,
						videoSupCrypto.suites[0], new CryptoAttr.KeyParam(
								"inline", key)).toString());
				sdp.addMediaDescription(mdVideo);
			}

			// Video TCP follows the audio TCP rules, with holdconn chosen from the video mode.
			if (nVideoTcp > 0) {
				MediaAnnouncement mVideo = new MediaAnnouncement("video",
						localVideoPort, "TCP");
				MediaDescription mdVideo = new MediaDescription(mVideo);
				if (videoSendRecvMode != null) {
					mdVideo.addAttribute(new Attribute(videoSendRecvMode));
				}

				boolean addedSetup = false;
				String data;
				for (int i = 0, size = supportedVideoCodecs.size(); i < size; i++) {
					SupportedCodec sc = (SupportedCodec) supportedVideoCodecs
							.get(i);
					if (sc.isTCP()) {
						if (!addedSetup) {
							addedSetup = true;
							String setupValue = sc.getTCPSetup().name();
							if ("inactive".equals(videoSendRecvMode)) {
								setupValue = TCPSetup.holdconn.name();
							}
							mdVideo.addAttribute(new Attribute("setup",
									setupValue));
							mdVideo.addAttribute(new Attribute("connection",
									sc.isNewTcpConnection() ? "new"
											: "existing"));
						}
						mVideo
								.addFormat(Integer.toString(sc.getPreferredPt()));
						data = sc.getPreferredPt()
								+ " "
								+ sc.getMime()
								+ "/"
								+ sc.getClockRate()
								+ (sc.getChannels() == 1 ? ""
										: ("/" + sc.getChannels()));
						mdVideo.addAttribute(new Attribute("rtpmap", data));
						if (sc.getFmtp() != null) {
							data = sc.getPreferredPt() + " " + sc.getFmtp();
							mdVideo.addAttribute(new Attribute("fmtp", data));
						}
						if (sc.hasAttribute()) {
							data = sc.getPreferredPt() + " "
									+ sc.getAttributeValue();
							mdVideo.addAttribute(new Attribute(sc
									.getAttributeName(), data));
						}
					}
				}

				sdp.addMediaDescription(mdVideo);
			}
		}

		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "\nofferSdp is:\n" + sdp.toString() + "\n");
		}
		return sdp;
	}

	/**
	 * @param sdp
	 * @return true if the sdp has no MediaDescription
	 */
	public static boolean isNoMediaSdp(SDP sdp) {
		return (sdp.getMediaDescriptionNumber() == 0) ? true : false;
	}

	/**
	 * A sdp is black-holed when neither the session level "c" line nor any
	 * "m" level "c" line carries an address other than "0.0.0.0".
	 * 
	 * @param sdp
	 * @return true if the sdp is black-holed
	 */
	public static boolean isBlackHoledSdp(SDP sdp) {
		boolean result = false;
		ConnectionInfo sdpCI = sdp.getConnectionInfo();
		if (sdpCI == null || sdpCI.getAddress().equals("0.0.0.0")) {
			for (int i = 0; i < sdp.getMediaDescriptionNumber(); i++) {
				MediaDescription md = sdp.getMediaDescription(i);
				sdpCI = md.getConnectionInfo();
				// One media-level real address ends the check early with false.
				if (sdpCI != null && !sdpCI.getAddress().equals("0.0.0.0")) {
					return result;
				}
			}
			result = true;
		}
		return result;
	}

	/**
	 * Fills answerMD for one offered RTP/AVP audio m line: sets the direction, keeps each offered
	 * format that matches a standard audio or DTMF SupportedCodec, and appends one UsingCodec per
	 * kept format. Returns false with answerMD's attributes cleared when no format matched, so the
	 * caller answers the line as rejected.
	 */
	private static boolean buildAnswerAudioStdMD(SDP offerSdp,
			MediaDescription offerMD, MediaDescription answerMD,
			List supportedAudioCodecs, List supportedDtmfCodecs,
			String localHost, int localAudioPort, String answerSendRecvMode,
			List usingAudioCodecs, List usingDtmfCodecs) throws SDPException {
		int nUnderstoodFormat = 0;

		MediaAnnouncement offerM = offerMD.getMediaAnnouncement();
		MediaAnnouncement answerM = answerMD.getMediaAnnouncement();

		// m={media} {port} {transport} {fmt list}
		ConnectionInfo con = getConnectionInfo(offerMD, offerSdp);
		// The offer needs a c= line at media or session level, since the address is read without a
		// null test; it becomes each UsingCodec's remote host.
		String remoteHost = con.getAddress();

		// The offer's direction is read from its m line first, then the session; null stands for
		// sendrecv.
		String offerSendRecvMode = searchSendRecvAttr(offerMD, offerSdp);

		// an offer with zero address or zero port is treated as hold
		if ("0.0.0.0".equals(remoteHost) || offerM.getPort() == 0) {
			offerSendRecvMode = "inactive";
		}

		// An inactive offer gives inactive whatever the local mode, since the offerer neither
		// sends nor receives.
		String resultSendRecvMode = getAnswerSideSendRecvMode(offerSendRecvMode,
				answerSendRecvMode);
		// Written before the per-format lines; sendrecv (null) adds nothing.
		if (resultSendRecvMode != null) {
			answerMD.addAttribute(new Attribute(resultSendRecvMode));
		}
		// The local port variable changes before the loop, so each UsingCodec of an inactive
		// stream also records port 0 as its local port.
		if (useZeroPortHold && "inactive".equals(resultSendRecvMode)) {
			localAudioPort = 0;
		}

		// An offered a=ptime, read at media level only, overrides each codec's own packet time for
		// every format of this line; 0 means the offer gave none.
		int offerPTime = getPTime(offerMD);
		// Direction is per m line, so send and receive are the same for every format here.
		boolean send = canSend(resultSendRecvMode);
		boolean receive = canReceive(resultSendRecvMode);

		// Formats are visited in offer order, so the output lists follow the offerer's preference.
		for (int i = 0, nFormat = offerM.getFormatsNumber(); i < nFormat; i++) {
			/*
			 * Search in offer format From i=0 ~ nFormat - 1 Search the
			 * supportedCodecs
			 */
			int pt;
			boolean isDtmfCodec = false;
			String format = offerM.getFormat(i);
			String fullMime = searchAttr(offerMD, offerSdp, "rtpmap", format);
			String optionalFmtp = searchAttr(offerMD, offerSdp, "fmtp", format);
			// Formats without rtpmap fall back to the static table or the overload table; formats
			// still unknown are skipped.
			if (fullMime == null) {
				fullMime = getDefaultFullMimeNameByStrPt(format);
			}
			if (fullMime != null) {
				// Audio codecs are tried first; a format matched only in the DTMF list puts its
				// UsingCodec into usingDtmfCodecs.
				SupportedCodec codec = searchSupportedCodec(supportedAudioCodecs,
						fullMime, optionalFmtp, CodecType.standard);
				if (codec == null) {
					isDtmfCodec = true;
					codec = searchSupportedCodec(supportedDtmfCodecs, fullMime,
							optionalFmtp, CodecType.standard);
				}
				if (codec == null) {
					continue; // Not support this format, continue to search the
								// next offer format
				} else {

					// ok found this format matches supportedCodecs, put it in
					// answer
					nUnderstoodFormat++;

					// m={media} {port} {transport} {fmt list}
					answerM.addFormat(format);

					// Append codec attributes to answer:
					if (fullMime != null) {
						// The answer keeps the offerer's payload type and echoes its rtpmap text,
						// or the static default when the offer had none, so format 0 without
						// rtpmap yields "0 PCMU/8000".
						answerMD.addAttribute(new Attribute("rtpmap", format
								+ " " + fullMime));
					}
					String data = null;
					// For G729 the offered fmtp is echoed as given; other codecs announce their
					// own fmtp, and no fmtp line is written when the chosen value is null.
					if (codec.getMime().equalsIgnoreCase("G729")
							&& optionalFmtp != null) {
						// G729 echoes the offered fmtp
						data = format + " " + optionalFmtp;
					} else if (codec.getFmtp() != null) {
						data = format + " " + codec.getFmtp();
					}
					if (data != null) {
						answerMD.addAttribute(new Attribute("fmtp", data));
					}

					/*
					 * Create UsingCodec
					 */
					int remotePort = offerM.getPort();
					try {
						// A non-numeric format that got this far through its rtpmap aborts the
						// whole answer with SDPException.
						pt = Integer.parseInt(format);
					} catch (NumberFormatException e) {
						throw new SDPException("wrong pt=" + format);
					}
					String localFmtp = codec.getFmtp();
					String remoteFmtp = searchAttr(offerMD, offerSdp, "fmtp",
							format);

					List codecs;
					if (isDtmfCodec) {
						codecs = usingDtmfCodecs;
					} else {
						codecs = usingAudioCodecs;
					}
					// Offer a=ptime:30 with codec ptime 20 gives 30; without a=ptime it gives 20.
					int packetTime = offerPTime > 0 ? offerPTime : codec
							.getPTime();
					// The same payload type serves receive and send, since the answer reuses the
					// offer's numbering; local host and port are this side's, remote ones come
					// from the offer, and sendByteRate stays 0.
					UsingCodec usingCodec = new UsingCodec(codec.getMime(),
							codec.getClockRate(), codec.getChannels(), pt, pt,
							localHost, localAudioPort, remoteHost, remotePort,
							0, // sendByteRate
							packetTime, receive, send, localFmtp, remoteFmtp);
					codecs.add(usingCodec);
				}
			}
		}

		boolean result;
		// With no understood format every attribute, the direction line included, is removed and
		// no port is set, so the caller can rebuild the line as rejected; otherwise the possibly
		// zero local port is set.
		if (nUnderstoodFormat == 0) {
			answerMD.removeAllAttributes();
			result = false;
		} else {
			answerM.setPort(localAudioPort);
			result = true;
		}
		return result;
	}

	/**
	 * Same flow as the RTP/AVP audio builder with CodecType.crypto, plus key agreement: one
	 * offered crypto line is chosen and an answer crypto line is built from it.
	 */
	private static boolean buildAnswerAudioCryptoMD(SDP offerSdp,
			MediaDescription offerMD, MediaDescription answerMD,
			List supportedAudioCodecs, List supportedDtmfCodecs,
			String localHost, int localAudioPort, String answerSendRecvMode,
			List usingAudioCodecs, List usingDtmfCodecs) throws SDPException {
		int nUnderstoodFormat = 0;

		MediaAnnouncement offerM = offerMD.getMediaAnnouncement();
		MediaAnnouncement answerM = answerMD.getMediaAnnouncement();

		// m={media} {port} {transport} {fmt list}
		ConnectionInfo con = getConnectionInfo(offerMD, offerSdp);
		String remoteHost = con.getAddress();

		String offerSendRecvMode = searchSendRecvAttr(offerMD, offerSdp);

		// an offer with zero address or zero port is treated as hold
		if ("0.0.0.0".equals(remoteHost) || offerM.getPort() == 0) {
			offerSendRecvMode = "inactive";
		}

		String resultSendRecvMode = getAnswerSideSendRecvMode(offerSendRecvMode,
				answerSendRecvMode);
		if (resultSendRecvMode != null) {
			answerMD.addAttribute(new Attribute(resultSendRecvMode));
		}
		if (useZeroPortHold && "inactive".equals(resultSendRecvMode)) {
			localAudioPort = 0;
		}

		// Chosen once per m line, so all UsingCodecs of the line share the same pair.
		CryptoAttr offerCrypto = null;
		CryptoAttr answerCrypto = null;

		int offerPTime = getPTime(offerMD);
		boolean send = canSend(resultSendRecvMode);
		boolean receive = canReceive(resultSendRecvMode);

		for (int i = 0, nFormat = offerM.getFormatsNumber(); i < nFormat; i++) {
			/*
			 * Search in offer format From i=0 ~ nFormat - 1 Search the
			 * supportedCodecs
			 */
			int pt;
			boolean isDtmfCodec = false;
			String format = offerM.getFormat(i);
			String fullMime = searchAttr(offerMD, offerSdp, "rtpmap", format);
			String optionalFmtp = searchAttr(offerMD, offerSdp, "fmtp", format);
			if (fullMime == null) {
				fullMime = getDefaultFullMimeNameByStrPt(format);
			}
			if (fullMime != null) {
				SupportedCodec codec = searchSupportedCodec(supportedAudioCodecs,
						fullMime, optionalFmtp, CodecType.crypto);
				if (codec == null) {
					isDtmfCodec = true;
					codec = searchSupportedCodec(supportedDtmfCodecs, fullMime,
							optionalFmtp, CodecType.crypto);
				}
				// The crypto search runs at the first format that has a matching codec and checks
				// suites against that codec only; later codecs on the line do not check again.
				if (offerCrypto == null && codec != null) {
					// Only media-level crypto lines are read, in offer order, and the first
					// acceptable one wins.
					for (int k = 0, n = offerMD.getAttributesNumber(); k < n; k++) {
						Attribute attr = offerMD.getAttribute(k);
						/* RFC 4568 4.1.1 Tag */
						if (attr.getName().equalsIgnoreCase("crypto")) {
							// Any failure while parsing or checking a line, of any Throwable type,
							// just moves on to the next crypto line.
							try {
								CryptoAttr crypto = new CryptoAttr(attr
										.getValue());
								/* only keys without mki are accepted */
								if (crypto.getKeyParam().mkiLength != 0) {
									continue;
								}
								// A line whose suite is not in the codec's getCryptoSuites is
								// passed over; suites are compared with ==.
								boolean supported = false;
								for (CryptoAttr.Suite s : codec.getCryptoSuites()) {
									if (s == crypto.getSuite()) {
										supported = true;
										break;
									}
								}
								if (!supported) {
									continue;
								}
								offerCrypto = crypto;
								break;
							} catch (Throwable e) {
							}
						}
					}
					// No acceptable offered crypto line refuses the whole m line at once, before
					// any format is added.
					if (offerCrypto == null) {
						return false;
					}
					// The answer echoes the chosen tag and suite but supplies its own inline key
					// from the matched codec.
					answerCrypto = new CryptoAttr();
					answerCrypto.setTag(offerCrypto.getTag());
					answerCrypto.setSuite(offerCrypto.getSuite());
					answerCrypto.setKeyParam(new CryptoAttr.KeyParam("inline",
							codec.getCryptoKey()));
				}
				if (codec == null) {
					continue; // Not support this format, continue to search the
								// next offer format
				} else {

					// ok found this format matches supportedCodecs, put it in
					// answer
					nUnderstoodFormat++;

					// m={media} {port} {transport} {fmt list}
					answerM.addFormat(format);

					// Append codec attributes to answer:
					if (fullMime != null) {
						answerMD.addAttribute(new Attribute("rtpmap", format
								+ " " + fullMime));
					}
					String data = null;
					if (codec.getMime().equalsIgnoreCase("G729")
							&& optionalFmtp != null) {
						data = format + " " + optionalFmtp;
					} else if (codec.getFmtp() != null) {
						data = format + " " + codec.getFmtp();
					}
					if (data != null) {
						answerMD.addAttribute(new Attribute("fmtp", data));
					}

					/*
					 * Create UsingCodec
					 */
					int remotePort = offerM.getPort();
					try {
						pt = Integer.parseInt(format);
					} catch (NumberFormatException e) {
						throw new SDPException("wrong pt=" + format);
					}
					String localFmtp = codec.getFmtp();
					String remoteFmtp = searchAttr(offerMD, offerSdp, "fmtp",
							format);

					List codecs;
					if (isDtmfCodec) {
						codecs = usingDtmfCodecs;
					} else {
						codecs = usingAudioCodecs;
					}
					int packetTime = offerPTime > 0 ? offerPTime : codec
							.getPTime();
					UsingCodec usingCodec = new UsingCodec(codec.getMime(),
							codec.getClockRate(), codec.getChannels(), pt, pt,
							localHost, localAudioPort, remoteHost, remotePort,
							0, // sendByteRate
							packetTime, receive, send, localFmtp, remoteFmtp);
					// This side's line is passed first and the offer's second; useAnswerSdp keeps
					// that order with the roles swapped.
					usingCodec.setCrypto(answerCrypto, offerCrypto);
					codecs.add(usingCodec);
				}
			}
		}

		boolean result;
		if (nUnderstoodFormat == 0) {
			answerMD.removeAllAttributes();
			result = false;
		} else {
			answerM.setPort(localAudioPort);
			// The crypto line goes last, after all rtpmap and fmtp lines.
			if (answerCrypto != null) {
				answerMD.addAttribute("crypto", answerCrypto.toString());
			}
			result = true;
		}
		return result;
	}

	/**
	 * Same format matching as the RTP/AVP builder with TCP codecs, and it derives this side's
	 * setup role and connection reuse from the offer's a=setup and a=connection lines.
	 */
	private static boolean buildAnswerAudioTcpMD(SDP offerSdp,
			MediaDescription offerMD, MediaDescription answerMD,
			List supportedAudioCodecs, List supportedDtmfCodecs,
			String localHost, int localAudioPort, String answerSendRecvMode,
			List usingAudioCodecs, List usingDtmfCodecs) throws SDPException {
		int nUnderstoodFormat = 0;

		MediaAnnouncement offerM = offerMD.getMediaAnnouncement();
		MediaAnnouncement answerM = answerMD.getMediaAnnouncement();

		// m={media} {port} {transport} {fmt list}
		ConnectionInfo con = getConnectionInfo(offerMD, offerSdp);
		String remoteHost = con.getAddress();

		String offerSendRecvMode = searchSendRecvAttr(offerMD, offerSdp);

		// an offer with zero address or zero port is treated as hold
		if ("0.0.0.0".equals(remoteHost) || offerM.getPort() == 0) {
			offerSendRecvMode = "inactive";
		}

		String resultSendRecvMode = getAnswerSideSendRecvMode(offerSendRecvMode,
				answerSendRecvMode);
		if (resultSendRecvMode != null) {
			answerMD.addAttribute(new Attribute(resultSendRecvMode));
		}
		if (useZeroPortHold && "inactive".equals(resultSendRecvMode)) {
			localAudioPort = 0;
		}

		int offerPTime = getPTime(offerMD);
		boolean send = canSend(resultSendRecvMode);
		boolean receive = canReceive(resultSendRecvMode);

		for (int i = 0, nFormat = offerM.getFormatsNumber(); i < nFormat; i++) {
			/*
			 * Search in offer format From i=0 ~ nFormat - 1 Search the
			 * supportedCodecs
			 */
			int pt;
			boolean isDtmfCodec = false;
			String format = offerM.getFormat(i);
			String fullMime = searchAttr(offerMD, offerSdp, "rtpmap", format);
			String optionalFmtp = searchAttr(offerMD, offerSdp, "fmtp", format);
			if (fullMime == null) {
				fullMime = getDefaultFullMimeNameByStrPt(format);
			}
			if (fullMime != null) {
				SupportedCodec codec = searchSupportedCodec(supportedAudioCodecs,
						fullMime, optionalFmtp, CodecType.tcp);
				if (codec == null) {
					isDtmfCodec = true;
					codec = searchSupportedCodec(supportedDtmfCodecs, fullMime,
							optionalFmtp, CodecType.tcp);
				}
				if (codec == null) {
					continue; // Not support this format, continue to search the
								// next offer format
				} else {
					/*
					 * RFC 4145 TCP-Based Media Transport in SDP: the offerer
					 * includes an 'a=setup' line and an 'a=connection' line,
					 * the answerer selects the complementary setup role.
					 */
					String attrValue = searchAttr(offerMD, offerSdp, "setup",
							null);
					// Setup and connection are required once any format matches; their absence or
					// a bad value aborts the answer. TCPSetup.valueOf needs the exact constant
					// name, so case matters.
					if (attrValue == null) {
						throw new SDPException("TCP: did not set: a=setup");
					}
					TCPSetup offerSetup;
					try {
						offerSetup = TCPSetup.valueOf(attrValue);
					} catch (IllegalArgumentException e) {
						throw new SDPException("TCP wrong value: a=setup:"
								+ attrValue);
					}

					TCPSetup answerSetup = null;
					// Offer active gives passive, passive gives active, holdconn stays holdconn,
					// and actpass follows the codec's preference: active when it prefers active,
					// passive in every other case.
					switch (offerSetup) {
					case active:
						answerSetup = TCPSetup.passive;
						break;
					case passive:
						answerSetup = TCPSetup.active;
						break;
					case holdconn:
						answerSetup = TCPSetup.holdconn;
						break;
					case actpass:
						/* follow the codec's own setup preference */
						if (codec.getTCPSetup() == TCPSetup.active) {
							answerSetup = TCPSetup.active;
						} else {
							answerSetup = TCPSetup.passive;
						}
						break;
					default:
						break;
					}

					attrValue = searchAttr(offerMD, offerSdp, "connection",
							null);
					if (attrValue == null) {
						throw new SDPException("TCP did not set: a=connection");
					}
					boolean isOfferConnectionNew;
					if (attrValue.equalsIgnoreCase("new")) {
						isOfferConnectionNew = true;
					} else if (attrValue.equalsIgnoreCase("existing")) {
						isOfferConnectionNew = false;
					} else {
						throw new SDPException(
								"wrong value of a=connection:" + attrValue);
					}
					boolean isAnswerConnectionNew;
					// An offer asking for a new connection forces new; an offer of existing lets
					// the codec decide.
					if (isOfferConnectionNew) {
						isAnswerConnectionNew = true;
					} else {
						isAnswerConnectionNew = codec.isNewTcpConnection();
					}

					// Only the answer m line itself is checked, so setup and connection are
					// written once per line, with the values of the first matching format.
					if (searchAttr(answerMD, null, "setup", null) == null) {
						if (answerSetup != null) {
							answerMD.addAttribute(new Attribute("setup",
									answerSetup.name()));
						}
						answerMD.addAttribute(new Attribute("connection",
								(isAnswerConnectionNew ? "new" : "existing")));
					}

					// ok found this format matches supportedCodecs, put it in
					// answer
					nUnderstoodFormat++;

					// m={media} {port} {transport} {fmt list}
					answerM.addFormat(format);

					// Append codec attributes to answer:
					if (fullMime != null) {
						answerMD.addAttribute(new Attribute("rtpmap", format
								+ " " + fullMime));
					}
					// TCP answers announce only their own fmtp, without the G729 echo of the
					// RTP/AVP builder.
					if (codec.getFmtp() != null) {
						String data = format + " " + codec.getFmtp();
						answerMD.addAttribute(new Attribute("fmtp", data));
					}

					/*
					 * Create UsingCodec
					 */
					int remotePort = offerM.getPort();
					try {
						pt = Integer.parseInt(format);
					} catch (NumberFormatException e) {
						throw new SDPException("wrong pt=" + format);
					}
					String localFmtp = codec.getFmtp();
					String remoteFmtp = searchAttr(offerMD, offerSdp, "fmtp",
							format);

					List codecs;
					if (isDtmfCodec) {
						codecs = usingDtmfCodecs;
					} else {
						codecs = usingAudioCodecs;
					}
					int packetTime = offerPTime > 0 ? offerPTime : codec
							.getPTime();
					UsingCodec usingCodec = new UsingCodec(codec.getMime(),
							codec.getClockRate(), codec.getChannels(), pt, pt,
							localHost, localAudioPort, remoteHost, remotePort,
							0, // sendByteRate
							packetTime, receive, send, localFmtp, remoteFmtp);
					// Each UsingCodec carries the role and connection flag computed for its own
					// format.
					usingCodec.setTCP(answerSetup, isAnswerConnectionNew);
					codecs.add(usingCodec);
				}
			}
		}

		boolean result;
		if (nUnderstoodFormat == 0) {
			answerMD.removeAllAttributes();
			result = false;
		} else {
			answerM.setPort(localAudioPort);
			result = true;
		}
		return result;
	}

	/**
	 * Video counterpart of the RTP/AVP audio builder with one codec list and no DTMF split; the
	 * answer fmtp is always the local codec's.
	 */
	private static boolean buildAnswerVideoStdMD(SDP offerSdp,
			MediaDescription offerMD, MediaDescription answerMD,
			List supportedVideoCodecs, String localHost, int localVideoPort,
			String answerSendRecvMode, List usingVideoCodecs)
			throws SDPException {
		int nUnderstoodFormat = 0;

		MediaAnnouncement offerM = offerMD.getMediaAnnouncement();
		MediaAnnouncement answerM = answerMD.getMediaAnnouncement();

		// m={media} {port} {transport} {fmt list}
		ConnectionInfo con = getConnectionInfo(offerMD, offerSdp);
		String remoteHost = con.getAddress();

		String offerSendRecvMode = searchSendRecvAttr(offerMD, offerSdp);

		// an offer with zero address or zero port is treated as hold
		if ("0.0.0.0".equals(remoteHost) || offerM.getPort() == 0) {
			offerSendRecvMode = "inactive";
		}

		String resultSendRecvMode = getAnswerSideSendRecvMode(offerSendRecvMode,
				answerSendRecvMode);
		// Port 0 for an inactive video stream is chosen before the loop, so it reaches both the m
		// line and each UsingCodec.
		if (useZeroPortHold && "inactive".equals(resultSendRecvMode)) {
			localVideoPort = 0;
		}
		if (resultSendRecvMode != null) {
			answerMD.addAttribute(new Attribute(resultSendRecvMode));
		}

		int offerPTime = getPTime(offerMD);

		boolean send = canSend(resultSendRecvMode);
		boolean receive = canReceive(resultSendRecvMode);

		for (int i = 0, nFormat = offerM.getFormatsNumber(); i < nFormat; i++) {
			/*
			 * Search in offer format From i=0 ~ nFormat - 1 Search the
			 * supportedCodecs
			 */
			int pt;
			String format = offerM.getFormat(i);
			String fullMime = searchAttr(offerMD, offerSdp, "rtpmap", format);
			String optionalFmtp = searchAttr(offerMD, offerSdp, "fmtp", format);
			if (fullMime == null) {
				fullMime = getDefaultFullMimeNameByStrPt(format);
			}
			if (fullMime != null) {
				SupportedCodec codec = searchSupportedCodec(
						supportedVideoCodecs, fullMime, optionalFmtp,
						CodecType.standard);
				if (codec == null) {
					continue; // Not support this format, continue to search the
								// next offer format
				} else {

					// ok found this format matches supportedCodecs, put it in
					// answer
					nUnderstoodFormat++;

					// m={media} {port} {transport} {fmt list}
					answerM.addFormat(format);

					// Append attributes to answer:
					if (fullMime != null) {
						answerMD.addAttribute(new Attribute("rtpmap", format
								+ " " + fullMime));
					}
					if (codec.getFmtp() != null) {
						String data = format + " " + codec.getFmtp();
						answerMD.addAttribute(new Attribute("fmtp", data));
					}

					/*
					 * Create UsingCodec
					 */
					int remotePort = offerM.getPort();
					try {
						pt = Integer.parseInt(format);
					} catch (NumberFormatException e) {
						throw new SDPException("wrong pt=" + format);
					}
					String localFmtp = codec.getFmtp();
					String remoteFmtp = searchAttr(offerMD, offerSdp, "fmtp",
							format);
					int packetTime = offerPTime > 0 ? offerPTime : codec
							.getPTime();
					UsingCodec usingCodec = new UsingCodec(codec.getMime(),
							codec.getClockRate(), codec.getChannels(), pt, pt,
							localHost, localVideoPort, remoteHost, remotePort,
							0, // sendByteRate
							packetTime, receive, send, localFmtp, remoteFmtp);
					usingVideoCodecs.add(usingCodec);
				}
			}
		}

		boolean result;
		if (nUnderstoodFormat == 0) {
			answerMD.removeAllAttributes();
			result = false;
		} else {
			answerM.setPort(localVideoPort);
			result = true;
		}

		return result;
	}

	/**
	 * Video SAVP builder: same crypto selection as the audio SAVP builder, applied to the video
	 * codec list.
	 */
	private static boolean buildAnswerVideoCryptoMD(SDP offerSdp,
			MediaDescription offerMD, MediaDescription answerMD,
			List supportedVideoCodecs, String localHost, int localVideoPort,
			String answerSendRecvMode, List usingVideoCodecs)
			throws SDPException {
		int nUnderstoodFormat = 0;

		MediaAnnouncement offerM = offerMD.getMediaAnnouncement();
		MediaAnnouncement answerM = answerMD.getMediaAnnouncement();

		// m={media} {port} {transport} {fmt list}
		ConnectionInfo con = getConnectionInfo(offerMD, offerSdp);
		String remoteHost = con.getAddress();

		String offerSendRecvMode = searchSendRecvAttr(offerMD, offerSdp);

		// an offer with zero address or zero port is treated as hold
		if ("0.0.0.0".equals(remoteHost) || offerM.getPort() == 0) {
			offerSendRecvMode = "inactive";
		}

		String resultSendRecvMode = getAnswerSideSendRecvMode(offerSendRecvMode,
				answerSendRecvMode);
		if (useZeroPortHold && "inactive".equals(resultSendRecvMode)) {
			localVideoPort = 0;
		}
		if (resultSendRecvMode != null) {
			answerMD.addAttribute(new Attribute(resultSendRecvMode));
		}

		CryptoAttr offerCrypto = null;
		CryptoAttr answerCrypto = null;

		int offerPTime = getPTime(offerMD);
		boolean send = canSend(resultSendRecvMode);
		boolean receive = canReceive(resultSendRecvMode);

		for (int i = 0, nFormat = offerM.getFormatsNumber(); i < nFormat; i++) {
			/*
			 * Search in offer format From i=0 ~ nFormat - 1 Search the
			 * supportedCodecs
			 */
			int pt;
			String format = offerM.getFormat(i);
			String fullMime = searchAttr(offerMD, offerSdp, "rtpmap", format);
			String optionalFmtp = searchAttr(offerMD, offerSdp, "fmtp", format);
			if (fullMime == null) {
				fullMime = getDefaultFullMimeNameByStrPt(format);
			}
			if (fullMime != null) {
				SupportedCodec codec = searchSupportedCodec(
						supportedVideoCodecs, fullMime, optionalFmtp,
						CodecType.crypto);
				// As for audio, the suite check uses only the first matching codec, and no usable
				// offered crypto line refuses the whole m line.
				if (offerCrypto == null && codec != null) {
					for (int k = 0, n = offerMD.getAttributesNumber(); k < n; k++) {
						Attribute attr = offerMD.getAttribute(k);
						/* RFC 4568 4.1.1 Tag */
						if (attr.getName().equalsIgnoreCase("crypto")) {
							try {
								CryptoAttr crypto = new CryptoAttr(attr
										.getValue());
								/* only keys without mki are accepted */
								if (crypto.getKeyParam().mkiLength != 0) {
									continue;
								}
								boolean supported = false;
								for (CryptoAttr.Suite s : codec.getCryptoSuites()) {
									if (s == crypto.getSuite()) {
										supported = true;
										break;
									}
								}
								if (!supported) {
									continue;
								}
								offerCrypto = crypto;
								break;
							} catch (Throwable e) {
							}
						}
					}
					if (offerCrypto == null) {
						return false;
					}
					answerCrypto = new CryptoAttr();
					answerCrypto.setTag(offerCrypto.getTag());
					answerCrypto.setSuite(offerCrypto.getSuite());
					answerCrypto.setKeyParam(new CryptoAttr.KeyParam("inline",
							codec.getCryptoKey()));
				}
				if (codec == null) {
					continue; // Not support this format, continue to search the
								// next offer format
				} else {

					// ok found this format matches supportedCodecs, put it in
					// answer
					nUnderstoodFormat++;

					// m={media} {port} {transport} {fmt list}
					answerM.addFormat(format);

					// Append attributes to answer:
					if (fullMime != null) {
						answerMD.addAttribute(new Attribute("rtpmap", format
								+ " " + fullMime));
					}
					if (codec.getFmtp() != null) {
						String data = format + " " + codec.getFmtp();
						answerMD.addAttribute(new Attribute("fmtp", data));
					}

					/*
					 * Create UsingCodec
					 */
					int remotePort = offerM.getPort();
					try {
						pt = Integer.parseInt(format);
					} catch (NumberFormatException e) {
						throw new SDPException("wrong pt=" + format);
					}
					String localFmtp = codec.getFmtp();
					String remoteFmtp = searchAttr(offerMD, offerSdp, "fmtp",
							format);
					int packetTime = offerPTime > 0 ? offerPTime : codec
							.getPTime();
					UsingCodec usingCodec = new UsingCodec(codec.getMime(),
							codec.getClockRate(), codec.getChannels(), pt, pt,
							localHost, localVideoPort, remoteHost, remotePort,
							0, // sendByteRate
							packetTime, receive, send, localFmtp, remoteFmtp);
					usingCodec.setCrypto(answerCrypto, offerCrypto);
					usingVideoCodecs.add(usingCodec);
				}
			}
		}

		boolean result;
		if (nUnderstoodFormat == 0) {
			answerMD.removeAllAttributes();
			result = false;
		} else {
			answerM.setPort(localVideoPort);
			if (answerCrypto != null) {
				// Written after the per-format lines, and only when at least one format was kept.
				answerMD.addAttribute("crypto", answerCrypto.toString());
			}
			result = true;
		}

		return result;
	}

	/**
	 * Video TCP builder: the setup, connection and format rules of the audio TCP builder, with
	 * video codecs only.
	 */
	private static boolean buildAnswerVideoTcpMD(SDP offerSdp,
			MediaDescription offerMD, MediaDescription answerMD,
			List supportedVideoCodecs, String localHost, int localVideoPort,
			String answerSendRecvMode, List usingVideoCodecs)
			throws SDPException {
		int nUnderstoodFormat = 0;

		MediaAnnouncement offerM = offerMD.getMediaAnnouncement();
		MediaAnnouncement answerM = answerMD.getMediaAnnouncement();

		// m={media} {port} {transport} {fmt list}
		ConnectionInfo con = getConnectionInfo(offerMD, offerSdp);
		String remoteHost = con.getAddress();

		String offerSendRecvMode = searchSendRecvAttr(offerMD, offerSdp);

		// an offer with zero address or zero port is treated as hold
		if ("0.0.0.0".equals(remoteHost) || offerM.getPort() == 0) {
			offerSendRecvMode = "inactive";
		}

		String resultSendRecvMode = getAnswerSideSendRecvMode(offerSendRecvMode,
				answerSendRecvMode);
		if (useZeroPortHold && "inactive".equals(resultSendRecvMode)) {
			localVideoPort = 0;
		}
		if (resultSendRecvMode != null) {
			answerMD.addAttribute(new Attribute(resultSendRecvMode));
		}

		int offerPTime = getPTime(offerMD);
		boolean send = canSend(resultSendRecvMode);
		boolean receive = canReceive(resultSendRecvMode);

		for (int i = 0, nFormat = offerM.getFormatsNumber(); i < nFormat; i++) {
			/*
			 * Search in offer format From i=0 ~ nFormat - 1 Search the
			 * supportedCodecs
			 */
			int pt;
			String format = offerM.getFormat(i);
			String fullMime = searchAttr(offerMD, offerSdp, "rtpmap", format);
			String optionalFmtp = searchAttr(offerMD, offerSdp, "fmtp", format);
			if (fullMime == null) {
				fullMime = getDefaultFullMimeNameByStrPt(format);
			}
			if (fullMime != null) {
				SupportedCodec codec = searchSupportedCodec(
						supportedVideoCodecs, fullMime, optionalFmtp,
						CodecType.tcp);
				if (codec == null) {
					continue; // Not support this format, continue to search the
								// next offer format
				} else {
					/*
					 * RFC 4145 TCP-Based Media Transport in SDP: the offerer
					 * includes an 'a=setup' line and an 'a=connection' line,
					 * the answerer selects the complementary setup role.
					 */
					String attrValue = searchAttr(offerMD, offerSdp, "setup",
							null);
					if (attrValue == null) {
						throw new SDPException("TCP: did not set: a=setup");
					}
					TCPSetup offerSetup;
					try {
						offerSetup = TCPSetup.valueOf(attrValue);
					} catch (IllegalArgumentException e) {
						throw new SDPException("TCP wrong value: a=setup:"
								+ attrValue);
					}

					TCPSetup answerSetup = null;
					switch (offerSetup) {
					case active:
						answerSetup = TCPSetup.passive;
						break;
					case passive:
						answerSetup = TCPSetup.active;
						break;
					case holdconn:
						answerSetup = TCPSetup.holdconn;
						break;
					case actpass:
						/* follow the codec's own setup preference */
						if (codec.getTCPSetup() == TCPSetup.active) {
							answerSetup = TCPSetup.active;
						} else {
							answerSetup = TCPSetup.passive;
						}
						break;
					default:
						break;
					}

					attrValue = searchAttr(offerMD, offerSdp, "connection",
							null);
					if (attrValue == null) {
						throw new SDPException("TCP did not set: a=connection");
					}
					boolean isOfferConnectionNew;
					if (attrValue.equalsIgnoreCase("new")) {
						isOfferConnectionNew = true;
					} else if (attrValue.equalsIgnoreCase("existing")) {
						isOfferConnectionNew = false;
					} else {
						throw new SDPException(
								"wrong value of a=connection:" + attrValue);
					}
					boolean isAnswerConnectionNew;
					if (isOfferConnectionNew) {
						isAnswerConnectionNew = true;
					} else {
						isAnswerConnectionNew = codec.isNewTcpConnection();
					}

					// As in the audio TCP builder, the first matching format fixes the setup and
					// connection lines written.
					if (searchAttr(answerMD, null, "setup", null) == null) {
						if (answerSetup != null) {
							answerMD.addAttribute(new Attribute("setup",
									answerSetup.name()));
						}
						answerMD.addAttribute(new Attribute("connection",
								(isAnswerConnectionNew ? "new" : "existing")));
					}

					nUnderstoodFormat++;

					// m={media} {port} {transport} {fmt list}
					answerM.addFormat(format);

					// Append attributes to answer:
					if (fullMime != null) {
						answerMD.addAttribute(new Attribute("rtpmap", format
								+ " " + fullMime));
					}
					if (codec.getFmtp() != null) {
						String data = format + " " + codec.getFmtp();
						answerMD.addAttribute(new Attribute("fmtp", data));
					}

					/*
					 * Create UsingCodec
					 */
					int remotePort = offerM.getPort();
					try {
						pt = Integer.parseInt(format);
					} catch (NumberFormatException e) {
						throw new SDPException("wrong pt=" + format);
					}
					String localFmtp = codec.getFmtp();
					String remoteFmtp = searchAttr(offerMD, offerSdp, "fmtp",
							format);
					int packetTime = offerPTime > 0 ? offerPTime : codec
							.getPTime();
					UsingCodec usingCodec = new UsingCodec(codec.getMime(),
							codec.getClockRate(), codec.getChannels(), pt, pt,
							localHost, localVideoPort, remoteHost, remotePort,
							0, // sendByteRate
							packetTime, receive, send, localFmtp, remoteFmtp);
					usingCodec.setTCP(answerSetup, isAnswerConnectionNew);
					usingVideoCodecs.add(usingCodec);
				}
			}
		}
		boolean result;
		if (nUnderstoodFormat == 0) {
			answerMD.removeAllAttributes();
			result = false;
		} else {
			answerM.setPort(localVideoPort);
			result = true;
		}
		return result;
	}

	/**
	 * Answers a rejected m line as inactive with port 0, mirroring the offer's formats and
	 * media-level attributes so the answer still lists one m line per offered line.
	 */
	private static void buildAnswerUnknownMD(SDP offerSdp,
			MediaDescription offerMD, MediaDescription answerMD)
			throws SDPException {
		MediaAnnouncement offerM = offerMD.getMediaAnnouncement();
		MediaAnnouncement answerM = answerMD.getMediaAnnouncement();
		answerMD.addAttribute(new Attribute("inactive"));
		answerM.setPort(0);
		for (int i = 0, n = offerM.getFormatsNumber(); i < n; i++) {
			String format = offerM.getFormat(i);
			answerM.addFormat(format);
		}
		for (int i = 0, n = offerMD.getAttributesNumber(); i < n; i++) {
			Attribute attr = offerMD.getAttribute(i);
			Attribute cloneAttr;
			try {
				// Each attribute is added through clone() rather than as the offer's own object; a
				// CloneNotSupportedException aborts the answer.
				cloneAttr = (Attribute) attr.clone();
			} catch (CloneNotSupportedException e) {
				throw new SDPException("attribute clone error" + e.toString());
			}
			answerMD.addAttribute(cloneAttr);
		}
	}

	/**
	 * Remove inactive codecs
	 * 
	 * @param list
	 */
	private static void removeInactiveCodecs(List list) {
		// Removes in place through the iterator, so the caller's list shrinks and must support
		// Iterator.remove.
		for (Iterator itr = list.iterator(); itr.hasNext();) {
			UsingCodec uc = (UsingCodec) itr.next();
			if (uc.isInactive()) {
				itr.remove();
			}
		}
	}

	/**
	 * Searches the ptime attribute in this MediaDescription only.
	 * 
	 * @param md
	 * @return 0 indicates default handling is suggested
	 */
	private static int getPTime(MediaDescription md) throws SDPException {
		int ptime;
		// A null sdp keeps the search at this m line, so a session-level a=ptime is not used; a
		// non-numeric value throws instead of defaulting.
		String attrValue = searchAttr(md, null, "ptime", null);
		if (attrValue == null) {
			ptime = 0;
		} else {
			try {
				ptime = Integer.parseInt(attrValue);
			} catch (NumberFormatException e) {
				throw new SDPException("wrong ptime value" + attrValue);
			}
		}
		return ptime;
	}

	/**
	 * Builds the answer sdp with session id 12345, version 54321 and IPv4
	 * addresses.
	 * 
	 * @return answer sdp, null for no common audio or video codec agreed
	 * @throws SDPException
	 */
	public static SDP buildAnswerSdp(SDP offerSdp, String localHost,
			List supportedAudioCodecs, List supportedDtmfCodecs,
			int localAudioPort, String audioSendRecvMode,
			List supportedVideoCodecs, int localVideoPort,
			String videoSendRecvMode, List usingAudioCodecs,
			List usingDtmfCodecs, List usingVideoCodecs) throws SDPException {
		// Fixed session id, version and IPv4, as in the short offer overload.
		return buildAnswerSdp(offerSdp, localHost, supportedAudioCodecs,
				supportedDtmfCodecs, localAudioPort, audioSendRecvMode,
				supportedVideoCodecs, localVideoPort, videoSendRecvMode,
				usingAudioCodecs, usingDtmfCodecs, usingVideoCodecs, 12345L,
				54321L, false);
	}

	/**
	 * Builds the answer sdp which is response to offerSdp. Each offered media
	 * description gets one answer media description; media that cannot be
	 * matched with a supported codec is answered as inactive with port 0.
	 * 
	 * @param localHost
	 *            "o=" line address, "c=" line address and media address for
	 *            sdp.
	 * @param supportedAudioCodecs
	 *            List of SupportedCodec
	 * @param supportedDtmfCodecs
	 *            List of SupportedCodec
	 * @param audioSendRecvMode
	 *            "sendonly", "sendrecv", "inactive", "recvonly" or null
	 * @param supportedVideoCodecs
	 *            List of SupportedCodec, null for no support video
	 * @param videoSendRecvMode
	 *            "sendonly", "sendrecv", "inactive", "recvonly" or null
	 * @param usingAudioCodecs
	 *            out: List of UsingCodec, cleared first
	 * @param usingDtmfCodecs
	 *            out: List of UsingCodec, cleared first
	 * @param usingVideoCodecs
	 *            out: List of UsingCodec, cleared first; null to ignore video
	 * @throws SDPException
	 * @return answer sdp, null for no any common supported media agreed.
	 */
	public static SDP buildAnswerSdp(SDP offerSdp, String localHost,
			List supportedAudioCodecs, List supportedDtmfCodecs,
			int localAudioPort, String audioSendRecvMode,
			List supportedVideoCodecs, int localVideoPort,
			String videoSendRecvMode, List usingAudioCodecs,
			List usingDtmfCodecs, List usingVideoCodecs, long localSessionId,
			long localVersion, boolean isIP6) throws SDPException {

		// As in buildOfferSdp, null video codecs become the empty list; a null usingVideoCodecs is
		// handled apart and disables video answering.
		if (supportedVideoCodecs == null) {
			supportedVideoCodecs = emptyList;
		}

		checkSendRecvMode(audioSendRecvMode);
		checkSendRecvMode(videoSendRecvMode);

		if (Log.isLoggable(TAG, Log.DEBUG)) {
			StringBuffer sb = new StringBuffer();
			sb.append("\n==================== buildAnswerSdp ====================");
			sb.append("\nofferSdp is:\n").append(offerSdp);
			sb.append("\nlocalHost=").append(localHost);
			sb.append("\nsupportedAudioCodecs:").append(supportedAudioCodecs);
			sb.append("\nsupportedDtmfCodecs:").append(supportedDtmfCodecs);
			sb.append("\nlocalAudioPort=").append(localAudioPort)
					.append(" vidioSendRecvMode=").append(audioSendRecvMode);
			sb.append("\nsupportedVideoCodecs:").append(supportedVideoCodecs);
			sb.append("\nlocalVideoPort=").append(localVideoPort)
					.append(" videoSendRecvMode=").append(videoSendRecvMode);
			sb.append("\nsessionId=").append(localSessionId)
					.append(" version=").append(localVersion);
			sb.append("\nIP6=").append(isIP6);
			Log.d(TAG, sb.toString());
		}

		// Output lists are cleared first so they reflect only this offer; the audio and DTMF lists
		// must be non-null and modifiable.
		usingAudioCodecs.clear();
		usingDtmfCodecs.clear();
		if (usingVideoCodecs != null) {
			usingVideoCodecs.clear();
		}

		// create a sdp{
		// v=0
		// o=mv Id Version IN IP4 host Or o=mv Id Version IN IP6 host
		// s=-
		// c=IN IP4 host Or c=IN IP6 host
		// t=0 0
		// }
		SDP answerSdp = new SDP();
		answerSdp.setProtocolVersion(0);
		// Unlike the offer, o= always uses localHost; only c= may switch to the zero address at
		// the end.
		answerSdp.setOrigin(new Origin("mv", localSessionId, localVersion,
				isIP6 ? "IP6" : "IP4", localHost));
		answerSdp.setSessionName("-");
		answerSdp.setConnectionInfo(new ConnectionInfo(localHost,
				isIP6 ? "IP6" : "IP4"));
		answerSdp.addTimeDescription(new TimeDescription(0L, 0L));

		int nOfferMD = offerSdp.getMediaDescriptionNumber();
		// Each offered m line yields exactly one answer m line in the same position, accepted or
		// rejected.
		for (int i = 0; i < nOfferMD; i++) {
			boolean audioStd = false;
			boolean audioCrypto = false;
			boolean audioTcp = false;
			boolean videoStd = false;
			boolean videoCrypto = false;
			boolean videoTcp = false;

			MediaDescription offerMD = offerSdp.getMediaDescription(i);
			MediaAnnouncement offerM = offerMD.getMediaAnnouncement();
			// The answer line starts empty and copies type and transport from the offer; the
			// builders add formats and port.
			MediaAnnouncement answerM = new MediaAnnouncement();
			// MediaDescription={a=sendonly+a=MediaAnnouncement}
			MediaDescription answerMD = new MediaDescription(answerM);

			String mediaType = offerM.getMediaType();
			String mediaTransport = offerM.getTransport();
			answerM.setMediaType(mediaType);
			answerM.setTransport(mediaTransport);

			// Transport and type compare case-insensitively and the six conditions exclude each
			// other, so at most one builder runs per m line.
			if ("RTP/AVP".equalsIgnoreCase(mediaTransport)
					&& "audio".equalsIgnoreCase(mediaType) && !audioStd) {
				// return true if add a=audio in md
				audioStd = buildAnswerAudioStdMD(offerSdp, offerMD, answerMD,
						supportedAudioCodecs, supportedDtmfCodecs, localHost,
						localAudioPort, audioSendRecvMode, usingAudioCodecs,
						usingDtmfCodecs);
			}
			if ("RTP/SAVP".equalsIgnoreCase(mediaTransport)
					&& "audio".equalsIgnoreCase(mediaType) && !audioCrypto) {
				// return true if add a=audio in md
				audioCrypto = buildAnswerAudioCryptoMD(offerSdp, offerMD,
						answerMD, supportedAudioCodecs, supportedDtmfCodecs,
						localHost, localAudioPort, audioSendRecvMode,
						usingAudioCodecs, usingDtmfCodecs);
			}
			if ("TCP".equalsIgnoreCase(mediaTransport)
					&& "audio".equalsIgnoreCase(mediaType) && !audioTcp) {
				// return true if add a=audio in md
				audioTcp = buildAnswerAudioTcpMD(offerSdp, offerMD, answerMD,
						supportedAudioCodecs, supportedDtmfCodecs, localHost,
						localAudioPort, audioSendRecvMode, usingAudioCodecs,
						usingDtmfCodecs);
			}

			// With usingVideoCodecs null, video m lines match no builder and fall through to the
			// rejected branch.
			if (usingVideoCodecs != null) {
				if ("RTP/AVP".equalsIgnoreCase(mediaTransport)
						&& "video".equalsIgnoreCase(mediaType) && !videoStd) {
					// return true if add a=video in md
					videoStd = buildAnswerVideoStdMD(offerSdp, offerMD,
							answerMD, supportedVideoCodecs, localHost,
							localVideoPort, videoSendRecvMode, usingVideoCodecs);
				}
				if ("RTP/SAVP".equalsIgnoreCase(mediaTransport)
						&& "video".equalsIgnoreCase(mediaType) && !videoCrypto) {
					// return true if add a=video in md
					videoCrypto = buildAnswerVideoCryptoMD(offerSdp, offerMD,
							answerMD, supportedVideoCodecs, localHost,
							localVideoPort, videoSendRecvMode, usingVideoCodecs);
				}
				if ("TCP".equalsIgnoreCase(mediaTransport)
						&& "video".equalsIgnoreCase(mediaType) && !videoTcp) {
					// return true if add a=video in md
					videoTcp = buildAnswerVideoTcpMD(offerSdp, offerMD,
							answerMD, supportedVideoCodecs, localHost,
							localVideoPort, videoSendRecvMode, usingVideoCodecs);
				}
			}

			// A builder returning false, or no matching builder, leads here.
			if (!audioStd && !audioCrypto && !audioTcp && !videoStd
					&& !videoCrypto && !videoTcp) {
				// rejected media: answer it as inactive with port zero
				buildAnswerUnknownMD(offerSdp, offerMD, answerMD);
			}

			answerSdp.addMediaDescription(answerMD);
		}

		// Only audio and video count: if the only matches came from the DTMF list, the answer is
		// still null. The count is taken before inactive codecs are removed.
		int nCommonCodecs = usingAudioCodecs.size()
				+ (usingVideoCodecs != null ? usingVideoCodecs.size() : 0);
		if (nCommonCodecs == 0) {
			Log.w(TAG, "\nNO COMMON CODECS !\n");
			// Callers get null instead of an answer; usingDtmfCodecs keeps whatever entries were
			// collected.
			answerSdp = null;
		} else {
			// Inactive codecs are removed only after the null decision, so a fully held but
			// otherwise agreed call still produces an answer.
			removeInactiveCodecs(usingAudioCodecs);
			removeInactiveCodecs(usingDtmfCodecs);
			if (usingVideoCodecs != null) {
				removeInactiveCodecs(usingVideoCodecs);
			}

			// When nothing active remains and the flag is set, only the session c= line switches
			// to the zero address; o= keeps localHost.
			if (useZeroHostHold && usingAudioCodecs.size() == 0
					&& (usingVideoCodecs == null || usingVideoCodecs.size() == 0)) {
				if (isIP6) {
					answerSdp.setConnectionInfo(new ConnectionInfo("::", "IP6"));
				} else {
					answerSdp.setConnectionInfo(new ConnectionInfo("0.0.0.0",
							"IP4"));
				}
			}

			if (Log.isLoggable(TAG, Log.DEBUG)) {
				StringBuffer sb = new StringBuffer();
				sb.append("\nUsingAudioCodecs:").append(usingAudioCodecs);
				sb.append("\nUsingDtmfCodecs:").append(usingDtmfCodecs);
				if (usingVideoCodecs != null) {
					sb.append("\nUsingVideoCodecs:").append(usingVideoCodecs);
				}
				sb.append("\nanswerSdp is:\n" + answerSdp);
				sb.append("\n");
				Log.d(TAG, sb.toString());
			}
		}

		return answerSdp;
	}

	/**
	 * Applies the received answer sdp to the offer sdp that was sent and
	 * fills the using codec lists with the codecs agreed by both sides.
	 * 
	 * @param usingAudioCodecs
	 *            out: List of UsingCodec, cleared first
	 * @param usingDtmfCodecs
	 *            out: List of UsingCodec, cleared first
	 * @param usingVideoCodecs
	 *            out: List of UsingCodec, cleared first; null to ignore video
	 * @return true if at least one common audio or video codec was found
	 * @throws SDPException
	 */
	public static boolean useAnswerSdp(SDP offerSdp, SDP answerSdp,
			List usingAudioCodecs, List usingDtmfCodecs, List usingVideoCodecs)
			throws SDPException {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			StringBuffer sb = new StringBuffer();
			sb.append("\n=-=-=-=-=-=-=-=-=-=- useAnswerSdp =-=-=-=-=-=-=-=-=-=-");
			sb.append("\nofferSdp is:\n").append(offerSdp);
			sb.append("\nanswerSdp is:\n" + answerSdp);
			sb.append("\n");
			Log.d(TAG, sb.toString());
		}

		// Output lists are cleared first; the audio and DTMF lists must be non-null.
		usingAudioCodecs.clear();
		usingDtmfCodecs.clear();
		if (usingVideoCodecs != null) {
			usingVideoCodecs.clear();
		}

		int nOfferMD = offerSdp.getMediaDescriptionNumber();
		int nAnswerMD = answerSdp.getMediaDescriptionNumber();
		// The walk follows the offer: each offered format is looked up in the answer, so answer
		// formats never offered are ignored.
		for (int i = 0; i < nOfferMD; i++) {
			MediaDescription offerMD = offerSdp.getMediaDescription(i);
			MediaAnnouncement offerM = offerMD.getMediaAnnouncement();
			String mediaType = offerM.getMediaType();
			String transport = offerM.getTransport();
			// Only the transports and media types the answer builders handle are considered.
			if (!transport.equalsIgnoreCase("RTP/AVP")
					&& !transport.equalsIgnoreCase("RTP/SAVP")
					&& !transport.equalsIgnoreCase("TCP")) {
				continue;
			}
			if (!mediaType.equalsIgnoreCase("audio")
					&& !mediaType.equalsIgnoreCase("video")) {
				continue;
			}

			// Read once per offer m line, then combined with the direction of whichever answer m
			// line the format matches.
			String offerSendRecvMode = searchSendRecvAttr(offerMD, offerSdp);
			int nOfferFormat = offerM.getFormatsNumber();
			for (int j = 0; j < nOfferFormat; j++) {
				String offerFormat = offerM.getFormat(j);
				String fullMime = searchAttr(offerMD, offerSdp, "rtpmap",
						offerFormat);
				if (fullMime == null) {
					fullMime = getDefaultFullMimeNameByStrPt(offerFormat);
				}
				if (fullMime == null) {
					continue;
				}

				/*
				 * Search in answer
				 */
				String offerFmtp = searchAttr(offerMD, offerSdp, "fmtp",
						offerFormat);
				// The offered format is reduced to name, rate and channels; "G.729/8000" searches
				// for G729, 8000, 1, which also matches an answer format 18 without rtpmap through
				// the static table.
				String searchMime = getStandardMimeName(fullMime);
				if (searchMime == null) {
					Log.w(TAG, "skipped unknown mime name:" + fullMime);
					continue;
				}
				int searchClockRate = getClockRate(fullMime);
				int searchChannels = getChannels(fullMime);

				// an answer format with equal fmtp wins, otherwise the first
				// format with the same mime, clock rate and channels
				MediaDescription foundAnswerMD = null;
				String foundAnswerFormat = null;
				// Answer m lines are searched by media type and transport, not by position, so a
				// format can match on any answer line of the same kind.
				for (int k = 0; k < nAnswerMD; k++) {
					MediaDescription answerMD = answerSdp.getMediaDescription(k);
					MediaAnnouncement answerM = answerMD.getMediaAnnouncement();
					if (!answerM.getMediaType().equalsIgnoreCase(mediaType)
							|| !answerM.getTransport().equalsIgnoreCase(
									transport)) {
						continue;
					}
					for (int l = 0, nAnswerFormat = answerM.getFormatsNumber(); l < nAnswerFormat; l++) {
						String answerFormat = answerM.getFormat(l);
						String answerFullMime = searchAttr(answerMD, answerSdp,
								"rtpmap", answerFormat);
						String answerFmtp = searchAttr(answerMD, answerSdp,
								"fmtp", answerFormat);
						if (answerFullMime == null) {
							answerFullMime = getDefaultFullMimeNameByStrPt(answerFormat);
						}
						if (answerFullMime == null) {
							continue;
						}
						String answerStandardMimeName = getStandardMimeName(answerFullMime);
						if (answerStandardMimeName == null
								|| !answerStandardMimeName
										.equalsIgnoreCase(searchMime)) {
							continue;
						}
						if (getClockRate(answerFullMime) != searchClockRate) {
							continue;
						}
						if (getChannels(answerFullMime) != searchChannels) {
							continue;
						}
						// An equal fmtp (null equals null) takes the match even over an earlier
						// candidate, and a later equal fmtp replaces an earlier one; otherwise the
						// first candidate stays.
						if (strEquals(offerFmtp, answerFmtp)) {
							foundAnswerMD = answerMD;
							foundAnswerFormat = answerFormat;
						} else if (foundAnswerMD == null) {
							foundAnswerMD = answerMD;
							foundAnswerFormat = answerFormat;
						}
					}
				}

				if (foundAnswerMD == null) {
					continue;
				}

				MediaAnnouncement foundAnswerM = foundAnswerMD
						.getMediaAnnouncement();
				String answerSendRecvMode = searchSendRecvAttr(foundAnswerMD,
						answerSdp);
				// Offer sendrecv with answer recvonly gives receive = a_recv && b_send = false and
				// send = a_send && b_recv = true, so sendonly.
				String resultSendRecvMode = getOfferSideSendRecvMode(
						offerSendRecvMode, answerSendRecvMode);
				boolean receive = canReceive(resultSendRecvMode);
				boolean send = canSend(resultSendRecvMode);
				String foundAnswerFmtp = searchAttr(foundAnswerMD, answerSdp,
						"fmtp", foundAnswerFormat);
				// The local address comes from the offer and the remote one from the answer, each
				// preferring the media-level c=; either one missing aborts the whole call.
				ConnectionInfo offerConnection = getConnectionInfo(offerMD,
						offerSdp);
				if (offerConnection == null) {
					throw new SDPException("no c=... in offer sdp");
				}
				ConnectionInfo answerConnection = getConnectionInfo(
						foundAnswerMD, answerSdp);
				if (answerConnection == null) {
					throw new SDPException("no c=... in answer sdp");
				}
				// Payload types may differ per direction: this side receives with its offered
				// number and sends with the answer's, so offer 96 and answer 111 for one codec
				// give receivePt 96 and sendPt 111.
				int receivePt;
				try {
					receivePt = Integer.parseInt(offerFormat);
				} catch (NumberFormatException e) {
					throw new SDPException("Not number pt in offer sdp:"
							+ offerFormat);
				}
				int sendPt;
				try {
					sendPt = Integer.parseInt(foundAnswerFormat);
				} catch (NumberFormatException e) {
					throw new SDPException("Not number pt in answer sdp:"
							+ foundAnswerFormat);
				}

				TCPSetup tcpSetup = null;
				boolean isConnectionNew = false;
				// For TCP both SDPs must carry setup and connection; valueOf throws
				// NullPointerException for a missing value, which becomes an SDPException like an
				// unknown name.
				if (transport.equalsIgnoreCase("TCP")) {
					String attrValue = searchAttr(offerMD, offerSdp, "setup",
							null);
					TCPSetup offerSetup;
					try {
						offerSetup = TCPSetup.valueOf(attrValue);
					} catch (IllegalArgumentException e) {
						throw new SDPException(
								"Offer SDP: TCP: wrong value of a=setup:"
										+ attrValue);
					} catch (NullPointerException e) {
						throw new SDPException(
								"Offer SDP: TCP: did not set 'a=setup:...'");
					}
					attrValue = searchAttr(foundAnswerMD, answerSdp, "setup",
							null);
					TCPSetup answerSetup;
					try {
						answerSetup = TCPSetup.valueOf(attrValue);
					} catch (IllegalArgumentException e) {
						throw new SDPException(
								"Answer SDP: TCP: wrong value of a=setup:"
										+ attrValue);
					} catch (NullPointerException e) {
						throw new SDPException(
								"Answer SDP: TCP: did not set 'a=setup:...'");
					}
					attrValue = searchAttr(offerMD, offerSdp, "connection",
							null);
					if (attrValue == null) {
						throw new SDPException(
								"Offer SDP: TCP: did not set 'a=connection:...'");
					}
					boolean isOfferConnectionNew;
					if (attrValue.equalsIgnoreCase("new")) {
						isOfferConnectionNew = true;
					} else if (attrValue.equalsIgnoreCase("existing")) {
						isOfferConnectionNew = false;
					} else {
						throw new SDPException(
								"OfferSDP: TCP: wrong value of a=connection:"
										+ attrValue);
					}
					attrValue = searchAttr(foundAnswerMD, answerSdp,
							"connection", null);
					if (attrValue == null) {
						throw new SDPException(
								"Answer SDP: TCP: did not set 'a=connection:...'");
					}
					boolean isAnswerConnectionNew;
					if (attrValue.equalsIgnoreCase("new")) {
						isAnswerConnectionNew = true;
					} else if (attrValue.equalsIgnoreCase("existing")) {
						isAnswerConnectionNew = false;
					} else {
						throw new SDPException(
								"Answer SDP: TCP: wrong value of a=connection:"
										+ attrValue);
					}

					// the offerer's role follows from the answerer's choice
					if (offerSetup == TCPSetup.active) {
						// Only complementary pairs connect: offer active with answer passive gives
						// active, offer passive with answer active gives passive, offer actpass
						// takes the opposite of the answer's role; every other combination, offer
						// holdconn included, yields holdconn.
						if (answerSetup == TCPSetup.passive) {
							tcpSetup = TCPSetup.active;
						} else {
							tcpSetup = TCPSetup.holdconn;
						}
					} else if (offerSetup == TCPSetup.passive) {
						if (answerSetup == TCPSetup.active) {
							tcpSetup = TCPSetup.passive;
						} else {
							tcpSetup = TCPSetup.holdconn;
						}
					} else if (offerSetup == TCPSetup.actpass) {
						if (answerSetup == TCPSetup.active) {
							tcpSetup = TCPSetup.passive;
						} else if (answerSetup == TCPSetup.passive) {
							tcpSetup = TCPSetup.active;
						} else {
							tcpSetup = TCPSetup.holdconn;
						}
					} else {
						tcpSetup = TCPSetup.holdconn;
					}
					// The connection is new when the offer asked for new; otherwise the answer's
					// choice stands.
					if (isOfferConnectionNew) {
						isConnectionNew = true;
					} else {
						isConnectionNew = isAnswerConnectionNew;
					}
				}

				CryptoAttr offerCrypto = null;
				CryptoAttr answerCrypto = null;
				// For SAVP the first crypto line of the answer m line is taken, then the offer
				// crypto line with the same tag; a parse failure of any kind leaves the pair
				// incomplete.
				if (transport.equalsIgnoreCase("RTP/SAVP")) {
					try {
						for (int l = 0, n = foundAnswerMD.getAttributesNumber(); l < n; l++) {
							Attribute attr = foundAnswerMD.getAttribute(l);
							if ("crypto".equalsIgnoreCase(attr.getName())) {
								answerCrypto = new CryptoAttr(attr.getValue());
								break;
							}
						}
						if (answerCrypto != null) {
							// the offer crypto line with the answered tag
							for (int l = 0, n = offerMD.getAttributesNumber(); l < n; l++) {
								Attribute attr = offerMD.getAttribute(l);
								if ("crypto".equalsIgnoreCase(attr.getName())) {
									CryptoAttr crypto = new CryptoAttr(attr
											.getValue());
									if (crypto.getTag() == answerCrypto
											.getTag()) {
										offerCrypto = crypto;
										break;
									}
								}
							}
						}
					} catch (Throwable e) {
					}
					// Without a readable crypto line in both, there is no key: the format is left
					// out, as the answerer leaves out an m line without usable crypto.
					if (offerCrypto == null || answerCrypto == null) {
						continue;
					}
				}

				// The send packet time is the answer line's a=ptime, or 0 without one;
				// setUsingCodecSendPTime or setUsingCodecSendPTimeBySupportedCodec can fill such
				// zeros.
				int sendPTime = getPTime(foundAnswerMD);
				// Name, rate and channels come from the offer's normalized values; local address
				// and port from the offer line, remote ones from the matched answer line; local
				// fmtp is the offer's, remote fmtp the answer's.
				UsingCodec usingCodec = new UsingCodec(searchMime,
						searchClockRate, searchChannels, receivePt, sendPt,
						offerConnection.getAddress(), offerM.getPort(),
						answerConnection.getAddress(), foundAnswerM.getPort(),
						0, // sendByteRate
						sendPTime, receive, send, offerFmtp, foundAnswerFmtp);
				if (tcpSetup != null) {
					usingCodec.setTCP(tcpSetup, isConnectionNew);
				}
				if (offerCrypto != null && answerCrypto != null) {
					// As in the answer builders, this side's line (here the offer's) goes first
					// and the peer's second.
					usingCodec.setCrypto(offerCrypto, answerCrypto);
				}
				if (mediaType.equalsIgnoreCase("audio")) {
					// Audio is split by name: telephone-event and FRF-DIALED-DIGIT, compared
					// ignoring case, go to the DTMF list, anything else to the audio list.
					if (!searchMime.equalsIgnoreCase("TELEPHONE-EVENT")
							&& !searchMime.equalsIgnoreCase("FRF-DIALED-DIGIT")) {
						usingAudioCodecs.add(usingCodec);
					} else {
						usingDtmfCodecs.add(usingCodec);
					}
				} else if (mediaType.equalsIgnoreCase("video")
						&& usingVideoCodecs != null) {
					usingVideoCodecs.add(usingCodec);
				}
			} // for each of offerMD format
		} // each offerMDs

		boolean result;
		// The result is decided before inactive codecs are removed, so agreed but held streams
		// still report true, while DTMF-only matches report false.
		if (usingAudioCodecs.size() == 0
				&& (usingVideoCodecs == null || usingVideoCodecs.size() == 0)) {
			result = false;
		} else {
			result = true;
		}
		removeInactiveCodecs(usingAudioCodecs);
		removeInactiveCodecs(usingDtmfCodecs);
		if (usingVideoCodecs != null) {
			removeInactiveCodecs(usingVideoCodecs);
		}

		if (Log.isLoggable(TAG, Log.DEBUG)) {
			StringBuffer sb = new StringBuffer();
			sb.append("\nexists common codecs=").append(result);
			sb.append("\nUsingAudioCodecs:").append(usingAudioCodecs);
			sb.append("\nUsingDtmfCodecs:").append(usingDtmfCodecs);
			if (usingVideoCodecs != null) {
				sb.append("\nUsingVideoCodecs:").append(usingVideoCodecs);
			}
			sb.append("\n");
			Log.d(TAG, sb.toString());
		}
		return result;
	}

	/**
	 * Set the sendPTime value for each usingCodec if usingCodec.getSendPTime()
	 * equal zero.
	 * 
	 * @param usingCodecs
	 * @param ptime
	 */
	public static void setUsingCodecSendPTime(List usingCodecs, int ptime) {
		Iterator useItr = usingCodecs.iterator();
		while (useItr.hasNext()) {
			UsingCodec usingCodec = (UsingCodec) useItr.next();
			// Only zero entries are filled, so a value already taken from a=ptime stays; with
			// ptime 20, entries [0, 30] become [20, 30].
			if (usingCodec.getSendPTime() == 0) {
				usingCodec.setSendPTime(ptime);
			}
		}
	}

	private static SupportedCodec findSupportedCodec(
			java.util.List<SupportedCodec> supportedCodecList, String mimeName,
			int clockRate, String localFmtp, boolean isTCP) {
		// The first pass needs mime, clock rate, fmtp (ignoring case, null equal to null) and TCP
		// flag; the second drops the fmtp condition. Channels and crypto type are compared in
		// neither pass.
		Iterator<SupportedCodec> iterator = supportedCodecList.iterator();
		while (iterator.hasNext()) {
			SupportedCodec codec = iterator.next();
			if (codec.getMime().equalsIgnoreCase(mimeName)
					&& codec.getClockRate() == clockRate
					&& strEquals(codec.getFmtp(), localFmtp)
					&& codec.isTCP() == isTCP)
				return codec;
		}
		// no fmtp match, fall back to mime and clock rate only
		iterator = supportedCodecList.iterator();
		while (iterator.hasNext()) {
			SupportedCodec codec = iterator.next();
			if (codec.getMime().equalsIgnoreCase(mimeName)
					&& codec.getClockRate() == clockRate
					&& codec.isTCP() == isTCP)
				return codec;
		}
		return null;
	}

	public static void setUsingCodecSendPTimeBySupportedCodec(
			List<UsingCodec> usingCodecs, List<SupportedCodec> supportedCodecs,
			boolean override) {
		// Either list being null makes the call do nothing.
		if (null == usingCodecs || null == supportedCodecs) {
			return;
		}
		for (UsingCodec uc : usingCodecs) {
			// Without override only codecs whose send packet time is 0 or below are updated; with
			// override every codec with a matching SupportedCodec takes that codec's ptime, which
			// may itself be 0.
			if (uc.getSendPTime() > 0 && override == false) {
				continue;
			}
			SupportedCodec sCodec = findSupportedCodec(supportedCodecs, uc
					.getMime(), uc.getClockRate(), uc.getLocalFmtp(), uc
					.isTCP());
			// A codec with no matching SupportedCodec keeps its current value.
			if (sCodec != null) {
				uc.setSendPTime(sCodec.getPTime());
			}
		}
	}

	public static void setLocalAddress(List<UsingCodec> usingCodecs,
			String host, int port) {
		// Overwrites local host and port on every entry; a null list is ignored.
		if (usingCodecs != null) {
			for (UsingCodec uc : usingCodecs) {
				uc.setLocalHost(host);
				uc.setLocalPort(port);
			}
		}
	}

	private static boolean strEquals(String s1, String s2) {
		// null equals only null; two non-null values compare ignoring case, so "Mode=30" equals
		// "mode=30" but not "mode=30;x".
		return (s1 == null && s2 == null) ? true
				: (s1 == null) ? false : s1.equalsIgnoreCase(s2);
	}

	private static int searchCorrespondingCodec(
			List<SupportedCodec> supportedList, UsingCodec usingCodec) {
		// Matches on mime, ignoring case, and clock rate only, returning the first index; fmtp,
		// channels and transport type are not compared.
		String mime = usingCodec.getMime();
		int rate = usingCodec.getClockRate();
		for (int i = 0, size = supportedList.size(); i < size; i++) {
			SupportedCodec supportedCodec = supportedList.get(i);
			if (supportedCodec.getMime().equalsIgnoreCase(mime)
					&& supportedCodec.getClockRate() == rate) {
				return i;
			}
		}
		return -1;
	}

	public static void orderSupportedCodec(List<SupportedCodec> supportedList,
			List<UsingCodec> usingList) {
		if (usingList == null || supportedList == null) {
			return;
		}
		// Works on a copy so the caller's list is rebuilt in place: matched codecs first in
		// using-list order, then the unmatched rest in original order. Supported [PCMU, PCMA,
		// G729] and using [G729, PCMU] give [G729, PCMU, PCMA].
		List<SupportedCodec> tmp = new ArrayList<SupportedCodec>(supportedList);
		supportedList.clear();
		for (UsingCodec usingCodec : usingList) {
			int index = searchCorrespondingCodec(tmp, usingCodec);
			if (index != -1) {
				SupportedCodec supportedCodec = tmp.get(index);
				// Removing the match from the copy places each SupportedCodec once; a second using
				// entry with the same mime and rate then matches the next such codec or none.
				tmp.remove(index);
				// The preferred payload type becomes the peer's send payload type, so the next
				// buildOfferSdp announces the number the peer uses.
				supportedCodec.setPreferredPt(usingCodec.getSendPt());
				supportedList.add(supportedCodec);
			}
		}
		// Merging the tailing part.
		supportedList.addAll(tmp);
	}

	public static void reorderSupportedCrypto(
			List<SupportedCodec> supportedList, List<UsingCodec> usingList) {
		CryptoAttr.Suite suite = null;
		// The suite comes from the remote crypto line of the first crypto entry in usingList,
		// which must be non-null; with no crypto entry nothing changes.
		for (Iterator itr = usingList.iterator(); itr.hasNext();) {
			UsingCodec uc = (UsingCodec) itr.next();
			if (uc.isCrypto()) {
				CryptoAttr ca = uc.getCryptoRemote();
				suite = ca.getSuite();
				break;
			}
		}
		if (suite != null) {
			for (Iterator itr = supportedList.iterator(); itr.hasNext();) {
				SupportedCodec sc = (SupportedCodec) itr.next();
				// Every crypto SupportedCodec gets that suite moved to the front, which
				// buildOfferSdp then writes as suites[0] in its crypto line.
				if (sc.isCrypto()) {
					CryptoAttr.Suite[] suites = sc.getCryptoSuites();
					CryptoAttr.Suite[] reorderedSuites = reorderSuite(suites, suite);
					sc.updateCryptoSuites(reorderedSuites);
				}
			}
		}
	}

	private static CryptoAttr.Suite[] reorderSuite(CryptoAttr.Suite[] suites,
			CryptoAttr.Suite suite) {
		if (suites == null) {
			throw new IllegalArgumentException("suites is null");
		}
		// The result keeps the input length: the chosen suite goes first, then the others in
		// original order minus the chosen one, so [A, B, C] with B gives [B, A, C].
		CryptoAttr.Suite[] reordered = new CryptoAttr.Suite[suites.length];
		int next = 0;
		reordered[next++] = suite;
		// The next < suites.length test stops the copy once the array is full.
		for (int i = 0; i < suites.length && next < suites.length; i++) {
			if (suites[i] != suite) {
				reordered[next++] = suites[i];
			}
		}
		return reordered;
	}
}
