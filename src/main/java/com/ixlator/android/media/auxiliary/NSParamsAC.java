package com.ixlator.android.media.auxiliary;

public class NSParamsAC
{
    /**
     *	Desired Noise Suppression level in the system
     */
	public int NsLevel;
}
