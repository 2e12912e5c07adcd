/*
 * Serializable result returned by getInfo in the service interface, holding a failure reason,
 * three flags and several strings, each with a plain getter and setter. Nothing is checked or
 * derived: every field keeps its Java default, null or false, until a constructor or setter
 * assigns it. toString builds one line that lists every field under the label it assigns, so
 * fields that were never set show as the text null.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import java.io.Serializable;

public class ClientInfoResultWrapper implements Serializable {
    // Short field names are kept compact for serialization; toString spells them out.
    private String st;
    private String at;
    private OperationFailureReasons fr;
    private boolean or;
    private boolean ua;
    private boolean cu;
    private String uvfi;
    private String ul;
    private String urn;
    private String fak;
    private String au;

    /**
     * Sets only at; every other field stays null or false until a setter runs, so isOr() returns
     * false by default.
     */
    public ClientInfoResultWrapper(String authorizationToken) {
        at = authorizationToken;
    }

    public ClientInfoResultWrapper() {
    }

    public String getSt() {
        return st;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public String getAt() {
        return at;
    }

    public void setAt(String at) {
        this.at = at;
    }

    public boolean isOr() {
        return or;
    }

    public void setOr(boolean or) {
        this.or = or;
    }

    public OperationFailureReasons getFr() {
        return fr;
    }

    public void setFr(OperationFailureReasons fr) {
        this.fr = fr;
    }

    public boolean isUa() {
        return ua;
    }

    public void setUa(boolean ua) {
        this.ua = ua;
    }

    public boolean isCu() {
        return cu;
    }

    public void setCu(boolean cu) {
        this.cu = cu;
    }

    public String getUvfi() {
        return uvfi;
    }

    public void setUvfi(String uvfi) {
        this.uvfi = uvfi;
    }

    public String getUl() {
        return ul;
    }

    public void setUl(String ul) {
        this.ul = ul;
    }

    public String getUrn() {
        return urn;
    }

    public void setUrn(String urn) {
        this.urn = urn;
    }

    public String getFak() {
        return fak;
    }

    public void setFak(String fak) {
        this.fak = fak;
    }

    public String getAu() {
        return au;
    }

    public void setAu(String au) {
        this.au = au;
    }

    /**
     * The printed order differs from the field order, with at before st; booleans print as true or
     * false and the failure reason through its own toString.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ClientInfoResultWrapper");
        sb.append("{authorizationToken='").append(at).append('\'');
        sb.append(", serverToken='").append(st).append('\'');
        sb.append(", operationResult=").append(or);
        sb.append(", failureReason=").append(fr);
        sb.append(", updateAvailable=").append(ua);
        sb.append(", criticalUpdate=").append(cu);
        sb.append(", updateVersionFullIdentifier='").append(uvfi).append('\'');
        sb.append(", updateLink='").append(ul).append('\'');
        sb.append(", updateReleaseNotes='").append(urn).append('\'');
        sb.append(", facebookApplicationKey='").append(fak).append('\'');
        sb.append(", arsUrl='").append(au).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
