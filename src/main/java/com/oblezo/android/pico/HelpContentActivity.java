/*
 * A web-view activity that shows the help content page, configured with the help_array resource.
 */
package com.oblezo.android.pico;

import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;

public class HelpContentActivity extends BaseWebViewActivity
{
    public HelpContentActivity()
    {
        super(DistributionEnums.ContentPageType.HELP, R.array.help_array);
    }
}
