/*
 * Smack packet extension for a shared location, sent as one empty ac-location element whose name,
 * latitude and longitude attributes carry all the data. It is built from values when sending, or
 * from a parser when receiving. getContentSharingMessageDetails turns it into the same details
 * type that shared content uses. All fields are final.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.android.pico.contentsharing.ContentType;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class LocationMessageExtention implements PacketExtension {

	private final String name;
	private final double latitude;
	private final double longitude;
	
	public LocationMessageExtention(String name, double latitude, double longitude) {
		super();
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
	}


	
	/**
	 * Expects at least two entries, as in the array that ContentSharingMessageDetails.getLocation
	 * returns.
	 */
	public LocationMessageExtention(double[] location) {
		super();
		this.name = "";
		this.latitude = location[0];
		this.longitude = location[1];
	}
	
	
	public LocationMessageExtention(double latitude, double longitude) {
		super();
		this.name = "";
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	
	/**
	 * Reads attributes at the parser's current position, so the parser must sit on the element's
	 * start tag. A missing or non-numeric coordinate makes Double.parseDouble throw out of the
	 * constructor.
	 */
	public LocationMessageExtention(XmlPullParser parser) {		
		super();		
		name = parser.getAttributeValue("", "name");
		latitude = Double.parseDouble(parser.getAttributeValue("", "latitude"));
		longitude = Double.parseDouble(parser.getAttributeValue("", "longitude"));
	}
	
	
	public ContentSharingMessage.ContentSharingMessageDetails getContentSharingMessageDetails(){
		return new ContentSharingMessage.ContentSharingMessageDetails(latitude + "@" + longitude, name, ContentType.LOCATION);
	}
	
	@Override
	public String getElementName() {
		return "ac-location";//location
	}

	@Override
	public String getNamespace() {
		return "urn:ixlator:xmpp:location";
	}

	@Override
	public String toXML() {
		return	"<" + getElementName() 
				+ " xmlns=\"" + getNamespace() + "\""
				+ " name=\"" + StringUtils.escapeForXML(name) + "\""
				+ " latitude=\"" + latitude + "\""
				+ " longitude=\"" + longitude + "\""				
				+ " />";
	}

		
	public String getName() {
		return name;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	
}
