/*
 * Holds shared static state: the response key strings, the current connection policy (null until
 * assigned) and connPolSp, which starts empty.
 */
package com.oblezo.android.pico.policy;

import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;

public class ConnPolicy {

	private static final String TAG = "ConnPolicy";
	public static final String RESPONSE_SWITCH_SUCCESS = "SWITCH_SUCCESS";
	public static final String RESPONSE_APN_STATE = "APN_STATE";
	public static final String RESPONSE_MMS_STATE = "MMS_STATE";
	public static DistributionEnums.ConnectionPolicy connpol = null;
    public static String connPolSp = "";
}
