/*
 * Models an ICE candidate attribute of an SDP media description, keeping each field of the
 * candidate grammar. One constructor validates given values and the other parses a
 * whitespace-separated attribute value. getValue joins the fields back into that text, which
 * toString prefixes with the attribute name. getCandidateAttr walks the media descriptions of an
 * SDP and turns each attribute named candidate into an instance through the parsing constructor.
 */
package com.oblezo.sdp.util;

import com.oblezo.sdp.Attribute;
import com.oblezo.sdp.MediaDescription;
import com.oblezo.sdp.SDP;
import com.oblezo.sdp.SDPException;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class CandidateAttr extends Attribute {

    String foundation;  //at most 32 characters
    int componentId;    //1..256
    String transport;
    int priority;       //1..2**31 - 1
    String address;     //IP address
    int port;
    String candidate_type;

    /**
     * Creates CandidateAttr with specified values
     */
    public CandidateAttr(String fundation, int componentId, String transport, int priority, String address, int port, String candidateTyp)
            throws SDPException {
        // Only foundation, component id, transport and priority are checked; address, port and
        // type are stored as given and may be null or any int.
        super("candidate");
        if (fundation == null || fundation.length() > 32)
            throw new SDPException("CandidateAttr: wrong foundation");

        if (componentId < 1 || componentId > 256)
            throw new SDPException("CandidateAttr: wrong componentId (should be 1..256, not " + componentId);

        if (transport == null)
            throw new SDPException("CandidateAttr: transport is null");

        // Rejects 0 and negative priorities.
        if (priority < 1 || priority > Integer.MAX_VALUE)
            throw new SDPException("CandidateAttr: wrong priority (should be 1..2**31-1, not " + priority);

        this.foundation = fundation;
        this.componentId = componentId;
        this.transport = transport;
        this.priority = priority;
        this.address = address;
        this.port = port;
        this.candidate_type = candidateTyp;
    }

    /**
     * Parses value into CandidateAttr
     *
     * @param v String containing value
     */
    public CandidateAttr(String v)
            throws SDPException {
        super("candidate");
        if (v == null)
            throw new SDPException("CandidateAttr: value is null");
        String value = v.trim();

        StringTokenizer st = new StringTokenizer(value);
        // Needs eight tokens, the last two being the keyword typ and the type; extra tokens after
        // them are never read and are dropped.
        if (st.countTokens() < 8)
            throw new SDPException("CandidateAttr: value must have at least 8 tokens");

        foundation = st.nextToken();
        if (foundation.length() > 32)
            throw new SDPException("CandidateAttr: foundation is too long: " + foundation);

        //component-id
        String t = st.nextToken();
        try {
            componentId = Integer.parseInt(t);
        } catch (NumberFormatException e) {
            throw new SDPException("CandidateAttr: componentId must be number: " + t);
        }
        if (componentId < 1 || componentId > 256)
            throw new SDPException("CandidateAttr: component-id must be in range 1..256, not " + componentId);

        //transport
        transport = st.nextToken();

        //priority
        t = st.nextToken();
        try {
            // Integer.parseInt fails above 2147483647, so a value such as 4294967295 is reported
            // as not a number.
            priority = Integer.parseInt(t);
        } catch (NumberFormatException e) {
            throw new SDPException("CandidateAttr: priority must be number: " + t);
        }
        if (priority < 1 || priority > Integer.MAX_VALUE)
            throw new SDPException("CandidateAttr: priority must be 1..2**31-1, not " + priority);

        //address
        address = st.nextToken();

        //port
        t = st.nextToken();
        try {
            // The port has no range check, so -5 or 70000 is accepted.
            port = Integer.parseInt(t);
        } catch (NumberFormatException e) {
            throw new SDPException("CandidateAttr: port must be number, not: " + t);
        }

        //"typ" keyword
        String typ = st.nextToken();
        // The keyword is compared case-sensitively, so TYP is rejected.
        if (!"typ".equals(typ))
            throw new SDPException("CandidateAttr: instead 'typ' - '" + typ + "'");

        candidate_type = st.nextToken();
    }

    public String getFoundation() {
        return this.foundation;
    }

    public int getComponentId() {
        return this.componentId;
    }

    public String getTransport() {
        return this.transport;
    }

    public int getPriority() {
        return this.priority;
    }

    public String getAddress() {
        return this.address;
    }

    public int getPort() {
        return this.port;
    }

    public String getCandidateType() {
        return this.candidate_type;
    }

    /**
     * Rebuilds exactly eight space-separated tokens, e.g. foundation 1, component 1, UDP, priority
     * 2130706431, port 54400 and type host give "1 1 UDP 2130706431 <address> 54400 typ host";
     * tokens dropped during parsing do not come back.
     */
    public String getValue() {
        return foundation + " " +
                componentId + " " +
                transport + " " +
                priority + " " +
                address + " " +
                port + " " +
                "typ" + " " +
                candidate_type;
    }

    public String toString() {
        return getName() + ":" + getValue();
    }

    /**
     * Only media-level attributes are searched, in media order and then attribute order. Returns
     * null rather than an empty list when none are found, and the first malformed candidate
     * throws, discarding those already parsed.
     */
    public static ArrayList<CandidateAttr> getCandidateAttr(SDP sdp)
            throws SDPException {
        ArrayList<CandidateAttr> lst = null;
        int mn = sdp.getMediaDescriptionNumber();
        int j;
        for (int i = 0; i < mn; i++) {
            MediaDescription md = sdp.getMediaDescription(i);
            int an = md.getAttributesNumber();
            for (j = 0; j < an; j++) {
                Attribute a = md.getAttribute(j);
                if (a.getName().equalsIgnoreCase("candidate")) {
                    //candidate found, parse its value into a CandidateAttr
                    String value = a.getValue();
                    CandidateAttr ca = new CandidateAttr(value);
                    if (lst == null)
                        lst = new ArrayList<CandidateAttr>();
                    lst.add(ca);
                } //ends if name is candidate
            } //ends for each attributes
        } //ends for each media description
        return lst;
    }
}
