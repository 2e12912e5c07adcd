/*
 * Unchecked exception for an outdated SDK; every construction logs DESCRIPTION at debug level and
 * fixes the error code at 1001. It passes no message to RuntimeException, so getMessage() returns
 * null and callers should read getDescription() instead.
 */
package com.oblezo.ws.manager;

import com.oblezo.mvutil.Log;

public class SDKExpiredException extends RuntimeException{
    private static final long serialVersionUID = 2078290479756475857L;
    private static final String TAG = "OutOfDateException"; 
    
    protected final int errorCode;
    protected static final String DESCRIPTION = "Out of Date exception: THis SDK is out of date, please update the SDK";
    public SDKExpiredException(){
        super();
        this.errorCode = 1001;
        Log.d(TAG, DESCRIPTION);
    }

    public int getErrorCode(){
        return errorCode;
    }
    public String getDescription() {
        return DESCRIPTION;
    }    
}
