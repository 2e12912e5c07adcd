/*
 * Client-side failure kinds that JsonManagerException maps to error codes.
 */
package com.rest.android.cmsclient.data;

enum SpecialType {
    NOT_CONNECTED, AUTHENTICATE_ERROR, CONNECTION_TIMEOUT, INITALIZE_ERROR
}
