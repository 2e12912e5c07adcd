/*
 * Lists RCS capabilities, each as a readable description plus the name and value of a SIP Contact
 * header parameter. RcsOptionsClient writes the account's capabilities as such parameters into an
 * outgoing OPTIONS request. It maps the parameters of a 2xx response back to constants by
 * comparing both name and value, ignoring case.
 */
package com.oblezo.miniphone.rcs;

public enum RcsCapability {
	TAG_OMA_IM (
			"OMA IM",
			"+g.oma.sip-im", 
			""
			), 
	TAG_3GPP_VIDEO_SHARE(
			"3GPP video share",
			"+g.3gpp.cs-voice", 
			""
			),  
	TAG_3GPP_IMAGE_SHARE(
			"3GPP image share",
			"+g.3gpp.iari-ref", 
			"\"urn%3Aurn-7%3A3gpp-application.ims.iari.gsma-is\"" // URL encoded: "urn:urn-7:3gpp-application.ims.iari.gsma-is"
			), 	
	TAG_3GPP_IMAGE_SHARE_RCS2(
			"3GPP image share RCS 2.0",
			"+g.3gpp.app_ref", 
			"\"urn%3Aurn-7%3A3gpp-application.ims.iari.gsma-is\"" // URL encoded: "urn:urn-7:3gpp-application.ims.iari.gsma-is"
			), 	
	/**
	 * Shares its parameter name with TAG_3GPP_IMAGE_SHARE, so only the value tells the two apart
	 * when a response is matched.
	 */
	TAG_RCSE(
			"RCS-e feature",
			"+g.3gpp.iari-ref", 
			""
			), 	
	TAG_RCSE_IMAGE_SHARE(
			"RCS-e image share",
			"urn%3Aurn-7%3A3gpp-application.ims.iari.gsma-is", 
			""
			), 	
	TAG_RCSE_CHAT(
			"RCS-e chat",
			"urn%3Aurn-7%3A3gpp-application.ims.iari.rcse.im", 
			""
			), 	
	TAG_RCSE_FILE_TRANSFER(
			"RCS-e file transfer",
			"urn%3Aurn-7%3A3gpp-application.ims.iari.rcse.ft", 
			""
			),  	
	TAG_RCSE_PRESENCE_DISCOVERY(
			"RCS-e presence discovery",
			"urn%3Aurn-7%3A3gpp-application.ims.iari.rcse.dp", 
			""
			),  		
	TAG_RCSE_SOCIAL_PRESENCE(
			"RCS-e social presence",
			"urn%3Aurn-7%3A3gpp-application.ims.iari.rcse.sp", 
			""
			),  		
	TAG_RCSE_EXTENSION(
			"RCS-e extension",
			"urn%3Aurn-7%3A3gpp-application.ims.iari.rcse", 
			""
			);  	
			
	private String description;
	/**
	 * Contact parameter name, written into requests and matched against response parameters.
	 */
	private String name;
	/**
	 * Parameter value, compared ignoring case during matching; where encoding is needed it is
	 * stored already URL-encoded.
	 */
	private String value;
	RcsCapability(String description, String name, String value) {
		this.description = description;
		this.name = name;
		this.value = value;
	}
	/**
	 * Returns the description.
	 * @return String
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the name.
	 * @return String
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the value.
	 * @return String
	 */
	public String getValue() {
		return value;
	}

}
