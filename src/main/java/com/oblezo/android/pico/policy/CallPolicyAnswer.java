/*
 * Mutable result filled by checkCallPolicy: type holds a CT_ code, dialNumber the number to dial
 * and userNumber the number shown to the user.
 */
package com.oblezo.android.pico.policy;

public class CallPolicyAnswer {

    public static final int CT_VOIP = 0;
    public static final int CT_GSM = 1;
    public static final int CT_ASK = 2;
    public static final int CT_ASK_GSM = 3;
    public static final int CT_REJECT = 4;
    public int type;
    public String dialNumber;
    public boolean isNumberChanged;
    public String userNumber; 
}
