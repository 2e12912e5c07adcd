package com.ixlator.android.media.auxiliary;

public class LogLevelParamsAC {
    /**
     *	Desired LogLevel in the system. value can be from EnumsAC.LogLevel
     */
    public int logLevel;
}
