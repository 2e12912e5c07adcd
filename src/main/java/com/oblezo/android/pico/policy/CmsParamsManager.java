/*
 * Reads the connection policy from the shared CmsParamsWrapper instance on every call. It returns
 * the policy as the enum's toString() text, or null when unset, and also tests whether it is
 * USER_CONTROLLED.
 */
package com.oblezo.android.pico.policy;

import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.manager.CmsParamsWrapper;

public class CmsParamsManager {
    public static String getConnectionPolicy(){
        DistributionEnums.ConnectionPolicy connectionPolicy = CmsParamsWrapper.getInstance().getCpl();
        if (null != connectionPolicy )
            return connectionPolicy.toString();
        else
            return null;
    }            
    
    public static boolean isCplUserControlled(){
        DistributionEnums.ConnectionPolicy connectionPolicy = CmsParamsWrapper.getInstance().getCpl();
        // An unset policy counts as not user controlled.
        return (null != connectionPolicy && connectionPolicy == DistributionEnums.ConnectionPolicy.USER_CONTROLLED);
    }
}
