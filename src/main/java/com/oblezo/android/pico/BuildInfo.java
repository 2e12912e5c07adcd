package com.oblezo.android.pico;

/**
 * Holds build-time values as static methods; it is abstract so it is never instantiated.
 */
public abstract class  BuildInfo
{
    /**
     * Returns a fresh array on every call.
     */
    public static byte[] getKSP() 
    {
        // placeholder: supply the real key store password bytes
        byte[] b = {0x50,0x4C,0x41,0x43,0x45,0x48,0x4F,0x4C,0x44,0x45,0x52};
        return b;
    }
}
