/*
 * Holds one SDP media section: a required media announcement plus an optional info text,
 * connection info, encryption key, and ordered lists of bandwidths and attributes. Every setter
 * and adder calls the value's own check() before storing it. check() walks the whole section and
 * calls check() on each part that is present. clone() builds a deep copy, so the copy can be
 * changed without touching the original. The name-based attribute helpers match names ignoring
 * case, and setAttribute builds on findAttribute and addAttribute.
 */
package com.oblezo.sdp;

import java.util.ArrayList;
import java.util.Iterator;

public class MediaDescription implements Cloneable
{
    /**
     * The only mandatory field: it stays null until set, and both check() and
     * getMediaAnnouncement() throw SDPException while it is null.
     */
    MediaAnnouncement mediaAnnouncement;
    String mediaInfo;
    ConnectionInfo connectionInfo;
    /**
     * The lists are created with the object and are emptied in place rather than set to null, so
     * the size and index methods can always use them.
     */
    ArrayList<Bandwidth> bandwidthList = new ArrayList<Bandwidth>();
    EncryptionKey encryptionKey;
    ArrayList<Attribute> attributesList = new ArrayList<Attribute>();
    //-----------------------------------------------------
    public MediaDescription(){}
    //-----------------------------------------------------
    public MediaDescription(MediaAnnouncement ma)
    {
        mediaAnnouncement = ma;
    }
    //-----------------------------------------------------
    public Object clone() throws CloneNotSupportedException
    {
        // super.clone() copies only the field references, so the copy would share the nested
        // objects and both lists with the original until the steps below replace them.
        MediaDescription newObject = (MediaDescription)super.clone();

        if(mediaAnnouncement != null)
            newObject.mediaAnnouncement = (MediaAnnouncement)mediaAnnouncement.clone();

        if(connectionInfo != null)
            newObject.connectionInfo = (ConnectionInfo)connectionInfo.clone();

        // The list is cloned first so that set(ix) writes into the copy's own list;
        // ArrayList.clone() copies only the element references, so the loop swaps in a clone of
        // each element.
        newObject.bandwidthList = (ArrayList<Bandwidth>)bandwidthList.clone();
        for(int ix = 0; ix < bandwidthList.size(); ix ++)
            newObject.bandwidthList.set(ix, (Bandwidth)bandwidthList.get(ix).clone());

        if(encryptionKey != null)
            newObject.encryptionKey = (EncryptionKey)encryptionKey.clone();

        // The same two-step copy as for bandwidths, so that editing an attribute in the copy
        // leaves the original's attribute unchanged.
        newObject.attributesList = (ArrayList<Attribute>)attributesList.clone();
        for(int ix = 0; ix < attributesList.size(); ix ++)
            newObject.attributesList.set(ix, (Attribute)attributesList.get(ix).clone());

        return newObject;
    }
    //-----------------------------------------------------
    public void clear()
    {
        mediaAnnouncement = null;
        mediaInfo = null;
        connectionInfo = null;
        // clear() keeps the list objects and empties them, so the instance can be filled again
        // with the add methods.
        bandwidthList.clear();
        encryptionKey = null;
        attributesList.clear();
    }
    //-----------------------------------------------------
    public void check() throws SDPException
    {	// check mandatory field
        if(mediaAnnouncement == null)
            throw new SDPException("MediaDescription: mandatory field: mediaAnnouncement isn't initialized");

        // Once the announcement exists, it is validated too; a present but invalid announcement
        // fails here.
        mediaAnnouncement.check();

        // check optional fields and lists
        if (connectionInfo != null) connectionInfo.check();
        // Optional parts are checked only when present, and an empty list makes this loop do
        // nothing.
        for(int i = 0, n = getBandwidthNumber(); i < n; i ++)
            getBandwidth(i).check();
        // encryption key
        if (encryptionKey != null) encryptionKey.check();

        for(int i = 0, n = getAttributesNumber(); i < n; i ++)
            getAttribute(i).check();
    }
    //-----------------------------------------------------
    public MediaAnnouncement getMediaAnnouncement() throws SDPException
    {
        if(mediaAnnouncement == null)
            throw new SDPException("MediaDescription: mandatory field: mediaAnnouncement isn't initialized !");

        return mediaAnnouncement;
    }
    //-----------------------------------------------------
    public void setMediaAnnouncement(MediaAnnouncement ma) throws SDPException
    {
        // The value is validated before the assignment, so a failing check leaves the previous
        // announcement in place; a null argument throws NullPointerException on the check() call.
        ma.check();
        mediaAnnouncement = ma;
    }
    //-----------------------------------------------------
    public String getMediaInfo()
    {
        return mediaInfo;
    }
    //-----------------------------------------------------
    public void setMediaInfo(String mi)
    {
        mediaInfo = mi;
    }
    //-----------------------------------------------------
    public void removeMediaInfo()
    {
        mediaInfo = null;
    }
    //-----------------------------------------------------
    public ConnectionInfo getConnectionInfo()
    {
        return connectionInfo;
    }
    //-----------------------------------------------------
    public void setConnectionInfo(ConnectionInfo ci) throws SDPException
    {
        // Same rule as the other setters: validate first, then store; pass null to
        // removeConnectionInfo() rather than here.
        ci.check();
        connectionInfo = ci;
    }
    //-----------------------------------------------------
    public void removeConnectionInfo()
    {
        connectionInfo = null;
    }
    //-----------------------------------------------------
    public int getBandwidthNumber()
    {
        return bandwidthList.size();
    }
    //-----------------------------------------------------
    public Bandwidth getBandwidth(int ix)
    {
        // An index outside 0 to size-1 throws IndexOutOfBoundsException from ArrayList.
        return bandwidthList.get(ix);
    }
    //-----------------------------------------------------
    public void addBandwidth(Bandwidth bw) throws SDPException
    {
        // Only bandwidths that pass check() enter the list, which keeps check() on the whole
        // section consistent with what was added.
        bw.check();
        bandwidthList.add(bw);
    }
    //-----------------------------------------------------
    public void removeBandwidth(int ix)
    {
        bandwidthList.remove(ix);
    }
    //-----------------------------------------------------
    public void removeAllBandwidth()
    {
        bandwidthList.clear();
    }
    //-----------------------------------------------------
    public EncryptionKey getEncryptionKey()
    {
        return encryptionKey;
    }
    //-----------------------------------------------------
    public void setEncryptionKey(EncryptionKey ek) throws SDPException
    {
        ek.check();
        encryptionKey = ek;
    }
    //-----------------------------------------------------
    public void removeEncryptionKey()
    {
        encryptionKey = null;
    }
    //-----------------------------------------------------
    public int getAttributesNumber()
    {
        return attributesList.size();
    }
    //-----------------------------------------------------
    public Attribute getAttribute(int ix)
    {
        return attributesList.get(ix);
    }
    //-----------------------------------------------------
    public void addAttribute(Attribute a) throws SDPException
    {
    	a.check();
        attributesList.add(a);
    }
    //-----------------------------------------------------
    public void addAttribute(int index, Attribute a) throws SDPException
    {
        a.check();
        // The attribute is checked first; then index must lie between 0 and the list size
        // inclusive, or ArrayList throws IndexOutOfBoundsException.
        attributesList.add(index, a);
    }
    //-----------------------------------------------------
    public void removeAttribute(int ix)
    {
        attributesList.remove(ix);
    }
    //-----------------------------------------------------
    public void removeAttribute(String name)
    {
    	// Removing through the iterator lets a single pass drop every matching entry; for example,
    	// name "RTPMAP" also removes attributes named "rtpmap".
    	Iterator<Attribute> itr = attributesList.iterator();
    	while(itr.hasNext())
    	{
    		Attribute attr = itr.next();
    		if(attr.getName().equalsIgnoreCase(name))
    			itr.remove();
    	}
    }
    //-----------------------------------------------------
    public void removeAllAttributes()
    {
        attributesList.clear();
    }
    //----------------------------------------------------------
    public int findAttribute(String name) throws SDPException
    {
        // Returns the index of the first case-insensitive match, or -1 when no attribute has that
        // name, including when the list is empty.
        for(int ix = 0, len = attributesList.size(); ix < len; ix ++)
        {
            Attribute attr = attributesList.get(ix);
            if(attr.getName().equalsIgnoreCase(name))
                return ix;
        }

        return -1;
    }
    //-----------------------------------------------------
    public void addAttribute(String name, String value) throws SDPException
    {
        addAttribute(new Attribute(name, value));
    }
    //-----------------------------------------------------
    public void setAttribute(String name, String value) throws SDPException
    {
        // Only the first match is removed, and the new attribute is appended at the end. For
        // example, with [a, b] and a new value for a, the list becomes [b, a]; a second attribute
        // named a would stay.
        int ix = findAttribute(name);
        if(ix != -1)
        	removeAttribute(ix);
        
        addAttribute(name, value);
    }
}
