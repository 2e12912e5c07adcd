/*
 * Holds the outcome of a language resource request as a plain Serializable bean: a success flag, a
 * LanguageResourceFailureReason, and a language code and version. There is only the default
 * constructor, so every field starts as false or null until a caller sets it, and toString prints
 * all four for logging.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

import java.io.Serializable;

public class ClientLanguageResourceResultWrapper implements Serializable {

    private boolean operationResult;
    /**
     * Set on its own, apart from operationResult; the class does not tie the two together, so
     * readers should check both rather than infer one from the other.
     */
    private LanguageResourceFailureReason failureReason;
    private String languageCode;
    private String languageVerion;

    public boolean isOperationResult() {
        return operationResult;
    }

    public void setOperationResult(boolean operationResult) {
        this.operationResult = operationResult;
    }

    public LanguageResourceFailureReason getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(LanguageResourceFailureReason failureReason) {
        this.failureReason = failureReason;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getLanguageVerion() {
        return languageVerion;
    }

    public void setLanguageVerion(String languageVerion) {
        this.languageVerion = languageVerion;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ClientLanguageResourceResultWrapper");
        sb.append("{");
        sb.append("operationResult=").append(operationResult);
        sb.append(", languageCode=").append(languageCode);
        sb.append(", languageVerion=").append(languageVerion);
        sb.append(", failureReason=").append(failureReason);
        sb.append('}');
        return sb.toString();
    }
}
