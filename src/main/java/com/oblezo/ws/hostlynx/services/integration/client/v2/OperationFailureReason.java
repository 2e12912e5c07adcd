/*
 * Lists operation outcomes, each with a readable message and a numeric code. The access and server
 * cases and NONE use HTTP-style status codes, and the integration-specific failures use small
 * codes from 10 upward. Every code is distinct, but there is no lookup by code as
 * LanguageResourceFailureReason has, so a caller holding only a number must search values()
 * itself.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

public enum OperationFailureReason {

    ACCESS_DENIED("Access denied", 400),
    AUTHORIZATION_REQUIRED("Authorization Required", 401),
    ACCOUNT_LOCKED("Account is locked", 403),
    USER_DOES_NOT_EXIST("User not found", 404),
    INTERNAL_SERVER_ERROR("Internal server error", 500),
    /**
     * NONE is the success value with code 200, and it is declared after the error constants, so
     * ordinal order does not follow code order; compare codes, not ordinals.
     */
    NONE("Accepted", 200),
    DOMAIN_NOT_FOUND("Domain not exist", 10),
    MISSING_COUNTRY_ATTRIBUTES("Missing Country attribute", 11),
    MISSING_LINKS_ATTRIBUTES("Missing links attributes", 12),
    MISSING_ATTRIBUTES("Missing attributes", 13),
    MISSING_UPC_OPEN_SER_URI_ATTRIBUTES("Missing upc OpenSER uri attributes", 14),
    MISSING_UPC_SSO_URI_ATTRIBUTES("Missing upc SSO uri attributes", 15),
    PLATFORM_NOT_ALLOWED("Platform Not Allowed", 16),
    FAIL_LOGIN_TO_SSO("Fail login to sso", 17),
    FAIL_GETTING_SOFTSWITCH_PROFILE_FROM_EDS("Fail getting softSwitch Profile from EDS", 18),
    FAIL_GETTING_OPENSERPROFILE_PROFILE_FROM_THE_MAP("Fail getting openSERProfile Profile from the static map", 19),
    FAIL_ADDING_USER_TO_CMS("Fail Adding user to cms", 20),
    FAIL_CONNECTING_TO_NGCP("Fail connecting to NGCP", 21),
    EMPTY_REQUIRED_SIP_PARAMETERS_ON_THE_NGCP_PROFILE("Empty required sip parameters on the NGCP profile", 22),
    NOT_VOICE_CUSTOMER("Not Voice Customer", 23),
    FAIL_TO_CREATE_ACCOUNT_WITH_ONE_SUBSCRIBER("Fail to create Account With One Subscriber", 24),
    FAIL_TO_REMOVE_USER_FROM_CMS("Fail to remove user from cms", 25),
    FAIL_TO_DEACTIVATE("Fail to deactivate", 26),
    TOO_MANY_ACTIVE_DEVICES_FOR_ONE_ACCOUNT("Too many active devices",28),
    SERVICE_IS_DISABLED("service is disabled",29),
    /**
     * Java serialization writes enum constants by name, so renaming one breaks reading back
     * serialized objects that hold it, such as a DomainLinksResultWrapper; add new constants with
     * codes not yet used.
     */
    PASSWORD_CHANGED_NEED_ACTIVATE("Password was changed need to activate",30);


    private final String message;
    private final int code;

    private OperationFailureReason(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

}
