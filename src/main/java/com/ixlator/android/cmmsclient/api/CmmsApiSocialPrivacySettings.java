/*
 * Immutable pair of strings that gives a subscriber's visibility and permission requirement on a
 * social network. Both values are fixed when the object is built and are returned unchanged by the
 * getters. toString quotes each value, so a null shows as 'null'.
 */
package com.ixlator.android.cmmsclient.api;

/**
 * Encapsulated data for setting privacy settings of the subscriber on a social network
 */
public class CmmsApiSocialPrivacySettings {

    /**
     * Kept as a free string, and no check limits it to a set of known values.
     */
    private final String visibility;
    private final String permissionRequirement;

    public CmmsApiSocialPrivacySettings(
            String visibility,
            String permissionRequirement) {
        this.visibility = visibility;
        this.permissionRequirement = permissionRequirement;
    }

    public String getVisibility() {
        return visibility;
    }

    public String getPermissionRequirement() {
        return permissionRequirement;
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CmmsApiSocialPrivacySettings");
        sb.append("{visibility='").append(visibility).append('\'');
        sb.append(", permissionRequirement='").append(permissionRequirement).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
