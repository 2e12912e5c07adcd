/*
 * Parses an SDP text into a session object and writes it back. read decodes UTF-8, splits the
 * lines and sends each type letter to the matching field or list. The last m= seen decides whether
 * i, c, b, k and a lines go to the session or to that media description, and the last t= receives
 * the r= lines. check then enforces the mandatory fields, toString emits every part in a fixed
 * order with CRLF, and write encodes that text as UTF-8. clone copies each list and field object,
 * so the copy can be changed apart from the original.
 */
package com.oblezo.sdp;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * SDP session description (RFC 4566): the session part (v, o, s, i, u, e, p, c, b, t, r, z, k, a)
 * and the media descriptions (m with its i, c, b, k, a lines). read() parses the text, write()
 * gives it back with CRLF line ends.
 */
public class SDP implements Cloneable
{
    /**
     * Defaults to 0; read overwrites it from the v= line, and toString always writes it.
     */
    int protocolVersion = 0;
    Origin origin;
    String sessionName;
    String sessionInfo;
    /** u, e, p and z lines, kept as they came: the whole line without CRLF. */
    ArrayList<String> otherLines = new ArrayList<String>();
    /**
     * Session-level c=; check accepts it as null only if every media description has its own.
     */
    ConnectionInfo connectionInfo;
    ArrayList<Bandwidth> bandwidthList = new ArrayList<Bandwidth>();
    /**
     * Each entry also holds the raw r= lines that followed its t=.
     */
    ArrayList<TimeDescription> timeDescriptions = new ArrayList<TimeDescription>();
    EncryptionKey encryptionKey;
    ArrayList<Attribute> attributesList = new ArrayList<Attribute>();
    ArrayList<MediaDescription> mediaDescriptions = new ArrayList<MediaDescription>();

    public SDP()
    {
    }

    /**
     * Resets every field and empties the lists in place, so the list objects stay the same
     * instances; read calls it before parsing.
     */
    public void clear()
    {
        protocolVersion = 0;
        origin = null;
        sessionName = null;
        sessionInfo = null;
        otherLines.clear();
        connectionInfo = null;
        bandwidthList.clear();
        timeDescriptions.clear();
        encryptionKey = null;
        attributesList.clear();
        mediaDescriptions.clear();
    }

    /** Parses an SDP text (UTF-8); lines may end with CRLF or LF. */
    public void read(byte[] data) throws SDPException
    {
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new SDPException("UTF-8", e);
        }
        // Cleared only after decoding succeeds; a later SDPException leaves the lines parsed so
        // far in this object.
        clear();
        // Accepts CRLF or LF. A final line break adds no element, because String.split drops
        // trailing empty strings, and blank lines in between are skipped below.
        String[] lines = text.split("\r?\n");
        // Current media description: null until the first m=, then the latest one, which receives
        // the media-level lines.
        MediaDescription md = null;
        // Latest t= entry, the only target of r= lines.
        TimeDescription td = null;
        boolean versionSeen = false;
        for (int n = 0; n < lines.length; n++) {
            String line = lines[n];
            if (line.length() == 0) continue;
            // Every line must be a type letter followed by '=', so x or xfoo is refused, while x=
            // with an empty value passes.
            if (line.length() < 2 || line.charAt(1) != '=') throw new SDPException("SDP: wrong line:\n" + line);
            char type = line.charAt(0);
            String value = line.substring(2);
            // Blank lines may come before v=, but any other line before it fails.
            if (!versionSeen && type != 'v') throw new SDPException("SDP: must begin with v=, not:\n" + line);
            switch (type) {
            case 'v':
                if (versionSeen) throw new SDPException("SDP: second v= line");
                versionSeen = true;
                try {
                    protocolVersion = Integer.parseInt(value.trim());
                } catch (NumberFormatException e) {
                    throw new SDPException("SDP: wrong version:\n" + line);
                }
                break;
            case 'o':
                origin = new Origin();
                // A repeated o= (or s= below) replaces the earlier value without error.
                origin.scan(value);
                break;
            case 's':
                sessionName = value;
                break;
            case 'i':
                if (md != null) md.setMediaInfo(value);
                else sessionInfo = value;
                break;
            case 'c': {
                ConnectionInfo ci = new ConnectionInfo();
                ci.scan(value);
                if (md != null) md.setConnectionInfo(ci);
                else connectionInfo = ci;
                break;
            }
            case 'b': {
                Bandwidth bw = new Bandwidth();
                bw.scan(value);
                if (md != null) md.addBandwidth(bw);
                else bandwidthList.add(bw);
                break;
            }
            case 't':
                // t= and the session-only lines further down may not follow an m=, since they have
                // no media-level form.
                if (md != null) throw new SDPException("SDP: t= inside media description");
                td = TimeDescription.scan(value);
                timeDescriptions.add(td);
                break;
            case 'r':
                // r= needs a preceding t= and must also come before the first m=.
                if (td == null || md != null) throw new SDPException("SDP: r= without t=");
                // Kept as text; TimeDescription.toString writes these lines back after its t=
                // value.
                td.repeatTimes.add(value);
                break;
            case 'k': {
                EncryptionKey ek = new EncryptionKey();
                ek.scan(value);
                if (md != null) md.setEncryptionKey(ek);
                else encryptionKey = ek;
                break;
            }
            case 'a': {
                Attribute a = Attribute.scan(value);
                if (md != null) md.addAttribute(a);
                else attributesList.add(a);
                break;
            }
            case 'm': {
                // Each m= opens a new media description, and all later media-level lines attach to
                // it until the next m=.
                MediaAnnouncement ma = new MediaAnnouncement();
                ma.scan(value);
                md = new MediaDescription(ma);
                mediaDescriptions.add(md);
                break;
            }
            case 'u':
            case 'e':
            case 'p':
            case 'z':
                if (md != null) throw new SDPException("SDP: " + type + "= inside media description");
                // The whole line, type letter included, is stored so toString can write it back
                // unchanged.
                otherLines.add(line);
                break;
            default:
                // RFC 4566 5: unknown types are ignored
                break;
            }
        }
        // An input made only of blank lines fails here.
        if (!versionSeen) throw new SDPException("SDP: no v= line");
        // check runs after the loop, so o=, s= and t= are found wherever they appear; only v= has
        // to come first.
        check();
    }

    /** Checks the mandatory fields: o=, s=, t= and each media description. */
    public void check() throws SDPException
    {
        // o= is mandatory and is validated by Origin.check; s= may be empty but must be present.
        if (origin == null) throw new SDPException("SDP: origin (o=) isn't defined");
        origin.check();
        if (sessionName == null) throw new SDPException("SDP: session name (s=) isn't defined");
        if (timeDescriptions.isEmpty()) throw new SDPException("SDP: time description (t=) isn't defined");
        if (connectionInfo != null) connectionInfo.check();
        for (int i = 0; i < mediaDescriptions.size(); i++) {
            MediaDescription md = mediaDescriptions.get(i);
            md.check();
            // Each media needs a c= from somewhere, its own or the session's. With no session c=
            // and c= only in the first of two media, the second fails with index 1.
            if (connectionInfo == null && md.getConnectionInfo() == null) {
                throw new SDPException("SDP: no connection info (c=) for media " + i);
            }
        }
    }

    /** Writes the session in RFC 4566 order. */
    public byte[] write()
    {
        try {
            // UTF-8 is always available on the Java platform, so this catch is not expected to
            // run.
            return toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new InternalError(e.getMessage());
        }
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("v=").append(protocolVersion).append("\r\n");
        if (origin != null) sb.append("o=").append(origin).append("\r\n");
        // s= is mandatory, so a null or empty name is written as -.
        sb.append("s=").append(sessionName != null && sessionName.length() > 0 ? sessionName : "-").append("\r\n");
        if (sessionInfo != null) sb.append("i=").append(sessionInfo).append("\r\n");
        // u, e and p lines go before c=, and z lines wait until after the t= block (see the loop
        // below), following the RFC 4566 order.
        for (String line : otherLines) if (line.charAt(0) != 'z') sb.append(line).append("\r\n");
        if (connectionInfo != null) sb.append("c=").append(connectionInfo).append("\r\n");
        for (Bandwidth bw : bandwidthList) sb.append("b=").append(bw).append("\r\n");
        // Writes a default t=0 0 when there is no entry, so the output always carries the
        // mandatory t= line.
        if (timeDescriptions.isEmpty()) sb.append("t=0 0\r\n");
        // The text of td ends with its r= lines, each preceded by CRLF, so this CRLF closes the
        // last of them.
        for (TimeDescription td : timeDescriptions) sb.append("t=").append(td).append("\r\n");
        for (String line : otherLines) if (line.charAt(0) == 'z') sb.append(line).append("\r\n");
        if (encryptionKey != null) sb.append("k=").append(encryptionKey).append("\r\n");
        for (Attribute a : attributesList) sb.append("a=").append(a).append("\r\n");
        for (MediaDescription md : mediaDescriptions) {
            try {
                sb.append("m=").append(md.getMediaAnnouncement()).append("\r\n");
            } catch (SDPException e) {
                // a media description without m= value is left out
                continue;
            }
            if (md.getMediaInfo() != null) sb.append("i=").append(md.getMediaInfo()).append("\r\n");
            if (md.getConnectionInfo() != null) sb.append("c=").append(md.getConnectionInfo()).append("\r\n");
            // Media lines follow the same i, c, b, k, a order as the session part.
            for (int i = 0; i < md.getBandwidthNumber(); i++) sb.append("b=").append(md.getBandwidth(i)).append("\r\n");
            if (md.getEncryptionKey() != null) sb.append("k=").append(md.getEncryptionKey()).append("\r\n");
            for (int i = 0; i < md.getAttributesNumber(); i++) sb.append("a=").append(md.getAttribute(i)).append("\r\n");
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    public Object clone() throws CloneNotSupportedException
    {
        // super.clone copies only the field references; each mutable part is then replaced by its
        // own copy, so changes to the clone's lists and objects don't reach the original.
        SDP clone = (SDP) super.clone();
        if (origin != null) clone.origin = (Origin) origin.clone();
        if (connectionInfo != null) clone.connectionInfo = (ConnectionInfo) connectionInfo.clone();
        // A shallow list copy is enough here because String is immutable.
        clone.otherLines = (ArrayList<String>) otherLines.clone();
        clone.bandwidthList = new ArrayList<Bandwidth>();
        for (Bandwidth bw : bandwidthList) clone.bandwidthList.add((Bandwidth) bw.clone());
        clone.timeDescriptions = new ArrayList<TimeDescription>();
        for (TimeDescription td : timeDescriptions) clone.timeDescriptions.add((TimeDescription) td.clone());
        if (encryptionKey != null) clone.encryptionKey = (EncryptionKey) encryptionKey.clone();
        clone.attributesList = new ArrayList<Attribute>();
        for (Attribute a : attributesList) clone.attributesList.add((Attribute) a.clone());
        clone.mediaDescriptions = new ArrayList<MediaDescription>();
        for (MediaDescription md : mediaDescriptions) clone.mediaDescriptions.add((MediaDescription) md.clone());
        return clone;
    }

    public int getProtocolVersion()
    {
        return protocolVersion;
    }

    public void setProtocolVersion(int protocolVersion)
    {
        this.protocolVersion = protocolVersion;
    }

    public Origin getOrigin()
    {
        return origin;
    }

    public void setOrigin(Origin origin)
    {
        this.origin = origin;
    }

    public String getSessionName()
    {
        return sessionName;
    }

    public void setSessionName(String sessionName)
    {
        this.sessionName = sessionName;
    }

    public String getSessionInfo()
    {
        return sessionInfo;
    }

    public void setSessionInfo(String sessionInfo)
    {
        this.sessionInfo = sessionInfo;
    }

    public ConnectionInfo getConnectionInfo()
    {
        return connectionInfo;
    }

    public void setConnectionInfo(ConnectionInfo connectionInfo)
    {
        this.connectionInfo = connectionInfo;
    }

    public int getBandwidthNumber()
    {
        return bandwidthList.size();
    }

    public Bandwidth getBandwidth(int ix)
    {
        return bandwidthList.get(ix);
    }

    public void addBandwidth(Bandwidth bw)
    {
        bandwidthList.add(bw);
    }

    public EncryptionKey getEncryptionKey()
    {
        return encryptionKey;
    }

    public void setEncryptionKey(EncryptionKey encryptionKey)
    {
        this.encryptionKey = encryptionKey;
    }

    public int getAttributesNumber()
    {
        return attributesList.size();
    }

    public Attribute getAttribute(int ix)
    {
        return attributesList.get(ix);
    }

    public void addAttribute(Attribute a)
    {
        attributesList.add(a);
    }

    public void removeAttribute(int ix)
    {
        attributesList.remove(ix);
    }

    /** Returns the index of the first session attribute of the name, or -1. */
    public int findAttribute(String name)
    {
        for (int i = 0; i < attributesList.size(); i++) {
            // Matches the first name ignoring case, so RTPMAP finds rtpmap; a null name throws
            // NullPointerException.
            if (name.equalsIgnoreCase(attributesList.get(i).getName())) return i;
        }
        return -1;
    }

    public int getTimeDescriptionNumber()
    {
        return timeDescriptions.size();
    }

    public TimeDescription getTimeDescription(int ix)
    {
        return timeDescriptions.get(ix);
    }

    public void addTimeDescription(TimeDescription td)
    {
        timeDescriptions.add(td);
    }

    public int getMediaDescriptionNumber()
    {
        return mediaDescriptions.size();
    }

    public MediaDescription getMediaDescription(int ix)
    {
        return mediaDescriptions.get(ix);
    }

    public void addMediaDescription(MediaDescription md)
    {
        mediaDescriptions.add(md);
    }

    public void removeMediaDescription(int ix)
    {
        mediaDescriptions.remove(ix);
    }

    /** Returns the index of the first media description of the media type (audio, video...), or -1. */
    public int findMediaDescription(String media)
    {
        for (int i = 0; i < mediaDescriptions.size(); i++) {
            try {
                MediaAnnouncement ma = mediaDescriptions.get(i).getMediaAnnouncement();
                // Compared ignoring case, so audio matches AUDIO; a null media throws
                // NullPointerException at the first entry that has an announcement.
                if (ma != null && media.equalsIgnoreCase(ma.getMediaType())) return i;
            } catch (SDPException e) {
                // no m= value, not a match
            }
        }
        return -1;
    }
}
