/*
 * Mutable holder for a MIME string, a payload type number and a ptime value, each written by a
 * setter and read by a getter with no range checks.
 */
package com.ixlator.android.media.auxiliary;

public class CodecAC
{

    private String codecMIME;
    private int codecPt;
    private int ptime;

    /**
     * Defaults are a null MIME string and zero numbers until set.
     */
    public CodecAC()
    {
        this.codecMIME = null;
        this.codecPt = 0;
        this.ptime = 0;
    }

    public void setCodecMIME(String MIME)
    {
        this.codecMIME = MIME;
    }

    public String getCodecMIME()
    {
        return this.codecMIME;
    }

    public void setCodecPt(int Pt)
    {
        this.codecPt = Pt;
    }

    public int getCodecPt()
    {
        return this.codecPt;
    }

    public void setPtime(int newPtime)
    {
        this.ptime = newPtime;
    }

    public int getPtime()
    {
        return this.ptime;
    }


}
