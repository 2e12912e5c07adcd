package com.oblezo.android.pico.NumberManipulation;

import android.util.Log;
import android.util.Xml;

import com.oblezo.android.infra.AndroidAdapter;

import java.io.FileInputStream;
import java.io.InputStream;

public class XmlNumberManipulationParser {

    private static final String TAG = "XmlNumberManipulationParser";

    public static String xmlfileName;

    static {
        // Resolved once at class load, which needs the adapter's context to be available by then.
        xmlfileName = AndroidAdapter.getContext().getDatabasePath("NumberManipulation.xml").getPath();
    }

    public void parse() {
        try {

            XmlNumberManipulationHandler defaultHandler = new XmlNumberManipulationHandler();

            // The stream is never closed; a missing file is only logged, leaving the data
            // unparsed.
            InputStream inputStream = new FileInputStream(xmlfileName);
            Xml.parse(inputStream, Xml.Encoding.UTF_8, defaultHandler);
        } catch (Exception ex) {
            Log.e(TAG, "" + ex);
        }
    }
}
