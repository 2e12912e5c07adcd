package com.ixlator.android.media.auxiliary;

public class VqMonAlertEventAC
{

	public short LowVqAlert;   // true - alert occurred, false - alert end
	public short DelayAlert;   // true - alert occurred, false - alert end
	public short BurstAlert;   // true - alert occurred, false - alert end
	
	public VqMonAlertEventAC()
	{
		LowVqAlert = 0;
    	DelayAlert = 0;       
    	BurstAlert = 0;        
	}
}
