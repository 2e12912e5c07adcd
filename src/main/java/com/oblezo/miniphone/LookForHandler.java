package com.oblezo.miniphone;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/*
    SAX handler that tracks the current element path and forwards
    events to the given element paths
*/
class LookForHandler extends DefaultHandler {

    /**
     * Stack of element names from the root down to the current element. Every path holder sees the
     * same list.
     */
    final List<String> currentPath = new ArrayList<String>();
    final SaxElementPath[] seps;

    LookForHandler(SaxElementPath sep) { seps = new SaxElementPath[] {sep}; }
    LookForHandler(SaxElementPath[] _seps) { seps = _seps; }

    public void characters(char[] ch, int start, int length) {
        // forward character data
        for (SaxElementPath sep : seps) {
            sep.characters(ch, start, length);
        }
    }

    public void endDocument() {}

    /**
     * The path is popped before the holders are told, so during endElement they see the parent's
     * path.
     */
    public void endElement(String uri, String name, String qName) {
        // pop element name from currentPath
        SaxElementPath.popCurrentPath(currentPath);

        for (SaxElementPath sep : seps) {
            // call endElement
            sep.endElement();
        }
    }

    public void startDocument() {}

    /**
     * The path is pushed before the holders are told, so startElement receives a path that already
     * includes this element.
     */
    public void startElement(String uri, String name, String qName, Attributes atts) {
        // push element name to currentPath
        SaxElementPath.pushCurrentPath(currentPath, name);

        for (SaxElementPath sep : seps) {
            // call startElement
            sep.startElement(currentPath, atts);
        }
    }
}
