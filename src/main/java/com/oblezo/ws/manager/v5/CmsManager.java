/*
 * Serves as the v5 manager, reached through a lazily created static instance that setInstance can
 * replace with any CmsManagerInterface implementation. The service clients are static and shared
 * by every instance, while request params are held per instance. The last CMS error starts as a
 * BCmsError with text "?" and no reason, so it is non-null before any error is recorded.
 */
package com.oblezo.ws.manager.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.DistributionHessianClientService;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.MobileDeviceRequestParams;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.token.DistributionHessianClientTokenService;
import com.oblezo.ws.manager.CmsManagerBase;

public class CmsManager extends CmsManagerBase implements CmsManagerInterface {

    private static final String  TAG = "CMS";

    public static CmsManagerInterface instance;

    public static CmsManagerInterface getInstance() {
        if(instance == null) {
            instance = new CmsManager();
        }
        return instance;
    }

    public static void setInstance(CmsManagerInterface _instance) {
        instance = _instance;
    }



    private static DistributionHessianClientService distributionService;
    private static DistributionHessianClientTokenService tokenService;

    private MobileDeviceRequestParams params;

    /********* LAST ERROR MESSAGES ******/
    protected BCmsError lastErrorFromCMS = new BCmsError("?", null);
}
