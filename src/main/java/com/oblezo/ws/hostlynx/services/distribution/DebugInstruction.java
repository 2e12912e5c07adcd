/*
 * Namespace class for three nested enums; renaming a constant changes the value accepted on the
 * wire.
 */
package com.oblezo.ws.hostlynx.services.distribution;

/**
 * Enumerations of a debug instruction sent by the distribution service (upload trigger, trigger
 * event and log level). The constant names are the wire values.
 */
public class DebugInstruction {

    public enum DebugUploadTriggerType {
        SIZE, EVENT, TIME
    }

    public enum DebugTriggerEvent {
        CALL, MANUAL
    }

    /**
     * Ordered from most to least detailed.
     */
    public enum DebugLevel {
        DL_TRACE, DL_DEBUG, DL_ACTION, DL_WARN, DL_ERROR
    }
}
