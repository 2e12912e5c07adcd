/*
 * Carries three integer settings, an optimization factor and a minimum and maximum delay, that
 * AcmveApi.setAJB and getAJB pass to AudioEngineAC with a channel id.
 */
package com.ixlator.android.media.auxiliary;

/* ---------------------------------------------------------------------------*
 *    				AJBParamsAC class
 * ---------------------------------------------------------------------------*/
public class AJBParamsAC  
{
	public int optimizationFactor;
	public int minDelay;	
	public int maxDelay;	
	
	public AJBParamsAC()
	{
		// Defaults are 7, 30 and 1000. The setters store any int unchecked, so keeping minDelay at
		// or below maxDelay is up to the caller.
		optimizationFactor = 7;
	    minDelay	 = 30;
	    maxDelay   = 1000;
	}
	public void setOptimizationFactor(int Op)
	{
		optimizationFactor = Op;
	}
	public int getOptimizationFactor()
	{
		return optimizationFactor;
	}
	public void setMinDelay(int MinD)
	{
		minDelay = MinD;
	}
	public int getMinDelay()
	{
		return minDelay;
	}
	public void setMaxDelay(int MaxD)
	{
		maxDelay = MaxD;
	}
	public int getMaxDelay()
	{
		return maxDelay;
	}

}
