/*
 * Loads the number manipulation rules by running a namespace-aware SAX parse of
 * NumberManipulation.xml, stored in the app's database directory, through
 * XmlNumberManipulationHandler; any failure, including a missing file, is only logged.
 */
package com.oblezo.android.pico.NumberManipulation;

import android.util.Log;

import com.oblezo.android.infra.AndroidAdapter;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class XmlNumberManipulationParser {

    private static final String TAG = "XmlNumberManipulationParser";

    public static String xmlfileName;

    static {
        // The path is resolved once at class load, so AndroidAdapter must already hold a context
        // before this class is first used.
        xmlfileName = AndroidAdapter.getContext().getDatabasePath("NumberManipulation.xml").getPath();
    }

    public void parse() {
        try {

            XmlNumberManipulationHandler defaultHandler = new XmlNumberManipulationHandler();

            InputStream inputStream = new FileInputStream(xmlfileName);
            // SAX through javax.xml, which every host has; localName needs a namespace-aware parser.
            InputSource source = new InputSource(inputStream);
            source.setEncoding("UTF-8");
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(source, defaultHandler);
        } catch (Exception ex) {
            Log.e(TAG, "" + ex);
        }
    }
}
