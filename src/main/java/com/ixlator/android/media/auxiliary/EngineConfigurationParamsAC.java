/*
 * Public-field bundle of engine settings; the constructor nulls date and license, so logLevel
 * stays 0 and auxData stays null.
 */
package com.ixlator.android.media.auxiliary;

import android.content.Context;

public class EngineConfigurationParamsAC {

    public String date;
    public String license;
    public int logLevel;
    public Context auxData; // It's instance of Context.

    public EngineConfigurationParamsAC()
    {
        this.date = null;
        this.license = null;
    }

}
