/*
 * Holds no logic of its own: the no-argument constructor passes the ABOUT content page type and
 * the about string array to BaseWebViewActivity, which does all the work.
 */
package com.oblezo.android.pico;

import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;

/**
 * Web view screen showing the about content page, with R.array.about_array passed to the base
 * class; the twin of HelpContentActivity.
 */
public class AboutContentActivity extends BaseWebViewActivity
{
    public AboutContentActivity()
    {
        super(DistributionEnums.ContentPageType.ABOUT, R.array.about_array);
    }
}
