/*
 * Builds a StringManagerObject from a language file as SAX events arrive. A file_info start
 * creates the object. Each id element becomes one string keyed by its string_name attribute. Each
 * array element gathers its item texts into a list under its own string_name. Closing file_info
 * hands the object to ResourceManager and saves it. currentID links an element's start to its end,
 * and stringBuffer gathers text only while an id or item is open. A file_info start must come
 * before any id or array ends, since those ends write into stringManagerObject.
 */
package com.oblezo.android.pico.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlHandler extends DefaultHandler {

	/**
	 * Prefix marking a value whose surrounding whitespace must be kept; cleanBufferValue removes
	 * the marker instead of trimming.
	 */
	private static final String NO_TRIM = "{NO_TRIM}";
	private String currentID = null;
	private String currentValue = null;
	private StringBuffer stringBuffer = null;
	private List<String> arrayBuffer = null;
	private StringManagerObject stringManagerObject;
	private String languageId;
	
	public String getLanguageId() {
		return languageId;
	}

    //Enum used for setting current sector in Sax parser
	public enum XmlTags {
		VALUE_DOMAIN_ID("domain_id"), VALUE_LANGUAGE("language"), VALUE_OS("os"), VALUE_VERSION(
				"version"), TAG_OTHER(""), TAG_ID("id"), TAG_ARRAY("array"), TAG_ARRAY_ITEM(
				"item"), TAG_FILE_INFO("file_info"), VALUE_STRING_NAME(
				"string_name");
		
				
		private final String value;

		XmlTags(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
		

		/**
		 * Linear scan over the constants; any unmatched name falls back to TAG_OTHER, which both
		 * element handlers ignore.
		 */
		public static XmlTags findValue(String value){
			for (XmlTags v : values()) {
				if (v.value.equals(value))
					return v;
			}
			return TAG_OTHER;			
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		XmlTags xmlTag = XmlTags.findValue(localName);
		switch (xmlTag) {
		case TAG_ID:
			// If the string_name attribute is absent, currentID is null and the matching end skips
			// storing the value.
			currentID = attributes.getValue(XmlTags.VALUE_STRING_NAME.getValue());
			stringBuffer = new StringBuffer();
			break;
		case TAG_ARRAY:
			currentID = attributes
					.getValue(XmlTags.VALUE_STRING_NAME.getValue());
			arrayBuffer = new ArrayList<String>();
			break;
		case TAG_ARRAY_ITEM:
			stringBuffer = new StringBuffer();
			break;
		case TAG_FILE_INFO:
			stringManagerObject = new StringManagerObject();
			stringManagerObject.setDomainID(attributes.getValue(XmlTags.VALUE_DOMAIN_ID.getValue()));
			languageId = attributes.getValue(XmlTags.VALUE_LANGUAGE.getValue());
			stringManagerObject.setLanguageID(languageId);
			// The version attribute is read as an integer; domain and language are stored as raw
			// strings.
			stringManagerObject.setVersion(Integer.valueOf(attributes.getValue(XmlTags.VALUE_VERSION.getValue())));
			break;
		default:
			break;
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		XmlTags xmlTag = XmlTags.findValue(localName);
		switch (xmlTag) {
		case TAG_ID:
			if (currentID != null) {
				currentValue = cleanBufferValue(stringBuffer.toString());
				HashMap<String,String> hashMapList = stringManagerObject.getStringList();
				hashMapList.put(currentID, currentValue);
				stringManagerObject.setStringList(hashMapList);
				currentID = null;
				currentValue = null;
			}
			// Dropping the buffer stops characters() from collecting text between elements.
			stringBuffer = null;
			break;
		case TAG_ARRAY:
			if (currentID != null) {
				HashMap<String,List<String>> hashMapList = stringManagerObject.getStringArrayList();
				hashMapList.put(currentID, arrayBuffer);
				stringManagerObject.setStringArrayList(hashMapList);
				currentID = null;
				currentValue = null;
			}
			arrayBuffer = null;
			break;
		case TAG_ARRAY_ITEM:
			// Items are kept only inside an array that had a string_name; otherwise their text is
			// discarded.
			if (currentID != null) {
				String itemValue = cleanBufferValue(stringBuffer.toString());
				arrayBuffer.add(itemValue);
			}
			break;
		case TAG_FILE_INFO:
			// The finished object is handed over only when file_info closes, after all its strings
			// and arrays are filled.
			ResourceManager.getInstance().setCurrentSto(stringManagerObject);
			ResourceManager.getInstance().saveSto();
			break;
		default:
			break;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Text can arrive in several chunks per element, so each chunk is appended. Newline,
		// carriage return and tab characters are dropped, but spaces are kept; for example "\n
		// Hello\n" buffers "  Hello".
		if (stringBuffer != null) {
			for (int i = start; i < start + length; i++) {
				String value = String.valueOf(ch[i]).toLowerCase();
				if (!value.startsWith("\n") && !value.startsWith("\r")
						&& !value.startsWith("\t")) {
					stringBuffer.append(ch[i]);
				}
			}
		}
	}

    /**
     * For example, "{NO_TRIM} a " returns " a ", while " a " returns "a". replace removes every
     * occurrence of the marker, not just the leading one.
     */
    public String cleanBufferValue(String value){
        if(value.startsWith(NO_TRIM)){
            return  value.replace(NO_TRIM, "");
        }else{
            return value.trim();
        }
    }

}
