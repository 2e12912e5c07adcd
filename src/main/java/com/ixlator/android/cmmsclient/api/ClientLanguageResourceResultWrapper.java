/*
 * Carries the outcome of a language resource operation: a success flag, a failure reason, and the
 * language code and version the outcome concerns. Callers fill it through setters in any order,
 * and each field stays at its default (false or null) until it is set. Because it implements
 * Serializable, its state can be moved with standard Java serialization.
 */
package com.ixlator.android.cmmsclient.api;

import java.io.Serializable;

public class ClientLanguageResourceResultWrapper implements Serializable {

    private boolean operationResult;
    /**
     * Holds one LanguageResourceFailureReason, for example NONE, which pairs with code 200;
     * findValue turns any unmatched code, such as 418, into INTERNAL_SERVER_ERROR.
     */
    private LanguageResourceFailureReason failureReason;
    private String languageCode;
    private String languageVerion;

    public boolean isOperationResult() {
        return this.operationResult;
    }

    public void setOperationResult(boolean operationResult) {
        this.operationResult = operationResult;
    }

    public LanguageResourceFailureReason getFailureReason() {
        return this.failureReason;
    }

    public void setFailureReason(LanguageResourceFailureReason failureReason) {
        this.failureReason = failureReason;
    }

    public String getLanguageCode() {
        return this.languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getLanguageVerion() {
        return this.languageVerion;
    }

    public void setLanguageVerion(String languageVerion) {
        this.languageVerion = languageVerion;
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ClientLanguageResourceResultWrapper");
        sb.append("{");
        sb.append("operationResult=").append(operationResult);
        sb.append("languageCode=").append(languageCode);
        sb.append("languageVerion=").append(languageVerion);
        sb.append(", failureReason=").append(failureReason);
        sb.append('}');
        return sb.toString();
    }
}
