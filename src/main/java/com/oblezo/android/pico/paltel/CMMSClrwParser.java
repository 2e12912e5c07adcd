/*
 * Turns a CMMS login response into the app's CombinedLoginResultWrapper. parse first wires
 * together the SIP, additional and basic configuration objects, then fills them in passes:
 * services, resource allocations, number rules, override lists and finally top-level response
 * attributes. Services are read before resources, so an SSW address given by the call service is
 * kept and a call resource only supplies one when none was given. setCodecs, getCodec and
 * getCodecPriority turn flat "codec.*" service attribute keys into three priority-ordered codec
 * lists: general, 3G and Wi-Fi. Every method is static and no state is kept between calls.
 */
package com.oblezo.android.pico.paltel;

import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiResourceAllocation;
import com.ixlator.android.cmmsclient.api.CmmsApiServiceDefinition;
import com.ixlator.android.cmmsclient.data.ClientVoipPolicyRule;
import com.oblezo.cmms.NumberManipulationRules;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAdditionalClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientVoipPolicyRule;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.ConfigurationVisibility;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.CombinedLoginResultWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CMMSClrwParser {

	/**
	 * Keys looked up either on the response itself or on one of its services; the public ones can
	 * also be read by other classes.
	 */
	public static final String CMS_SIP_UREGISTER_TIMEOUT = "com.ixlator.application.client.sip.unregister.timeout";
	public static final String CMS_SIP_ERRORS = "com.ixlator.application.client.show.sip.errors";
	public static final String CLIP_HEADER_ENABLED = "com.ixlator.feature.clip";
	public static final String CALL_QUALITY_ENABLED = "com.ixlator.application.client.call.quality.enabled";
	public static final String CALL_QUALITY_INTERVAL = "com.ixlator.application.client.call.quality.interval";
	public static final String CALL_QUALITY_MSG_INTERVAL = "com.ixlator.application.client.call.quality.msg.interval";
	public static final String CALL_QUALITY_TRESHOLD = "com.ixlator.application.client.call.quality.treshold";
	public static final String CALL_QUALITY_PACKT_LOSS_LEVEL = "com.ixlator.application.client.call.quality.packet.loss.level";
	public static final String AUTO_STARTUP_MODE = "auto.startup.mode";
	public static final String CMS_SIP_ALG_INVITE_TIMEOUT = "com.ixlator.application.client.sip.alg.invite.timeout";
	
	public static final String LOGIN_BOOT_INTERVAL = "com.ixlator.application.client.login.boot.interval";
	

	private static final String CONNECTION_POLICY = "connection.policy";

	private static final String CALL_DOMAIN = "com.ixlator.cmms.application.call.domain.name";

	private static final String CALL_AUTHEMTICATION_NAME = "com.ixlator.cmms.application.call.authentication.username";
	
	private static final String CALL_PASSWORD = "com.ixlator.cmms.application.call.authentication.password";

	private static final String HOME_COUNTRY_MCC = "com.ixlator.cmms.application.client.home.mcc";

	private static final String CALL_DISPLAY_NAME = "com.ixlator.cmms.application.client.preferences.public.nickname";

	private static final String CALL_SSW_PORT = "com.ixlator.cmms.application.call.ssw.port";

	private static final String CALL_SSW_ADDRESS = "com.ixlator.cmms.application.call.ssw.address";

	private static final String CALL_SSW_TRANSPORT = "com.ixlator.cmms.application.call.transport.type";

	private static final String CALL_USERNAME = "com.ixlator.cmms.application.call.username";
	
	private static final String VIDEO_SERVICE_TYPE = "com.ixlator.cmms.service.video";

	private static final String VIDEO_MODE = "video.mode";

	private static final String SIP_SRC_PORT = "com.ixlator.cmms.application.call.sip.source.port";

	private static final String SRTP_ENABLE = "enable.srtp";

	private static final String SMS_ENABLE = "enable.sms";

	private static final String CODEC = "codec";

	private static final String DTMF = "dtmf.send.mode";

	private static final String CHAT_RESOURCE_TYPE = "com.ixlator.resource.im";

	private static final String CHAT_USERNAME = "com.ixlator.cmms.application.chat.username";

	private static final String CHAT_PASSWORD = "com.ixlator.cmms.application.chat.authentication.password";

	private static final String CHAT_DOMAIN = "com.ixlator.cmms.application.chat.domain.name";
	
	private static final String CALL_SERVICE_TYPE = "com.ixlator.cmms.service.call";
	
	private static final String CHAT_SERVICE_TYPE = "com.ixlator.cmms.service.chat";
	
	private static final String STUN_RESOURCE_TYPE = "com.ixlator.resource.voip.stun";
	
	private static final String STUN_SIP = "com.ixlator.stun.sip.enabled";
	
	private static final String STUN_RTP = "com.ixlator.stun.rtp.enabled";
	
	private static final String STUN_TIMEOUT = "com.ixlator.stun.timeout";
	
	private static final String STUN_SETTING = "com.ixlator.stun.setting";

    private static final String CALL_INTERCEPTION_ENABLED = "enable.call.interception";
 

	private static final String CALL_RESOURCE_TYPE = "com.ixlator.resource.voip.sbc";
 

    private static final String CALL_REGISTRATION_EXPIRES = "sip.register.expires";
		
	//Codec attribute key suffixes
	private static final String ATTRIBUTE = "attributes";
	/**
	 * Together with ATTRIBUTE, matched with endsWith on codec keys: codec.pcmu.attributes holds a
	 * codec's description and codec.pcmu.priority its rank.
	 */
	private static final String PRIORITY = "priority";
	
	//Supported Networks
	private static final String THREE_G = "3g";
	/**
	 * Second key segment that marks a codec key as network specific, as in
	 * codec.wifi.pcmu.priority; any other second segment is taken as the codec name and the codec
	 * goes to the general list.
	 */
	private static final String WIFI = "wifi";
	
	
	
	

	/**
	 * Parse the login response.
	 *
	 * @param calr The login response.
	 * @return The parsed model to application.
	 */
	public static CombinedLoginResultWrapper parse(CmmsApiLoginResponse calr) {

        // The objects are linked before being filled, so the later setters on sc and cc reach the
        // returned wrapper through acc and clrw.
        CombinedLoginResultWrapper clrw = new CombinedLoginResultWrapper();
        BAdditionalClientConfiguration acc = new BAdditionalClientConfiguration();
        BSipConfiguration sc = new BSipConfiguration();
        BSimplifiedBasicClientConfiguration cc =  new BSimplifiedBasicClientConfiguration();
	    acc.setSc(sc);
	    // getFv sets every visibility field it covers to READ_ONLY_HIDDEN.
	    acc.setFv(getFv());
        
        List<BClientVoipPolicyRule> vpr = new ArrayList<BClientVoipPolicyRule>();
        // Each policy rule is copied field by field (MCC, MNC, Wi-Fi, mobile data) into the
        // distribution type.
        for (ClientVoipPolicyRule n: calr.getVoipPolicyRules()){
        	vpr.add(new BClientVoipPolicyRule(n.getMcc(), n.getMnc(), n.getWifi(), n.getMobileData()));
        }
        acc.setVpr(vpr);
        cc.setEci(true);
        clrw.setAcc(acc);
        clrw.setCc(cc);
        clrw.setEka(false);
		
		for (CmmsApiServiceDefinition s : calr.getServices()) {
            // A service type matching none of the three constants is ignored; if two services
            // share a type, the later one overwrites what the earlier one wrote.
            if(s.getServiceType().equals(CALL_SERVICE_TYPE)) {
            	sc.setUn(s.getAttribute(CALL_USERNAME));
            	sc.setAn(s.getAttribute(CALL_AUTHEMTICATION_NAME));
            	sc.setDn(s.getAttribute(CALL_DOMAIN));
            	sc.setAp(s.getAttribute(CALL_PASSWORD));
            	// The SSW address is taken from the call service only when present, and then port
            	// and transport are parsed with it: the port must be a decimal number and the
            	// transport the exact name of a TransportType constant, or the exception leaves
            	// parse. When absent, the resource loop below supplies all three.
            	if (s.getAttribute(CALL_SSW_ADDRESS) != null) {
            		sc.setSsa(s.getAttribute(CALL_SSW_ADDRESS));
	            	sc.setSsp(Integer.valueOf(s.getAttribute(CALL_SSW_PORT)));
	            	sc.setSst(TransportType.valueOf(s.getAttribute(CALL_SSW_TRANSPORT)));
            	}
            	// These service values are passed on as raw strings under the client's own key
            	// names.
            	clrw.setAttribute("sip.src.port", s.getAttribute(SIP_SRC_PORT));
            	clrw.setAttribute("srtp.enabled", s.getAttribute(SRTP_ENABLE));
            	clrw.setAttribute("com.upc.pcs.sip.alg.invite.timeout", s.getAttribute(CMS_SIP_ALG_INVITE_TIMEOUT));
            	// The DTMF value must be the exact name of a DtmfSendMode constant; unlike the
            	// settings below, it has no surrounding try.
            	cc.setDsm(DistributionEnums.DtmfSendMode.valueOf(s.getAttribute(DTMF)));

                // Registration expiry, connection policy and auto-startup mode are optional: a
                // missing or unparsable value is swallowed and that setting stays as it was.
                try {
                    sc.setRe(Integer.valueOf(s.getAttribute(CALL_REGISTRATION_EXPIRES)));
                }catch (Throwable e){

                }
            	// setCodecs reads the codec keys of this same call service and replaces cc's three
            	// codec lists.
            	setCodecs(s, cc);

                try {
                    cc.setCpl(DistributionEnums.ConnectionPolicy.valueOf(s.getAttribute(CONNECTION_POLICY)));
                }catch (Throwable e){

                }
                clrw.setAttribute("call.interception.enabled", s.getAttribute(CALL_INTERCEPTION_ENABLED));
                try {
                    // clrw.getCc() is the cc set above, so this is the same object.
                    clrw.getCc().setAsm(DistributionEnums.AutoStartupMode.valueOf(s.getAttribute(AUTO_STARTUP_MODE)));
                }catch (Throwable e){

                }

            }else if(s.getServiceType().equals(CHAT_SERVICE_TYPE)) {
            	clrw.setAttribute("com.oblezo.xmpp.jid", s.getAttribute(CHAT_USERNAME));
            	clrw.setAttribute("com.oblezo.xmpp.domain", s.getAttribute(CHAT_DOMAIN));
            	clrw.setAttribute("com.oblezo.xmpp.password", s.getAttribute(CHAT_PASSWORD));
            	// The presence priority is fixed at "25" rather than read from the service.
            	clrw.setAttribute("com.oblezo.xmpp.presence.priority.android", "25");
            	// The enable.sms value is stored under the key SMS.send.mode.
            	clrw.setAttribute("SMS.send.mode", s.getAttribute(SMS_ENABLE));
            }
            else if(s.getServiceType().equals(VIDEO_SERVICE_TYPE)) {
            	clrw.setAttribute("video.setting", s.getAttribute(VIDEO_MODE));
            }
        }
        
        // The null check on sc.getSsa() below depends on this loop running after the services
        // loop.
        for (CmmsApiResourceAllocation r : calr.getResources()) {
        	if (r.getResourceType().equals(CALL_RESOURCE_TYPE)){
        		// Only the first call resource with a non-null IP fills the SSW fields, and only
        		// if the call service gave no address; its protocol must be the exact name of a
        		// TransportType constant.
        		if (sc.getSsa() == null) {
	        		sc.setSsa(r.getIp());
	
	            	sc.setSsp(r.getPort());
	
	            	sc.setSst(TransportType.valueOf(r.getProtocol()));
        		}
        	}else if(r.getResourceType().equals(CHAT_RESOURCE_TYPE)) {
        		clrw.setAttribute("com.oblezo.xmpp.host", r.getIp());
        		clrw.setAttribute("com.oblezo.xmpp.port", String.valueOf(r.getPort()));
        		// Exact, case-sensitive match: "TLS" gives "true", and any other protocol, "tls"
        		// included, gives "false".
        		if(r.getProtocol().equals("TLS")) {
        			clrw.setAttribute("com.oblezo.xmpp.tls.enabled", String.valueOf(true));
        		} else {
        			clrw.setAttribute("com.oblezo.xmpp.tls.enabled", String.valueOf(false));
        		}
        	}else if (r.getResourceType().equals(STUN_RESOURCE_TYPE)){
        		clrw.setAttribute("stun_host", r.getIp());
        		clrw.setAttribute("stun_port", String.valueOf(r.getPort()));
        		// STUN timeout, setting and SIP/RTP flags are per-resource attributes copied as
        		// strings.
        		clrw.setAttribute("stun_timeout", r.getAttribute(STUN_TIMEOUT));
        		clrw.setAttribute("stun_setting", r.getAttribute(STUN_SETTING));
        		clrw.setAttribute("stun_sip", r.getAttribute(STUN_SIP));
        		clrw.setAttribute("stun_rtp", r.getAttribute(STUN_RTP));
        	}
        }
        
        List<NumberManipulationRules> nmr = new ArrayList<>();
		// Each rule's regular expression, characters to remove and prefix to add are copied
		// unchanged into the client type.
		for(com.ixlator.android.cmmsclient.data.NumberManipulationRules n : calr.getNmr()){
			nmr.add(new NumberManipulationRules(n.getRegularExpression(), n.getCharactersToRemove(), n.getPrefixToAdd()));
		}
        cc.setNmr(nmr);
        
        // Copying into HashSets drops duplicate entries and does not keep the response's order.
        Set<String> overrideVoipList = new HashSet<>();
        for(String n : calr.getOverrideVoipList()) {
        	overrideVoipList.add(n);
        }
        cc.setOvl(overrideVoipList);
        
        Set<String> overrideMobileList = new HashSet<>();
        for(String n : calr.getOverrideMobileList()) {
        	overrideMobileList.add(n);
        }
        cc.setOml(overrideMobileList);
        
        // A fixed maximum app log level of "1", not taken from the response.
        clrw.setAttribute("com.oblezo.apploglevel.maximum", "1");
        
        // These keys come from the response's own attributes, not from any service.
        clrw.setAttribute("clip.header.enabled", calr.getAttribute(CLIP_HEADER_ENABLED));
        clrw.setAttribute("home.country.mcc", calr.getAttribute(HOME_COUNTRY_MCC));
        clrw.setAttribute("com.upc.pcs.show.sip.errors", calr.getAttribute(CMS_SIP_ERRORS));
        clrw.setAttribute("com.upc.pcs.sip_unregister_timeout", calr.getAttribute(CMS_SIP_UREGISTER_TIMEOUT));
        clrw.setAttribute("call.quality.enabled", calr.getAttribute(CALL_QUALITY_ENABLED));
        clrw.setAttribute("call.quality.interval", calr.getAttribute(CALL_QUALITY_INTERVAL));
        clrw.setAttribute("call.quality.msg.interval", calr.getAttribute(CALL_QUALITY_MSG_INTERVAL));
        clrw.setAttribute("call.quality.treshold", calr.getAttribute(CALL_QUALITY_TRESHOLD)); 
        clrw.setAttribute("call.quality.packet.loss.level", calr.getAttribute(CALL_QUALITY_PACKT_LOSS_LEVEL));
        clrw.setAttribute("com.upc.user.display.name", calr.getAttribute(CALL_DISPLAY_NAME));

        // Stored under the literal key "LOGIN_BOOT_INTERVAL", not under the constant's value.
        clrw.setAttribute("LOGIN_BOOT_INTERVAL", calr.getAttribute(LOGIN_BOOT_INTERVAL));
        return clrw;
    }
	
	private static ConfigurationVisibility getFv() {
		ConfigurationVisibility fv = new ConfigurationVisibility();
		fv.setUv(DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN);
		fv.setAnv(DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN);
		fv.setApv(DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN);
		fv.setDnv(DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN);
		fv.setSsav(DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN);
		fv.setSspv(DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN);
		fv.setSstv(DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN);
		
		return fv;
	}
	
	/**
	 * Pairs each "codec…attributes" key with the "codec…priority" key of the same network segment
	 * and name, and inserts the parsed codec into that network's list. Each codec list has a
	 * parallel priority list that getCodecPriority keeps ascending. The codec is inserted at the
	 * same index, so both lists grow in step and codecs end up ordered by ascending priority. The
	 * three lists always replace cc's, even when empty.
	 */
	private static void setCodecs(CmmsApiServiceDefinition service, BSimplifiedBasicClientConfiguration cc) {
		ArrayList<BCodec> codecsGeneral = new ArrayList<BCodec>();
		ArrayList<BCodec> codecs3g = new ArrayList<BCodec>();
		ArrayList<BCodec> codecsWifi = new ArrayList<BCodec>();
		
		ArrayList<Integer> codecsPrioritiesGeneral = new ArrayList<Integer>();
		ArrayList<Integer> codecsPrioritiesWifi = new ArrayList<Integer>();
		ArrayList<Integer> codecsPriorities3g = new ArrayList<Integer>();
		
		Collection<String> values = service.getAttributes().keySet();
		
		// Every attributes key scans all keys again to find its priority key, so the work grows
		// with the square of the attribute count.
		for (String codecStr : values) {

			if (codecStr.startsWith(CODEC) && codecStr.endsWith(ATTRIBUTE)) {
				BCodec codec = getCodec(service.getAttribute(codecStr));

				String codecType = null;
				String codecName = null;
				// Example: codec.wifi.g729.attributes splits into codec, wifi, g729, attributes,
				// giving type wifi and name g729. codec.pcmu.attributes gives type and name both
				// pcmu, so a general codec matches only a priority key with that same single
				// segment.
				String[] codecArr = codecStr.split("\\.");	//dot must be replaced by \\
				codecType = codecArr[1];
				// Check if it is separated by network
				if(codecType.equals(THREE_G) || codecType.equals(WIFI)) {
					codecName = codecArr[2];
				} else {
					codecName = codecArr[1];
				}

				for (String priorityStr : values) {
					if (priorityStr.startsWith(CODEC) && priorityStr.endsWith(PRIORITY)) {
						String priorityType = null;
						String priorityName = null;
						String[] priorityArr = priorityStr.split("\\.");
						priorityType = priorityArr[1];
						// Check if it is separated by network
						if (priorityType.equals(THREE_G) || priorityType.equals(WIFI)) {
							priorityName = priorityArr[2];
						} else {
							priorityName = priorityArr[1];
						}
						// Both type and name must match, so codec.wifi.pcmu.priority never ranks
						// codec.pcmu.attributes or codec.3g.pcmu.attributes.
						if (codecType.equals(priorityType) && codecName.equals(priorityName)) {
							if (codecType.equals(THREE_G)) {
								// The returned index is where the priority was placed in
								// codecsPriorities3g; using it for codecs3g keeps the two lists
								// aligned.
								int priority = getCodecPriority(codecsPriorities3g, service.getAttribute(priorityStr));
								// An unparsable priority returns Integer.MIN_VALUE here, and the
								// codec is then skipped.
								if (priority >= 0) {
									codecs3g.add(priority, codec);
								}
							} else if (codecType.equals(WIFI)) {
								int priority = getCodecPriority(codecsPrioritiesWifi, service.getAttribute(priorityStr));
								if (priority >= 0) {
									codecsWifi.add(priority, codec);
								}
							} else {
								int priority = getCodecPriority(codecsPrioritiesGeneral, service.getAttribute(priorityStr));
								if (priority >= 0) {
									codecsGeneral.add(priority, codec);
								}
							}
						}
					}
				}
			}

		}

		cc.setCpWifi(codecsWifi);
		cc.setCp3G(codecs3g);
		cc.setCp(codecsGeneral);
	}

	/**
	 * Parses "mime, payload type, ptime, fmtp". For example, "PCMU/8000, 0, 20, null" gives cdc
	 * PCMU/8000, pt 0 and ptm 20, and sets no pr because the literal "null" is skipped. Fewer than
	 * four fields, a non-numeric number or a null string throws, and the method returns null.
	 */
	private static BCodec getCodec(String codecStr) {
		BCodec codec = null;
		
		try {
			String supportedCodecFields[];
			supportedCodecFields = codecStr.split(",");
			codec = new BCodec();
			String fullMime = supportedCodecFields[0].trim();
			int preferredPt = Integer.parseInt(supportedCodecFields[1].trim());
			int pTime = Integer.parseInt(supportedCodecFields[2].trim());
			String fmtp = supportedCodecFields[3].trim();				
			codec.setCdc(fullMime);
			codec.setPt(preferredPt);
			codec.setPtm(pTime);
			if (!fmtp.equals("null")) {
				codec.setPr(fmtp);
			}
		} catch (Throwable e) {
			codec = null;
		}

		return codec;
	}
	
	/**
	 * Inserts the new priority before the first stored value greater than it, keeping the list
	 * ascending; equal values go after the existing ones. Example: inputs 5, 1, 3 return indices
	 * 0, 0, 1 and leave the list [1, 3, 5]. A null or non-numeric string returns Integer.MIN_VALUE
	 * and leaves the list unchanged.
	 */
	private static int getCodecPriority(ArrayList<Integer> codecsPriorities, String priorityStr) {
		int newPriority = Integer.MIN_VALUE;
		int index = 0;
		
		try {
			newPriority = Integer.valueOf(priorityStr);
			for (Integer priority : codecsPriorities) {
				if (priority > newPriority) {
						break;
				}
				index++;
			}
			codecsPriorities.add(index, newPriority);
		} catch (Throwable e) {
			index = Integer.MIN_VALUE;
		}
		
		return index;
	}
	
}
