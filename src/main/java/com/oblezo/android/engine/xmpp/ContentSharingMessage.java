/*
 * Smack packet extension that shares content by reference. ContentSharingMessageDetails holds a
 * content id, an access token and a ContentType. toXML writes them as three children of an x
 * element in the oob namespace, and the parser constructor reads them back into a new details
 * object. Locations reuse the same details type by packing latitude and longitude into contentId
 * as "lat@lon", which getLocation splits again. The getters on the message read the details object
 * directly, so they need one of the two constructors to have set it.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.android.pico.contentsharing.ContentType;

import java.io.IOException;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Out-of-band content reference sent as <x xmlns="urn:ixlator:xmpp:oob"> with contentId,
 * accessToken and desc children.
 */
public class ContentSharingMessage implements PacketExtension {

	private static final String contentIdKey = "contentId";
	private static final String accessTokenKey = "accessToken";
	private static final String descriptionKey = "desc";

	private ContentSharingMessageDetails contentSharingMessageDetails;
	
	public ContentSharingMessageDetails getContentSharingMessageDetails() {
		return contentSharingMessageDetails;
	}


	public ContentSharingMessage(ContentSharingMessageDetails contentSharingMessageDetails) {
		this.contentSharingMessageDetails = contentSharingMessageDetails;
	}

	public ContentSharingMessage(XmlPullParser parser) {
		parse(parser);
	}

	public static class ContentSharingMessageDetails {

		public ContentSharingMessageDetails(String contentId, String accessToken, ContentType description){
			this.contentId = contentId;
			this.accessToken = accessToken;
			this.description = description;
		}
		
		public ContentSharingMessageDetails(double lattitude, double longitude){
			contentId = lattitude + "@" + longitude;
			accessToken = "";
			description = ContentType.LOCATION;
		}
		
		/**
		 * The ContentType comes from contentId through extToContentType; the description string is
		 * not used.
		 */
		public ContentSharingMessageDetails(String contentId, String accessToken, String description){
			this.contentId = contentId;
			this.accessToken = accessToken;
			this.description = ContentType.extToContentType(contentId);
		}
		
		/**
		 * Used by parse, which fills the fields as the matching end tags arrive.
		 */
		public ContentSharingMessageDetails() {
			
		}
		
		private String contentId;
		private String accessToken;
		private ContentType description;
		/**
		 * Public, and neither toXML nor parse writes or reads it.
		 */
		public long recordId;		
		
		public String getContentId() {
			return contentId;
		}		
		public String getAccessToken() {
			return accessToken;
		}		
		public ContentType getDescription() {
			return description;
		}
		
		public void setContentId(String contentId) {
			this.contentId = contentId;
		}
		
		public void setAccessToken(String accessToken) {
			this.accessToken = accessToken;
		}
		
		public void setDescription(ContentType description) {
			this.description = description;
		}
		
		/**
		 * Uses the same StringToContentType conversion that parse applies to the desc element.
		 */
		public void setDescription(String description) {
			this.description = ContentType.StringToContentType(description);
		}
		
		public double[] getLocation(){
			double [] res = {0,0};
			
			if (contentId != null){
				String[] locs =contentId.split("@"); 
				if (locs.length == 2)
					try{
						res[0] = Double.parseDouble(locs[0]);
						res[1] = Double.parseDouble(locs[1]);
					} catch (Throwable ex){					
					}
			}
			
			return res;						
		}
	}
	
	@Override
	public String getElementName() {
		return "x";// content sharing
	}

	@Override
	public String getNamespace() {
		return "urn:ixlator:xmpp:oob";
	}

	@Override
	public String toXML() {
		String xmlStart = "<" + getElementName() + " xmlns=\"" + getNamespace()
				+ "\">";

		// contentId and accessToken are escaped; the description goes in through plain string
		// concatenation, and parse turns it back with StringToContentType.
		String xmlFileId = "<" + contentIdKey + ">"
				+ StringUtils.escapeForXML(contentSharingMessageDetails.contentId) 
				+ "</" + contentIdKey + ">";
		String xmlAccessToken = "<" + accessTokenKey + ">"
				+ StringUtils.escapeForXML(contentSharingMessageDetails.accessToken) 
				+ "</" + accessTokenKey + ">";
		String xmlDescription = "<" + descriptionKey + ">"
				+ contentSharingMessageDetails.description 
				+ "</" + descriptionKey + ">";

		String xmlEnd = "</" + getElementName() + ">";

		return xmlStart + xmlFileId + xmlAccessToken + xmlDescription + xmlEnd;
	}

	public String getContentId() {
		return contentSharingMessageDetails.contentId;
	}
	
	public String getAccessToken() {
		return contentSharingMessageDetails.accessToken;
	}
	
	public ContentType getDescription() {
		return contentSharingMessageDetails.description;
	}
	
	private void parse(final XmlPullParser parser) {
		try {
			int eventType = parser.getEventType();
			String tagname = null;
			String text = null;
			// The text is never reset, so an element with no text takes the last TEXT seen before
			// it. Example: a contentId element holding "a" followed by an empty accessToken
			// element sets both fields to "a". A parser error ends the loop quietly and keeps the
			// partial result, and the details stay null if no x start tag was seen.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				tagname = parser.getName();

				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (tagname.equalsIgnoreCase(getElementName())) {
						contentSharingMessageDetails = new ContentSharingMessageDetails();
					}
					break;
				case XmlPullParser.END_TAG:
					if (tagname.equalsIgnoreCase(contentIdKey)) {
						contentSharingMessageDetails.contentId = text;
					}
					else if (tagname.equalsIgnoreCase(accessTokenKey)) {
						contentSharingMessageDetails.accessToken = text;
					}
					else if (tagname.equalsIgnoreCase(descriptionKey)) {
						contentSharingMessageDetails.description = ContentType.StringToContentType(text);
					}
					// Returning at the closing x leaves the parser on that end tag so Smack can
					// carry on parsing the enclosing packet.
					if (tagname.equalsIgnoreCase(getElementName())) {
						return;
					}
					break;
				case XmlPullParser.TEXT:
					text = parser.getText();
					break;
				}

				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
	}
}
