/*
 * Holds a success flag, a version string and a LanguageResourceFailureReason as a plain
 * Serializable bean; the fields keep false, null and null until set, and toString prints all
 * three.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

import java.io.Serializable;

public class NumberManipulationResourceResultWrapper implements Serializable {

    private boolean operationResult;
    /**
     * Java serialization derives this class's version id from its shape, so adding, removing or
     * renaming a field, this one included, makes older serialized copies unreadable.
     */
    private String languageVerion;
    private LanguageResourceFailureReason failureReason;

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
        sb.append(", languageVerion=").append(languageVerion);
        sb.append(", failureReason=").append(failureReason);
        sb.append('}');
        return sb.toString();
    }
}
