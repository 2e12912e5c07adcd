/*
 * Abstract base for the web-service managers: it adds to BaseJsonManager the state its subclasses
 * share, namely the Android context, a Hessian SSL proxy factory, the login-method selector, a
 * keep-alive interval and the user identifier. checkDate lets a subclass refuse to continue once a
 * set expiry date has passed. The version getters read from DeviceUtils through the stored
 * context, so a subclass must assign context before calling them.
 */
package com.oblezo.ws.manager;

import android.content.Context;

import com.caucho.hessian.client.SSLHessianProxyFactory;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.device.DeviceUtils;
import com.rest.android.cmsclient.data.BaseJsonManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class BaseHessianManager extends BaseJsonManager {

    public static final int UUID = 0;    // unique user identifier
    public static final int IMSI = 1;    // IMSI (International Mobile Subscriber Identity)
    public static final int IMEI = 2;    // IMEI (International Mobile Equipment Identity)
    public static final int OS_IDENTIFIER = 3;

    protected static final String TAG = "CMS";

    /**
     * Static, so a single factory is shared by every manager instance and subclass.
     */
    protected static SSLHessianProxyFactory proxyFactory;
    protected Context context;
    /**
     * Holds one of the UUID, IMSI, IMEI or OS_IDENTIFIER codes above; UUID (0) is the default.
     */
    protected int loginMethod = UUID;
    protected int keepAliveSecondsInterval;
    /**
     * -1 stands for no override, since the login-type codes start at 0.
     */
    protected int overrideLoginType = -1;

    protected int af = UUID;

    /**
     * Returned as is until setUniqueUserIdentifier replaces it.
     */
    protected String uniqueUserIdentifier = "unknown";

    private String SDK_EXPIRATION_DATE = null;

    /**
     * While the date string is null the check does nothing. SDKExpiredException is thrown without
     * a throws clause, so it must be unchecked, and callers are not forced to catch it.
     */
    protected void checkDate() {
        if (SDK_EXPIRATION_DATE != null) {
            Calendar now = Calendar.getInstance();
            DateFormat formatter;
            Date date;
            // The date is read as day-month-two-digit-year, and parse gives midnight at the start
            // of that day, so the check trips from the first moment of the named day.
            formatter = new SimpleDateFormat("dd-MM-yy");
            try {
                date = formatter.parse(SDK_EXPIRATION_DATE);
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                // Compares milliseconds since the epoch, so the time zone of both Calendar
                // instances is the same default and cancels out.
                if (now.getTime().getTime() > cal.getTime().getTime()) {
                    SDKExpiredException exc = new SDKExpiredException();
                    throw exc;
                }
            } catch (ParseException e) {
                // A date that does not parse is treated as already expired rather than as no
                // limit.
                SDKExpiredException exc = new SDKExpiredException();
                throw exc;
            }
        }
    }

    public int getLoginMethod() {
        return loginMethod;
    }

    public String getUniqueUserIdentifier() {
        return uniqueUserIdentifier;
    }

    public void setUniqueUserIdentifier(String uniqueUserIdentifier) {
        this.uniqueUserIdentifier = uniqueUserIdentifier;
    }

    /**
     * Indexes 0, 1 and 2 are passed through to DeviceUtils.getVersion for major, minor and patch.
     */
    protected int getVersionMajor() {
        return DeviceUtils.getVersion(context, 0);
    }

    protected int getVersionMinor() {
        return DeviceUtils.getVersion(context, 1);
    }

    protected int getVersionPatch() {
        return DeviceUtils.getVersion(context, 2);
    }

    public int getKeepAliveSecondsInterval() {
        return keepAliveSecondsInterval;
    }

    /**
     * Null objects are skipped so that toString is never called on null.
     */
    protected void printObject(Object obj) {
        if (obj != null) {
            Log.d(TAG, obj.toString());
        }
    }
}
