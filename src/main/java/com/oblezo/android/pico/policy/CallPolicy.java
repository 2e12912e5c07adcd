/*
 * Decides how an outgoing number is dialed. The constructor copies rules from the login result's
 * client configuration into rule objects and flags. checkCallPolicy then runs a number through
 * them and writes the rewritten number and a call type into a CallPolicyAnswer that the caller
 * supplies. The number is rewritten by the default rule, then the short-number table, then the
 * prefix rules. It is then matched against the GSM and VoIP override lists, the call completion
 * list, the home or visitor network switch and the Wi-Fi or cellular transport preferences.
 * Outside standalone mode the constructor must have run with a non-null configuration, because
 * checkCallPolicy dereferences the rule objects directly.
 */
package com.oblezo.android.pico.policy;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Contacts;
import android.telephony.TelephonyManager;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAdditionalClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BMobileOperator;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BPrefixManipulator;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BShortNumber;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;

import java.util.List;
import java.util.Set;
import java.util.Vector;

public class CallPolicy {

    final String TAG = "CallPolicy";
    ShortNumberMainpulation shortNumber;
    WhiteList mobileWhiteList;
    WhiteList voipWhiteList;
    PrefixManipulation prefixManipulator;
    CCallCompletion callCompletion;
    /**
     * When true the call completion list is a white list, so only numbers on it go on to the
     * network checks; when false it is a black list.
     */
    boolean isCallCcompletionIsWhite;
    CMMSCallPolicy cmmsCallPolicy;
    /**
     * Local numbers of the current mobile operator, passed to isLocalNumber to decide whether a
     * call counts as local.
     */
    String[] visitingLocalNumber;

    /**
     * Picks CT_GSM instead of CT_REJECT at every point where a rule refuses a VoIP call.
     */
    boolean allowImpliedGsmCalls;
    /**
     * When false, the cellular branch of checkGsmNetworkTransport decides without testing whether
     * the number is local.
     */
    boolean allowMobileOperatorCallPermissions;
    boolean isHomeNetworkCallsEnabled;
    boolean isVistorNetworkCallsEnabled;
    TransportList homeNetworkTransportPreferences;
    TransportList vistorNetworkTransportPreferences;
    boolean isMobileVistingEnabled;

    public CallPolicy(BCombinedLoginResultWrapper combineLoginResult) {
        BSimplifiedBasicClientConfiguration basic = null;

        // A failure in getCc() is only logged and leaves basic null, so every rule field keeps its
        // default of null or false.
        try {
            basic = combineLoginResult.getCc();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (basic != null) { //if Basic not null
            //read default
            cmmsCallPolicy = new CMMSCallPolicy(basic.getNmr());

            //read list
            Set<String> list = basic.getOml();
            mobileWhiteList = new WhiteList(list);

            //read list
            Set<String> list3 = basic.getOvl();
            voipWhiteList = new WhiteList(list3);

            //read short number
            Set<BShortNumber> list2 = basic.getSn();
            shortNumber = new ShortNumberMainpulation(list2);

            //read prefix manipulation
            Set<BPrefixManipulator> list1 = basic.getPm();
            prefixManipulator = new PrefixManipulation(list1);

            //read Call Completion Pollicies list
            Set<String> callCompletionVec = basic.getCcp();
            callCompletion = new CCallCompletion(callCompletionVec);
            isCallCcompletionIsWhite = basic.isCcpwl();


            //Read  booleans
            allowImpliedGsmCalls = basic.isAigc();
            allowMobileOperatorCallPermissions = basic.isAmocp();
            isHomeNetworkCallsEnabled = basic.isEhncc();
            isVistorNetworkCallsEnabled = basic.isEvncc();


            //read visitor and home network preferences
            List<String> homeNetworkPrefernces = basic.getHnp();

            /***code for sms enablewd disable. **/
            PhApp.enableDisableSMS = basic.isEsms();
            Log.d(TAG, "SMS from server is: " + PhApp.enableDisableSMS);
            homeNetworkTransportPreferences = new TransportList(homeNetworkPrefernces);


            List<String> vistorNetworkPrefernces = basic.getVnp();
            vistorNetworkTransportPreferences = new TransportList(vistorNetworkPrefernces);

            //read local number
            BAdditionalClientConfiguration additional = combineLoginResult.getAcc();
            BMobileOperator current = additional.getCnmo();
            // The visiting flag and local numbers are set only when a current operator entry is
            // present; otherwise isMobileVistingEnabled stays false and visitingLocalNumber stays
            // null.
            if (null != current) {
                isMobileVistingEnabled = current.isAlvc();
                // Splitting on commas turns "100,200" into two local numbers, and a value without
                // commas into one.
                visitingLocalNumber = current.getIp().split(","); //support more than one local number

                //read APN 
                try {
                    // A failure while converting the operator's list is logged and does not stop
                    // construction.
                    Vector all = castFromListToVector(current.getKa());
                } catch (Exception e) {
                    Log.w(TAG, "Could not Retrieve the APN List From The CMS Correctly ");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Whether or not this number is emergency
     */
    public boolean isEmergencyNumber(String number) {
        // Answers from the mobile override list, which is the same list checkCallPolicy uses to
        // route calls to GSM.
        return mobileWhiteList.isNumberInList(number);
    }

    private Vector castFromListToVector(List<String> stringList) {
        Vector vector = new Vector();
        for (int i = 0; i < stringList.size(); i++) {
            vector.addElement(stringList.get(i));
        }
        return vector;
    }

    /**
     * Turns each '$' back into '*', undoing the swap checkCallPolicy makes before the prefix rules
     * run. Deleting and inserting at the same index keeps the length unchanged, so "$21$" becomes
     * "*21*".
     */
    private String replaceDollar(String number) {

        StringBuffer buffer = new StringBuffer(number);
        for (int i = 0; i < buffer.length(); i++) {
            if (buffer.charAt(i) == '$') {
                buffer.delete(i, i + 1);
                buffer.insert(i, '*');
            }
        }

        return buffer.toString();
    }

    /**
     * Fills answer in place. isNumberChanged starts false and becomes true once any rewrite step
     * returns a non-null number, and userNumber follows the latest number in the form the user
     * sees.
     */
    public void checkCallPolicy(String number, CallPolicyAnswer answer) {
        if (!PicoUtils.isStandAlone()) {
        	Log.d(TAG, "checkCallPolicy entered...");
            answer.isNumberChanged = false;

            //check CMMS Default Call Policy
            String fixedNumber = cmmsCallPolicy.ManipulateNumber(number);
            if (null != fixedNumber) {
                answer.isNumberChanged = true;
                number = fixedNumber;
                answer.userNumber = number;
            }

            //check short number
            Log.d(TAG, "check short number...");
            String longNumber = shortNumber.ManipulateNumber(number);
            if (null != longNumber) {
                answer.isNumberChanged = true;
                number = longNumber;
                answer.userNumber = number;
            } else {
                // Sets userNumber even when no rewrite happened, so it always holds the current
                // number at this point.
                answer.userNumber = number;
            }

            //check * in number
            Log.d(TAG, "check for *");
            // Every '*' is swapped for '$' before the prefix rules see the number, so "*31"
            // becomes "$31". replaceStar records that dialNumber must get its '*' back before
            // returning.
            boolean replaceStar = false;
            StringBuffer dollar = new StringBuffer(number);
            for (int i = 0; i < dollar.length(); i++) {
                if (dollar.charAt(i) == '*') {
                    Log.d(TAG, "* found in index " + i + " of number " + dollar + ".");
                    dollar.delete(i, i + 1);
                    dollar.insert(i, '$');
                    replaceStar = true;
                }
            }

            //check prefixes.
            Log.d(TAG, "check call prefix manipulators...");
            String result = prefixManipulator.ManipulateNumber(dollar.toString());
            if (null != result) {
                answer.isNumberChanged = true;
                number = result;
                // userNumber gets its '*' back, while number keeps the '$' form for the list
                // checks below.
                answer.userNumber = replaceDollar(number);
            }

            //check list of override number for mobile client
            Log.d(TAG, "check override mobile list...");
            // The list checks use number, which is in '$' form only when a prefix rule matched;
            // otherwise it still holds the '*' form.
            if (mobileWhiteList.isNumberInList(number)) {
            	GUIUtils.createToast(AndroidAdapter.getContext(), AndroidAdapter.getContext().getResources().getString(R.string.switch_to_gsm));
                answer.type = CallPolicyAnswer.CT_GSM;
                // dialNumber is assigned here only when a '*' was seen; otherwise it keeps the
                // value the caller set.
                if (replaceStar) {
                    answer.dialNumber = replaceDollar(number);
                }

                return;
            }

            //check list of override number for voip client
            Log.d(TAG, "check override voip list...");
            if (voipWhiteList.isNumberInList(number)) {
                answer.type = CallPolicyAnswer.CT_VOIP;
                if (replaceStar) {
                    answer.dialNumber = replaceDollar(number);
                }
                return;
            }
            
                        

            // check Call completion Policies
            Log.d(TAG, "check call completion manipulators...");
            // With a white list and the number absent (res false), or a black list and the number
            // present (res true), the call leaves VoIP routing and becomes CT_GSM or CT_REJECT.
            // The other two combinations go on to the network checks.
            boolean res = callCompletion.isNumberInList(number);
            if (isCallCcompletionIsWhite == true && res == false
                    || isCallCcompletionIsWhite == false && res == true) {
                Log.d(TAG, "number on list=" + res + " and list is white = " + isCallCcompletionIsWhite + ".");
                // check prefix manipulators
                Log.d(TAG, "check prefix manipulators...");

            	if(allowImpliedGsmCalls)
            		answer.type = CallPolicyAnswer.CT_GSM;
            	else
            		answer.type = CallPolicyAnswer.CT_REJECT;
            	
                if (replaceStar) {
                    answer.dialNumber = replaceDollar(number);
                }
                return;
            }

            // From here on dialNumber holds the number after manipulation, with '$' still in place
            // of '*' until it is converted back before returning.
            answer.dialNumber = number;
            
            //Actually check the current type of connectivity (WIFI / Cellular / Home Network / Visitor Network)
            Context context = AndroidAdapter.getContext();
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            WifiManager wifiMan = (WifiManager) context.getSystemService(
            	      Context.WIFI_SERVICE);
            wifiMan.getConnectionInfo();

            ConnectivityManager cm = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean isViaWifi = false;
            // A null ConnectivityManager, or any active network other than Wi-Fi, counts as not
            // Wi-Fi and sends the transport check down its cellular branch.
            if (cm == null || NetworkUtils.getNetworkTypeAsInt(cm)
    				!= ConnectivityManager.TYPE_WIFI){
            	isViaWifi = false;
            }else{
            	isViaWifi = true;
            }


            // Roaming, as TelephonyManager reports it, selects the visitor settings; otherwise the
            // home settings apply.
            boolean isRoaming  = tm.isNetworkRoaming();
            TransportList aList;
            if (isRoaming  == false)
            {
            	Log.d(TAG, "We are at home network");
            	if (!isHomeNetworkCallsEnabled)
            	{
            		Log.d(TAG, "Home calls are disabled");
                	if(allowImpliedGsmCalls)
                		answer.type = CallPolicyAnswer.CT_GSM;
                	else
                		answer.type = CallPolicyAnswer.CT_REJECT;
                    if (replaceStar) {
                    	// dialNumber gets '*' back in place of '$' on this path.
                    	answer.dialNumber = replaceDollar(answer.dialNumber);
                   }
                    return;
            	}

            	aList = homeNetworkTransportPreferences;            	
            }else // roaming
            {
            	Log.d(TAG, "We are at vistor network");
            	if (!isVistorNetworkCallsEnabled)
            	{
            		Log.d(TAG, "Visitor calls are disabled");
                	if(allowImpliedGsmCalls)
                		answer.type = CallPolicyAnswer.CT_GSM;
                	else
                		answer.type = CallPolicyAnswer.CT_REJECT;
                 
                    if (replaceStar) {
                    	answer.dialNumber = replaceDollar(answer.dialNumber);
                    }
                    return;
            	}
            	aList = vistorNetworkTransportPreferences;
            }
            
            // Sets type from the chosen transport list. The local-number test in it reads
            // answer.dialNumber while that still holds the '$' form.
            checkGsmNetworkTransport(aList, isViaWifi, answer);
           
            if (replaceStar) {
                // dialNumber gets '*' back in place of '$' after the transport checks.
                answer.dialNumber = replaceDollar(answer.dialNumber);
            }
            return;
        } else {
            // In standalone mode no rules are applied: the number is passed through and the type
            // is CT_VOIP.
            answer.userNumber = number;
            answer.type = CallPolicyAnswer.CT_VOIP;
            return;
        }
    }

    /**
     * Chooses the call type from the current bearer and the transport list. On Wi-Fi, a listed
     * TT_WIFI gives CT_VOIP, otherwise TT_ASK gives CT_ASK, otherwise the call goes to GSM or is
     * rejected. On cellular data either TT_GPRS or TT_3G counts as allowed, and the operator
     * permission flag and the local-number test refine the result.
     */
    private void checkGsmNetworkTransport(TransportList aList, boolean isViaWifi, CallPolicyAnswer answer)
    {
    	if (isViaWifi)
        {
        	//check if wireless on list
        	boolean res = aList.isTransportInList(TransportList.TT_WIFI);
            if (!res)
            {
            	Log.d(TAG, "phone connected to wifi which is not on list");
            	boolean ask = aList.isTransportInList(TransportList.TT_ASK);
            	if (ask)
            	{
            		Log.d(TAG, "Ask user is on....");
            		answer.type = CallPolicyAnswer.CT_ASK;
            		return;
            	}
            	else
                {
                	Log.d(TAG, "Ask user is off...");
                	if(allowImpliedGsmCalls)
                		answer.type = CallPolicyAnswer.CT_GSM;
                	else
                		answer.type = CallPolicyAnswer.CT_REJECT;
                   
                    return;
                }
            }
            else
            {
            	Log.d(TAG, "Wireless is on list make voip call");
                answer.type = CallPolicyAnswer.CT_VOIP;
                
                return;	
            }
        }
    	else
    	{
    		//phone connected via cellular data
    		boolean res = aList.isTransportInList(TransportList.TT_GPRS);
            // Either cellular code (TT_GPRS or TT_3G) is enough to count cellular data as allowed.
            if (!res)
            	res = aList.isTransportInList(TransportList.TT_3G);
            //check if cellular data on list
            if (!res)
            {
           
            	Log.d(TAG, "current connection is not on list.");
            	boolean ask = aList.isTransportInList(TransportList.TT_ASK);
            	if (!ask)
            	{
            		Log.d(TAG, "Ask user is off....");
                	if(allowImpliedGsmCalls)
                		answer.type = CallPolicyAnswer.CT_GSM;
                	else
                		answer.type = CallPolicyAnswer.CT_REJECT; 
            		return;
            	}
            	Log.d(TAG, "Ask user is on....");
            	// With ask on and permissions off the answer is CT_ASK. With permissions on, a
            	// local number gives CT_ASK when visiting calls are enabled and CT_ASK_GSM
            	// otherwise, and a number that is not local gives CT_ASK.
            	if(!allowMobileOperatorCallPermissions)
            	{
            		Log.d(TAG, "ask is final....");
            		answer.type = CallPolicyAnswer.CT_ASK;
            		return;
            	}
            	Log.d(TAG, "Check Mobile settings");
        		//check if the call is local
            	boolean isLocal = callCompletion.isLocalNumber(answer.dialNumber, visitingLocalNumber);
            	if (isLocal)
            	{
            		Log.d(TAG, "number is local");
            		//check if Allow Local Visitor Calls is checked
            		if (isMobileVistingEnabled)
            		{
            			Log.d(TAG, "ask user...");
            			answer.type = CallPolicyAnswer.CT_ASK;
            		}
            		else
            			answer.type = CallPolicyAnswer.CT_ASK_GSM;
            	}
            	else
            	{
            		Log.d(TAG, "not local, ask is final....");
            		answer.type = CallPolicyAnswer.CT_ASK;
            	}
            	return;
            }
            else
            {
            	Log.d(TAG, "client connected via celluar data and its on list");
            	// When cellular data is allowed the result is CT_VOIP, except that a local number
            	// gives CT_ASK_GSM while visiting calls are disabled.
            	if(!allowMobileOperatorCallPermissions)
            	{
            		Log.d(TAG, "VoIP on celluar was chosen");
                    answer.type = CallPolicyAnswer.CT_VOIP;
                    return;
            	}
            	Log.d(TAG, "Check Mobile settings");
        		//check if the call is local
        		boolean isLocal = callCompletion.isLocalNumber(answer.dialNumber, visitingLocalNumber);
            	if (isLocal)
            	{
            		Log.d(TAG, "number is local");
            		//check if Allow Local Visitor Calls is checked
            		if (!isMobileVistingEnabled)
            		{
            			Log.d(TAG, "ask gsm user...");
            			answer.type = CallPolicyAnswer.CT_ASK_GSM;
            		}					
            		else
            			answer.type = CallPolicyAnswer.CT_VOIP;
            	}
            	else
            	{
            		Log.d(TAG, "not local, ask is final....");
            		answer.type = CallPolicyAnswer.CT_VOIP;
            	}
            }
    		
    	    return;
    	}
    	
    	
    
    }
    /**
     * 
     * Should return the same white mobile list that is present in the policies stuff
     */
    public WhiteList getMobileWhiteList() {
        return mobileWhiteList;
    }

    /**
     * 
     * Should return the same white Voip list that is present in the policies stuff
     */
    public WhiteList getVoipWhiteList() {
        return voipWhiteList;
    }

    /**
     * 
     * Should return the same white Short Number list that is present in the policies stuff
     */
    public ShortNumberMainpulation getShortNumber() {
        return shortNumber;
    }

    /**
     * Looks the number up through the legacy Contacts.Phones filter URI and returns the display
     * name of the first match. With no match it returns the number itself, so callers get text
     * they can show.
     */
    public String getContactNameFromNumber(String number) {

        String[] projection = new String[]{
                Contacts.Phones.DISPLAY_NAME,
                Contacts.Phones.NUMBER
        };
        Uri contactUri = Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL,
                Uri.encode(number));
        Cursor c = AndroidAdapter.getContext().getContentResolver().query(
                contactUri,
                projection,
                null,
                null,
                null);
        String name = null;
        if (c.moveToFirst()) {
            name = c.getString(c.getColumnIndex(Contacts.Phones.DISPLAY_NAME));
            return name;
        }
        return number;

    }

    /**
     * Returns the array held by this object, not a copy; it is null when no current operator was
     * configured.
     */
    public String[] getVisitingLocalNumber() {
        return visitingLocalNumber;
    }
}
