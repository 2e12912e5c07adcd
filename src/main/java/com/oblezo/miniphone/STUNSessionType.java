/*
 * Distinguishes incoming or outgoing INVITE and re-INVITE exchanges passed with STUN results.
 */
package com.oblezo.miniphone;

public enum STUNSessionType {

   INCOMING_INVITE,
   OUTGOING_INVITE,
   INCOMING_REINVITE,
   OUTGOING_REINVITE;
   
}
