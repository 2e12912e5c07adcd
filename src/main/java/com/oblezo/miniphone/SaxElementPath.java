/*
 * Matches one element path during SAX parsing and captures that element's text, plus optionally
 * one attribute. The SAX handler maintains a list of local names with pushCurrentPath and
 * popCurrentPath, and forwards startElement, characters and endElement to this object.
 * startElement compares lookforPath with the tail of the current path, so {"tuple","status"}
 * matches any element ending in .../tuple/status. Only the first match is captured, because the
 * buffer is created once.
 */
package com.oblezo.miniphone;

import java.util.List;

import org.xml.sax.Attributes;

class SaxElementPath {
   private final String[] lookforPath;
   private String attrQName;
   private String attrValue;
   private StringBuffer sb;
   private boolean inField;
   
   SaxElementPath(String []lookforPath) {
      this.lookforPath = lookforPath;
   }
   
   SaxElementPath(String []lookforPath, String attrQName) {
      this.lookforPath = lookforPath;
      this.attrQName = attrQName;
   }
   
   static void pushCurrentPath(List<String> currentPath, String qName) {
      // Strips a namespace prefix, so "pidf:status" is recorded as "status".
      int i = qName.lastIndexOf(':');
      currentPath.add(i != -1 ? qName.substring(i+1) : qName);
   }
   
   static void popCurrentPath(List<String> currentPath) {
      int sz = currentPath.size();
      if (sz > 0) {
         currentPath.remove(sz-1);
      }
   }
   
   //called by SAX
   public void characters(char ch[], int start, int length) {            
      // Text is kept only while inField is set; any endElement clears it, so the end of a nested
      // child also stops the capture.
      if (inField) sb.append(ch, start, length);
   }      
   
   //called by SAX
   public void endElement() {
      inField = false;
   }

   
   public String getAttr() { return attrValue; }

   public String getValue() {
      return sb != null ? sb.toString() : null;
   }


   /**
    * True once a match was seen, even if the element had no text.
    */
   public boolean isFound() { return sb != null; }
   
   //called by SAX
   public void startElement(List<String> currentPath, Attributes atts) {
      int currentPathSizze = currentPath.size();
      if (lookforPath.length <= currentPathSizze) {
         for (int i = lookforPath.length-1, j = currentPathSizze-1; i >= 0; --i, --j) {
            if (!lookforPath[i].equals(currentPath.get(j))) return;
         }
         if (sb == null) {
            sb = new StringBuffer();         
            inField = true;
            if (attrQName != null) {
               attrValue = atts.getValue(attrQName);
            }
         } 
      }
   }

}
