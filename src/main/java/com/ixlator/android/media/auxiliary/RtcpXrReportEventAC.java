package com.ixlator.android.media.auxiliary;

public class RtcpXrReportEventAC {
    
    public long     EventType;
	public long  	Reserved; 			//  Reserved fields
	public long	 	Index; 			    //  Index of the report in any list
	public long		Size;				//  Size of the report
	public long		Gmin;				//  Gmin Packet-loss burst threshold
	public long		RoundTripDelay;		//  Round Trip Delay
	public long		EndSystemDelay;		//  End system delay
	public long		SignalLevel;		//  Signal level in dBm
	public long		NoiseLevel;			//  Noise level in dBm
	public long		RERL;				//  Residual Echo Return Loss
	public long		Reserved1; 			//  Reserved fields

	public long	LossRate;			    //  defined as eight bit unsigned integer. Optional
	public long	DiscardRate;		    //  defined as eight bit unsigned integer. Optional
	public long	BurstDensity;		    //  defined as eight bit unsigned integer. Mandatory
	public long	GapDensity;		        //  defined as eight bit unsigned integer. Mandatory
	public long	BurstDuration;		    //  defined as 16 bit unsigned integer. Optional
	public long	GapDuration;		    //  defined as 16 bit unsigned integer. Optional
	public long	Reserved2;              //  Reserved fields

	public long 	Coder;			    //  Coder
	public long		PlcMode;			//  Packet Loss Concealment Mode: 0-PLC enabled, 2-PLC is disabled
	public long		JBAdaptiveMode;		//  Jitter Buffer Adaptive Mode: 0-static mode, 1-adaptive mode
	public long		JBRate;				//  Jitter Buffer Rate
	public long		JBNominal;			//  Jitter Buffer Nominal Delay
	public long		JBMaximum;			//  Jitter Buffer Maximum Delay
	public long		JBAbsMax;			//  Jitter Buffer Absolute Maximum Delay
	public long		Ie;					//  Impairment that affects coding and packet loss
	public long		Tclw;				//  Transmission loss of the lower-loss coder
	public long		ListeningR;			//  Listening Quality Transmission Rating
	public long		ExtRFactor;			//  External R Factor
	public long		MosLQ;				//  Listening Quality MOS
	public long		MosCQ;				//  Conversational Quality MOS
	public long		RFactor;			//  R Factor
	public long		IntMosLQ;			//  Multiplied by 10
	public long		IntMosCQ;			//  Multiplied by 10

};
