/*
 * Reads an Opus fmtp parameter string into seven int fields, one per recognised parameter name.
 * The constructor splits on semicolons, trims each part, splits it on '=' and converts the value
 * with atoi; a null argument leaves every field at -1.
 */
package com.oblezo.sdp.util;

/**
 * Parses the parameters of an Opus format parameter (fmtp) line, ex:
 * 	"maxplaybackrate=8000;sprop-stereo=0;stereo=1;sprop-maxcapturerate=16000"
 * Parameters that are missing or not numeric stay -1.
 */
public class OpusFmtpParam {
	public int maxplaybackrate = -1;
	public int stereo = -1;
	public int cbr = -1;
	public int  useinbandfec = -1;
	public int usedtx = -1;
	public int sprop_maxcapturerate = -1;
	public int sprop_stereo = -1 ;

	public OpusFmtpParam(String arg)
	{
		if( arg !=null){
			// Parts without exactly one '=' are skipped, such as "stereo" or "a=b=c".
			String args[]=arg.split(";");
			
			for(int i=0; i< args.length;i++){
				String s1 = args[i].trim();
				String s[]=s1.split("=");
				
				if( s.length==2){
					String name = s[0];
					String val=s[1];
						
					// Names match case-sensitively; unknown names are ignored, and a repeated name
					// keeps its last value.
					if( "maxplaybackrate".equals(name) )
						 maxplaybackrate=atoi(val);
					else if("stereo".equals(name))
						stereo=atoi(val);
					else if("cbr".equals(name))
						cbr=atoi(val);
					else if(  "useinbandfec".equals(name))
						 useinbandfec=atoi(val);
					else if("usedtx".equals(name))
						 usedtx=atoi(val);
					else if( "sprop-maxcapturerate".equals(name) )
						sprop_maxcapturerate=atoi(val);
					else if("sprop-stereo".equals(name))
						sprop_stereo=atoi(val);
				}
			}
		}
	}
  
	/**
	 * Returns -1 instead of throwing: "1" gives 1, while "x" or " 1" gives -1, because only the
	 * whole part was trimmed, not the value after '='.
	 */
	public int atoi(String a)
	{
		int n=-1;
		try{
			n= Integer.parseInt(a);
		}catch(Throwable t){
			
		}
		return n;
	}

	@Override
	public String toString() {
		return "OpusParam [maxplaybackrate=" + maxplaybackrate + ", stereo="
				+ stereo + ", cbr=" + cbr + ", useinbandfec=" + useinbandfec
				+ ", usedtx=" + usedtx + ", sprop_maxcapturerate="
				+ sprop_maxcapturerate + ", sprop_stereo=" + sprop_stereo + "]";
	}

	

	
	
} //class
