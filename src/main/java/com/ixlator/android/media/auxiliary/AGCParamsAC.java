/*
 * Holds one target-energy value, 19 after construction, that AcmveApi's Tx and Rx AGC config calls
 * pass through to AudioEngineAC.
 */
package com.ixlator.android.media.auxiliary;

/* ---------------------------------------------------------------------------*
 *    				AGCParamsAC class
 * ---------------------------------------------------------------------------*/
public class AGCParamsAC  
{
	public int TargetEnergy;	
	
	public AGCParamsAC()
	{
		TargetEnergy = 19;
	}
	public void setTargetEnergy(int Enr)
	{
		TargetEnergy = Enr;
	}
	public int getTargetEnergy()
	{
		return TargetEnergy;
	}
}
