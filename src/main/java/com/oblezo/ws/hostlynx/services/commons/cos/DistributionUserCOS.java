/*
 * Only the nested enum is present, so the class serves as a namespace for the field display
 * states.
 */
package com.oblezo.ws.hostlynx.services.commons.cos;

/**
 * Class of service of a distribution user; the client reads only how a configuration field may
 * be shown and edited.
 */
public class DistributionUserCOS {

    public enum FieldVisibilityStatus {
        READ_WRITE, READ_ONLY, READ_ONLY_HIDDEN
    }
}
