/*
 * Holds the details of one pushed call: the call and caller identifiers, two dialog tags, host,
 * port, transport type and a timestamp. It is a mutable bean with no validation. The push service
 * compares its timestamp with the current time in milliseconds to decide whether an earlier push
 * mode is still active.
 */
package com.oblezo.android.pico.c2dm;

public class C2dmCallParams {

    private String callId;
    private String callerId;
    private String fromTag;
    private String toTag;

    private String MvpnsSipHost;
    private String MvpnsSipPort;
    private String SswTransportType;
    /**
     * Milliseconds since the epoch, checked against new Date().getTime(). A value in the future
     * means the stored push mode still counts as active.
     */
    private long timestamp;

    public C2dmCallParams() {
    }

    /**
     * localTag is stored as fromTag and remoteTag as toTag, so getFromTag returns the local tag
     * and getToTag the remote one. The port is kept as a string.
     */
    public C2dmCallParams(String callId, String callerId, String localTag, String remoteTag, String mvpnsSipHost,
                          String mvpnsSipPort, String sswTransportType, long time) {
        this.callId = callId;
        this.callerId = callerId;
        this.fromTag = localTag;
        this.toTag = remoteTag;
        this.MvpnsSipHost = mvpnsSipHost;
        this.MvpnsSipPort = mvpnsSipPort;
        this.SswTransportType = sswTransportType;
        this.timestamp = time;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getCallerId() {
        return callerId;
    }

    public void setCallerId(String callerId) {
        this.callerId = callerId;
    }

    public String getFromTag() {
        return fromTag;
    }

    /**
     * Takes the local tag, which matches the mapping the constructor uses.
     */
    public void setFromTag(String localTag) {
        this.fromTag = localTag;
    }

    public String getToTag() {
        return toTag;
    }

    public void setToTag(String remoteTag) {
        this.toTag = remoteTag;
    }

    public String getMvpnsSipHost() {
        return MvpnsSipHost;
    }

    public void setMvpnsSipHost(String mvpnsSipHost) {
        MvpnsSipHost = mvpnsSipHost;
    }

    public String getMvpnsSipPort() {
        return MvpnsSipPort;
    }

    public void setMvpnsSipPort(String mvpnsSipPort) {
        MvpnsSipPort = mvpnsSipPort;
    }

    public String getSswTransportType() {
        return SswTransportType;
    }

    public void setSswTransportType(String sswTransportType) {
        SswTransportType = sswTransportType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long time) {
        this.timestamp = time;
    }
}
