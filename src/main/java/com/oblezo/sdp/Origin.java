/*
 * Models the SDP origin line: user name, session id, session version, the fixed network type,
 * address type, and address. It is filled through the constructors and setters, or by scan() from
 * a six-token space-separated string. toString() writes the same six tokens back. The address is
 * kept as text, and an InetAddress is resolved from it only on demand and then cached. check()
 * reports any field that is still unset, using null for strings and -1 for the two numbers.
 */
package com.oblezo.sdp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public class Origin implements Cloneable
{
    String userName;
    /**
     * -1 marks an unset id or version; check() rejects that value, and scan() never stores a
     * negative number.
     */
    long sessionId;
    long sessionVersion;
    String addressType;
    String address;
    /**
     * Cache for getAddressAsInetAddress(); the InetAddress setter fills it directly.
     */
    InetAddress ipAddress;
    /**
     * The only network type scan() accepts, and toString() writes it as a literal.
     */
    public final static String networkType = "IN";
    //------------------------------------
    public Origin()
    {
        // set default parameters
        sessionId = -1;
        sessionVersion = -1;
    }
    //------------------------------------
    /**
     * creates "o" field
     * from given parameters
     */
    public Origin(String userName,
		  long sessionId,
		  long sessionVersion,
		  String addressType,
		  String address) throws SDPException
    {
        // set default parameters
        this.sessionId = -1;
        this.sessionVersion = -1;

        setUserName(userName);
        setSessionId(sessionId);
        setSessionVersion(sessionVersion);
        setAddressType(addressType);
        setAddress(address);
    }
    //------------------------------------
    /**
     * creates "o" field
     * from given parameters
     */
    public Origin(String userName,
		  long sessionId,
		  long sessionVersion,
		  InetAddress address) throws SDPException
    {
        // set default parameters
        this.sessionId = -1;
        this.sessionVersion = -1;

        setUserName(userName);
        setSessionId(sessionId);
        setSessionVersion(sessionVersion);
        // InetAddress.getAddress() returns 4 bytes for IPv4 and 16 for IPv6, so any length other
        // than 4 selects "IP6".
        setAddressType(address.getAddress().length == 4 ? "IP4" : "IP6");
        setAddress(address);
    }
    //------------------------------------
    public Object clone()throws CloneNotSupportedException
    {
        // A shallow copy: the strings are immutable, and the cached InetAddress is shared with the
        // original.
        return super.clone();
    }
    //------------------------------------
    public String getUserName()
    {
        return userName;
    }
    //------------------------------------
    public long getSessionId()
    {
        return sessionId;
    }
    //------------------------------------
    public long getSessionVersion()
    {
        return sessionVersion;
    }
    //------------------------------------
    public String getAddressType()
    {
        return addressType;
    }
    //------------------------------------
    public InetAddress getAddressAsInetAddress() throws SDPException
    {
        // The address is resolved only on the first call; later calls return the cached object
        // without another lookup.
        if(ipAddress == null)
        {
            try
            {
                ipAddress = InetAddress.getByName(address);
            }
            catch(UnknownHostException e)
            {
                // A resolution failure is wrapped in SDPException, so callers handle a single
                // exception type.
                throw new SDPException("Can't resolve address:" + e);
            }
        }

        return ipAddress;
    }
    //------------------------------------
    public String getAddress()
    {
        return address;
    }
    //------------------------------------
    public void setUserName(String un)
    {
        userName = un;
    }
    //------------------------------------
    public void setSessionId(long id)
    {
        sessionId = id;
    }
    //------------------------------------
    public void setSessionVersion(long v)
    {
        sessionVersion = v;
    }
    //------------------------------------
    public void setAddressType(String addressType) throws SDPException
    {
        // The comparison is exact and case-sensitive, so "ip4" is rejected; a null argument throws
        // NullPointerException.
        if((!addressType.equals("IP4")) && (!addressType.equals("IP6")))
            throw new SDPException("wrong address type:" + addressType + " (not " + "IP4/IP6");
        this.addressType = addressType;
    }
    //------------------------------------
    public void setAddress(String address)
    {
        this.address = address;
    }
    //------------------------------------
    public void setAddress(InetAddress address)
    {
        // Stores both the text form and the object, so a later getAddressAsInetAddress() needs no
        // lookup.
        this.address = address.getHostAddress();
        ipAddress = address;
    }
    //------------------------------------
    /**
     * scan string to fill object fields
     */
    public void scan(String s) throws SDPException
    {
        // StringTokenizer treats runs of spaces as one separator and does not split on tabs.
        StringTokenizer st = new StringTokenizer(s, " ", false);
        // For example, "u 10 2 IN IP4 h" gives exactly six tokens and is accepted, while a line
        // missing the address gives five and is rejected.
        if(st.countTokens() != 6)
            throw new SDPException("Origin: wrong token number in string:\n" + s);

        // user name
        setUserName(st.nextToken());

        // session id
        try
        {
            setSessionId(Long.parseLong(st.nextToken()));
            // A negative value is routed into the same catch block as a parse error, so both
            // produce the same message.
            if(getSessionId() < 0) throw new NumberFormatException();
        }
        catch(NumberFormatException e)
        {
            throw new SDPException("Origin: wrong sessionId number " + "format in string:\n" + s);
        }

        // session version
        try
        {
            setSessionVersion(Long.parseLong(st.nextToken()));
            if(getSessionVersion() < 0) throw new NumberFormatException();
        }
        catch(NumberFormatException e)
        {
            throw new SDPException("Origin: wrong sessionVersion number" + " format in string:\n" + s);
        }

        // net type
        String sNetworkType = st.nextToken();
        if(!sNetworkType.equals(networkType))
            throw new SDPException("Origin: wrong value of field 'network type'=" + sNetworkType + ", must be '" + networkType + "'");

        // net address type
        String sAddressType = st.nextToken();
        setAddressType(sAddressType);

        // net address
        address = st.nextToken();
    }
    //-----------------------
    public void check() throws SDPException
    {
        if(userName == null) throw new SDPException("Origin: userName isn't defined");
        if(sessionId == -1) throw new SDPException("Origin: sessionId isn't defined");
        if(sessionVersion == -1) throw new SDPException("Origin: sessionVersion isn't defined");
        if(addressType == null) throw new SDPException("Origin: address type (IP4/IP6) isn't defined");
        if(address == null) throw new SDPException("Origin: address isn't defined");
    }
    //------------------------------------
    /**
     * convert object to SDP string
     */
    public String toString()
    {
        // Produces the format that scan() reads, so "u 10 2 IN IP4 h" scans and prints back
        // unchanged; unset string fields print as "null".
        return getUserName() + " " + getSessionId() + " " + getSessionVersion() + " IN " + addressType + " " + getAddress();
    }
}
