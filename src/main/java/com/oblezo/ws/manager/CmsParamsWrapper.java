/*
 * Singleton that walks from the current login result down to its basic and additional client
 * configuration objects. Each step turns a missing object into a NullPointerException, so a caller
 * of the later getters fails at the first null link in the chain. getCpl is the one getter that
 * catches this and returns null instead.
 */
package com.oblezo.ws.manager;

import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAdditionalClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;

public class CmsParamsWrapper
{
    private static CmsParamsWrapper instance;
    private static final String TAG = "CmsParamsWrapper";

    public static synchronized CmsParamsWrapper getInstance() {
        if (instance == null) {
            instance = new CmsParamsWrapper();
        }
        return instance;
    }

    /**
     * Throws NullPointerException when LoginManager has no login result yet.
     */
    public BCombinedLoginResultWrapper getCombinedLoginResultWrapper() throws NullPointerException
    {
        BCombinedLoginResultWrapper object = LoginManager.getClrw();
        checkIfObjectIsNull(object);
        return object;
    }

    /**
     * Goes through getCombinedLoginResultWrapper first, so it throws when either the login result
     * or its basic configuration is missing.
     */
    public BSimplifiedBasicClientConfiguration getSimplifiedBasicClientConfiguration() throws NullPointerException
    {
        BSimplifiedBasicClientConfiguration object = getCombinedLoginResultWrapper().getCc();
        checkIfObjectIsNull(object);
        return object;
    }

    /**
     * Goes through getCombinedLoginResultWrapper first, so it throws when either the login result
     * or its additional configuration is missing.
     */
    public BAdditionalClientConfiguration getAdditionalClientConfiguration() throws NullPointerException
    {
        BAdditionalClientConfiguration object = getCombinedLoginResultWrapper().getAcc();
        checkIfObjectIsNull(object);
        return object;
    }

    /**
     * A missing login result or basic configuration gives null. A null policy inside an existing
     * configuration also comes back as null, and only NullPointerException is caught here.
     */
    public DistributionEnums.ConnectionPolicy getCpl()
    {
        DistributionEnums.ConnectionPolicy connPolicy = null;
        try {
            connPolicy = getSimplifiedBasicClientConfiguration().getCpl();
        } catch(NullPointerException ex) {}
        return connPolicy;
    }

    /**
     * Throws a NullPointerException with no message, so the stack trace is the only clue to which
     * link was missing.
     */
    private void checkIfObjectIsNull(Object object) throws NullPointerException
    {
        if (object == null) {
            throw new NullPointerException();
        }
    }
}
