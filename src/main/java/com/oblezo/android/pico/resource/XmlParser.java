/*
 * Reads the stored language.xml with a namespace-aware SAX parser and XmlHandler, which places the
 * parsed strings into ResourceManager. After a parse that yields a language id, it records that id
 * and the device language in Prefs2. It then prints version info and refreshes LanguageManager.
 * Any exception is printed and swallowed, so callers get no failure signal.
 */
package com.oblezo.android.pico.resource;

import android.util.Xml.Encoding;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.language.LanguageManager;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class XmlParser {

	/**
	 * Resolved once at class load from the app database directory.
	 */
	public static String xmlfileName = AndroidAdapter.getContext().getDatabasePath("language.xml").getPath();
	private static final String TAG = "XmlParser";
	

	public enum FileEncoding {
		PL("pl"), EN("en"), OTHER("");


		private final String value;

		FileEncoding(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}

		public static FileEncoding findValue(String value) {
			for (FileEncoding v : values()) {
				if (v.value.equals(value))
					return v;
			}
			return OTHER;
		}
	}

	public void parse(String language) {

		try {
			Encoding encoding = getEncodingByLanguage(language);
			XmlHandler handler = new XmlHandler();
			
			InputStream in = new FileInputStream(xmlfileName);
			// SAX through javax.xml (as miniphone.PIDF does), which every host has; localName
			// needs a namespace-aware parser.
			InputSource source = new InputSource(in);
			// The enum name UTF_8 becomes "UTF-8", the charset name form InputSource takes.
			source.setEncoding(encoding.name().replace('_', '-'));
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(source, handler);
			
			// Null when the file had no file_info element or no language attribute, in which case
			// the preferences stay unchanged.
			if(handler.getLanguageId()!= null) {
				Log.d("LanguageManager", "saving langID: "+ handler.getLanguageId() + ", OS language: " + ResourceManager.getLocalLanguage());
				Prefs2.setString(Prefs2.PF.LAST_LANGUAGE_FILE, handler.getLanguageId());
				Prefs2.setString(Prefs2.PF.LAST_LANGUAGE_LOCAL, ResourceManager.getLocalLanguage());
			}
			ResourceManager.getInstance().printCurrentVersionInfo();
			LanguageManager.getInstance().setCurrentLanguage();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every FileEncoding case, OTHER included, yields UTF_8.
	 */
	private Encoding getEncodingByLanguage(String language) {

		FileEncoding fileEncoding = FileEncoding.findValue(language);
		Encoding encoding = Encoding.UTF_8;
		switch (fileEncoding) {
		case PL:
			encoding = Encoding.UTF_8;
			break;
		case EN:
			encoding = Encoding.UTF_8;
			break;
		case OTHER:
			encoding = Encoding.UTF_8;
			break;

		default:
			break;
		}
		return encoding;

	}

}
