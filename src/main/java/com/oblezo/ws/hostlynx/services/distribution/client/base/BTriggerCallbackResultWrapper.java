/*
 * Serializable holder for two strings, an int and an optional OperationFailureReasons value, set
 * through a token constructor or the setters. Unlike the other wrappers here it does not extend
 * BaseJsonObject. It has no JSON reading or writing of its own; only toString renders it.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import java.io.Serializable;

public class BTriggerCallbackResultWrapper implements Serializable {

    private String at;

    private String st;

    /**
     * or is an int here, not a boolean as in BSmsResultWrapper, and is 0 until set.
     */
    private int or;

    private OperationFailureReasons fr;

    /**
     * Sets only at. st and fr stay null and or stays 0.
     */
    public BTriggerCallbackResultWrapper(String authorizationToken) {
        this.at = authorizationToken;
    }

    public BTriggerCallbackResultWrapper() {
    }

    public String getAt() {
        return at;
    }

    public void setAt(String at) {
        this.at = at;
    }

    public String getSt() {
        return st;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public int getOr() {
        return or;
    }

    public void setOr(int or) {
        this.or = or;
    }

    public OperationFailureReasons getFr() {
        return fr;
    }

    public void setFr(OperationFailureReasons fr) {
        this.fr = fr;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SmsResultWrapper");
        sb.append("{at='").append(at).append('\'');
        sb.append(", st='").append(st).append('\'');
        sb.append(", or=").append(or);
        sb.append(", fr=").append(fr);
        sb.append('}');
        return sb.toString();
    }

}
