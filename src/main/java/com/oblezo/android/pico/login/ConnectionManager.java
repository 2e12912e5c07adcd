/*
 * Reports the device's network and client status by combining the active network from the system
 * connectivity service with stored preferences, registration flags from MVPhoneCommands and
 * server-supplied rules. Every member is static and keeps no state; each call queries system
 * services afresh through the AndroidAdapter context. getConnectionPolicyState builds on
 * getNetworkType, isLocalConnectionPolicyEnabled and checkLocalConnectionPolicy. checkVoipPolicy
 * matches the operator codes from getMCC and getMNC against the rule list in LoginManager's login
 * result and lets checkVoipRule decide per transport.
 */
package com.oblezo.android.pico.login;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.intentservice.ConnectivityService;
import com.oblezo.android.pico.policy.CmsParamsManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.Prefs2.PF;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientVoipPolicyRule;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.manager.CmsAttributeWrapper;

public class ConnectionManager {
    public static enum ConnectionState {
        WIFI_NETWORK, MOBILE_NETWORK, NO_CONNECTION
    }

    public static enum ConnectionPolicyState {
        NO_INTERNET, COMPETIBLE_WITH_LCP, COMPETIBLE_WITH_CMS, WIFI_CONN_WITH_THIRD_GENARATION_LCP, WIFI_CONN_WITH_THIRD_GENARATION_CMS, THIRD_GENARATION_CONN_WITH_WIFI_LCP, THIRD_GENARATION_CONN_WITH_WIFI_CMS
    }

    public static enum ClientActivateState {
        ENABLED, DISABLED, ENABLED_AND_OFFLINE
    }

    public static enum ConnectionRegisterState {
        SIP_ALG, REGISTERED_WIFI, REGISTERED_MOBILE_DATA, NOT_REGISTERED_WIFI, NOT_REGISTERED_MOBILE_DATA, NOT_REGISTERED_NO_CONNECTION
    }

    private static final String TAG = "ConnectionManager";

    /**
     * Maps the active network to a ConnectionState, falling back to NO_CONNECTION when nothing is
     * connected or the type is neither mobile nor Wi-Fi (for example Ethernet).
     */
    public static ConnectionState getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);

        ConnectionState type = ConnectionState.NO_CONNECTION;
        if (NetworkUtils.isNetworkConnected(manager)) {
            switch (NetworkUtils.getNetworkTypeAsInt(manager)) {
                case ConnectivityManager.TYPE_MOBILE:
                    type = ConnectionState.MOBILE_NETWORK;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    type = ConnectionState.WIFI_NETWORK;
                    break;
                default:
                    type = ConnectionState.NO_CONNECTION;
                    break;
            }
        }

        return type;
    }

    /**
     * Registration takes precedence over the stored preference, so a registered client reports
     * ENABLED whatever the preference holds; only an unregistered client consults it to choose
     * between ENABLED_AND_OFFLINE and DISABLED.
     */
    public static ClientActivateState getClientActivateState() {
        ClientActivateState state = null;
        if (MVPhoneCommands.isRegistered()) {
            state = ClientActivateState.ENABLED;
        } else if (Prefs.getEnableApllicationOnModeChange()) {
            state = ClientActivateState.ENABLED_AND_OFFLINE;
        } else {
            state = ClientActivateState.DISABLED;
        }
        return state;
    }

    /**
     * checks if application connection policy is OK
     * 
     * @return true if connection is OK otherwise return false
     */
    public static boolean checkLocalConnectionPolicy(LocalConnectionPolicy localConnectionPolicy) {
        // Returns false when there is no connection or the type is neither mobile nor Wi-Fi, since
        // isAllowed keeps its initial false when no switch case matches.
        ConnectivityManager manager = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);

        boolean isAllowed = false;
        if (NetworkUtils.isNetworkConnected(manager)) {
            switch (NetworkUtils.getNetworkTypeAsInt(manager)) {
            case ConnectivityManager.TYPE_MOBILE:
                // Mobile data is refused only by WIFI_ONLY, so AUTOMATIC, BOTH_NETWORKS, NONE and
                // even a null policy all allow it.
                isAllowed = (localConnectionPolicy != LocalConnectionPolicy.WIFI_ONLY);
                break;
            case ConnectivityManager.TYPE_WIFI:
                // Wi-Fi is refused only by THIRD_GENARATION_ONLY, mirroring the mobile case.
                isAllowed = (localConnectionPolicy != LocalConnectionPolicy.THIRD_GENARATION_ONLY);
                break;
            }
        }

        return isAllowed;
    }

    /**
     * The local policy counts only when both conditions hold: the server settings hand control to
     * the user, and the user picked a policy other than NONE (null is treated like NONE).
     */
    public static boolean isLocalConnectionPolicyEnabled() {
        LocalConnectionPolicy localConnectionPolicy = Prefs.getLocalConnectionPolicy();
        return (CmsParamsManager.isCplUserControlled() && (localConnectionPolicy != null && localConnectionPolicy != LocalConnectionPolicy.NONE));
    }

    /**
     * The network type is queried again at each comparison rather than cached, so each branch sees
     * the network as it is at that moment.
     */
    public static ConnectionPolicyState getConnectionPolicyState() {
        ConnectionPolicyState connectionPolicyState = ConnectionPolicyState.NO_INTERNET;
        if (getNetworkType() == ConnectionState.NO_CONNECTION) {
            connectionPolicyState = ConnectionPolicyState.NO_INTERNET;
        } else {
            if (getNetworkType() == ConnectionState.WIFI_NETWORK) {
                // On Wi-Fi, an active local THIRD_GENARATION_ONLY choice yields the LCP variant;
                // every other Wi-Fi case is reported as the CMS variant.
                if (isLocalConnectionPolicyEnabled() && Prefs.getLocalConnectionPolicy() == LocalConnectionPolicy.THIRD_GENARATION_ONLY) {
                    connectionPolicyState = ConnectionPolicyState.WIFI_CONN_WITH_THIRD_GENARATION_LCP;
                } else {
                    connectionPolicyState = ConnectionPolicyState.WIFI_CONN_WITH_THIRD_GENARATION_CMS;
                }
            } else {
                // Off Wi-Fi, an active local WIFI_ONLY choice yields the LCP variant before the
                // network type is checked again.
                if (isLocalConnectionPolicyEnabled() && Prefs.getLocalConnectionPolicy() == LocalConnectionPolicy.WIFI_ONLY) {
                    connectionPolicyState = ConnectionPolicyState.THIRD_GENARATION_CONN_WITH_WIFI_LCP;
                } else if (getNetworkType() == ConnectionState.MOBILE_NETWORK) {
                    connectionPolicyState = ConnectionPolicyState.THIRD_GENARATION_CONN_WITH_WIFI_CMS;
                } else if (isLocalConnectionPolicyEnabled()) {
                    // If the local policy does not permit the current network, the state stays at
                    // its NO_INTERNET default.
                    if (checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy())) {
                        connectionPolicyState = ConnectionPolicyState.COMPETIBLE_WITH_LCP;
                    }
                } else {
                    ConnectivityManager manager = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(
                            Context.CONNECTIVITY_SERVICE);

                    // Here the decision is delegated to ConnectivityService, and a refusal again
                    // leaves NO_INTERNET.
                    if (ConnectivityService.checkConnectionPolicy(manager)) {
                        connectionPolicyState = ConnectionPolicyState.COMPETIBLE_WITH_CMS;
                    }
                }
            }
        }

        return connectionPolicyState;
    }

    /**
     * isPush is treated like an existing registration, so a push-triggered call reports a
     * registered state on Wi-Fi or mobile data even while MVPhoneCommands is unregistered.
     */
    public static ConnectionRegisterState getConnectionRegisterState(boolean isPush) {
        ConnectionRegisterState connectionRegisterState = null;
        // The SIP ALG flag overrides the network check entirely; no system service is queried on
        // this path.
        if (MVPhoneCommands.isSipAlgNetwork) {
            connectionRegisterState = ConnectionRegisterState.SIP_ALG;
        } else {
            ConnectivityManager manager = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            switch (NetworkUtils.getNetworkType(manager)) {
            case WIFI_NETWORK:
                if (MVPhoneCommands.isRegistered() || isPush) {
                    connectionRegisterState = ConnectionRegisterState.REGISTERED_WIFI;
                } else {
                    connectionRegisterState = ConnectionRegisterState.NOT_REGISTERED_WIFI;
                }
                break;
            case MOBILE_NETWORK:
                if (MVPhoneCommands.isRegistered() || isPush) {
                    connectionRegisterState = ConnectionRegisterState.REGISTERED_MOBILE_DATA;
                } else {
                    connectionRegisterState = ConnectionRegisterState.NOT_REGISTERED_MOBILE_DATA;
                }
                break;
            // Any other network result, including no connection, is reported as not registered
            // regardless of isPush.
            default:
                connectionRegisterState = ConnectionRegisterState.NOT_REGISTERED_NO_CONNECTION;
                break;
            }
        }

        return connectionRegisterState;
    }
    
	/**
	 * The network operator string is split positionally: its first three characters are returned
	 * here, e.g. "12345" gives "123". Strings shorter than four characters, or null, give an empty
	 * result.
	 */
	public static String getMCC() {
		TelephonyManager tel = (TelephonyManager) AndroidAdapter.getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = tel.getNetworkOperator();

		String mcc = "";
		if (networkOperator != null && networkOperator.length() >= 4) {
			mcc = networkOperator.substring(0, 3);
		}
		
		return mcc;
	}
	
	/**
	 * Returns everything after the first three characters of the operator string, e.g. "12345"
	 * gives "45", under the same four-character minimum as getMCC.
	 */
	public static String getMNC() {
		TelephonyManager tel = (TelephonyManager) AndroidAdapter.getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = tel.getNetworkOperator();

		String mnc = "";
		if (networkOperator != null && networkOperator.length() >= 4) {
			mnc = networkOperator.substring(3);
		}
		
		return mnc;
	}

	/**
	 * Allows by default: the method returns true when there is no login result, account or rule
	 * list, when no network is active, or when no rule matches.
	 */
	public static boolean checkVoipPolicy() {
		BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
		if (clrw != null && clrw.getAcc() != null && clrw.getAcc().getVpr() != null ) {
			
			String mcc = getMCC();
			String mnc = getMNC();

	        Log.d(TAG, "------------------------------");
	        Log.d(TAG, "network mcc = " + mcc);
	        Log.d(TAG, "network mnc = " + mnc);
	        Log.d(TAG, "------------------------------");
	        
            int count = 1;

			ConnectivityManager manager = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(
					Context.CONNECTIVITY_SERVICE);
			if(manager != null && manager.getActiveNetworkInfo() != null) {
				int type = NetworkUtils.getNetworkTypeAsInt(manager);

				// Rules are checked in list order and the first match decides, so a wildcard rule
				// placed early hides every rule after it.
				for (BClientVoipPolicyRule rule : clrw.getAcc().getVpr()) {
					Log.d(TAG, "------------- rule: " + count + "-----------------");
			        Log.d(TAG, "rule mcc = " + rule.getMcc());
			        Log.d(TAG, "rule mnc = " + rule.getMnc());
			        Log.d(TAG, "rule wifi  = " + rule.getWifi());
			        Log.d(TAG, "rule mobile = " + rule.getMobileData());
			        Log.d(TAG, "------------------------------");
                    count++;

					if (rule.getMcc() != null) {
						// An MCC of "*" matches any network regardless of the rule's MNC.
						if (rule.getMcc().equals("*")) {
						    return checkVoipRule(type, rule.getWifi(), rule.getMobileData());
						} else if (rule.getMcc().equals(mcc) && rule.getMnc() != null) {
                            if (rule.getMnc().equals("*")) {
                                return checkVoipRule(type, rule.getWifi(), rule.getMobileData());
                            } else if (rule.getMnc().equals(mnc)) {
                                return checkVoipRule(type, rule.getWifi(), rule.getMobileData());
                            }
						}
					}
				}
			}
        }

		return true;
	}

    /**
     * A value of 0 forbids the matching transport: Wi-Fi with wifi 0 or mobile with mobileData 0
     * gives false. Any other value, or any other network type, is allowed.
     */
    private static boolean checkVoipRule(int type, int wifi, int mobileData){
        if (type == ConnectivityManager.TYPE_WIFI && wifi == 0) {
            return false;
        }
        else if (type == ConnectivityManager.TYPE_MOBILE && mobileData == 0) {
            return false;
        }
        return true;
    }

    /**
     * With no stored home MCC the device counts as at home; otherwise the stored value must equal
     * the current network MCC exactly.
     */
    public static boolean isInHome() {
        boolean isInHome = true;
        String homeMcc = Prefs2.getString(PF.HOME_COUNTRY_MCC);

        Log.d("BBB", "homeMcc from prefs = " + homeMcc);
        String mcc = ConnectionManager.getMCC();
        Log.d("BBB", "homeMcc from network = " + mcc);
        if (homeMcc != null) {
            isInHome = homeMcc.equals(mcc);
        }

        return isInHome;
    }

    /**
     * The check applies only while HOME_AND_GO_ENABLED is set; otherwise every network is allowed.
     */
    public static boolean isNetworkAllowed(ConnectivityManager manager) {
        boolean isNetworkAllowed = true;
        if (Prefs2.getBoolean(PF.HOME_AND_GO_ENABLED)) {
            String macAddressPrefixRestriction = CmsAttributeWrapper.getInstance().getHomeAndGoMacAddress();
            if (macAddressPrefixRestriction == null || macAddressPrefixRestriction.equals("")) {
                // When the server supplies no prefix, the prefix bundled in the app resources is
                // used instead.
                macAddressPrefixRestriction = AndroidAdapter.getContext().getString(R.string.wifi_network_registration_restriction_per_mac_address);
            }
            
            // A non-empty prefix restricts the client to Wi-Fi access points whose BSSID starts
            // with it, compared case-insensitively. For example, prefix "AA:BB" accepts BSSID
            // "aa:bb:01:02:03:04".
            if (macAddressPrefixRestriction != null && !macAddressPrefixRestriction.equals("")) {
                if (NetworkUtils.getNetworkTypeAsInt(manager) == ConnectivityManager.TYPE_WIFI) {
                    WifiManager wm = (WifiManager) AndroidAdapter.getContext().getSystemService(Context.WIFI_SERVICE);
                    String currentMacAddress = wm.getConnectionInfo().getBSSID();
                    Log.d(TAG, "Current MAC address: " + currentMacAddress);
                    if (!currentMacAddress.toLowerCase().startsWith(macAddressPrefixRestriction.toLowerCase())) {
                        isNetworkAllowed = false;
                    } 
                } else {
                    // Any non-Wi-Fi network, including mobile data, is refused while a prefix
                    // restriction is in force.
                    isNetworkAllowed = false;
                }
            } 

            Log.d(TAG, "connection changed isNetworkAllowed: " + isNetworkAllowed);
        }

        return isNetworkAllowed;
    }

    /**
     * Each constant carries the integer under which it is stored, so findValue can rebuild it from
     * that number.
     */
    public enum LocalConnectionPolicy {
        NONE(0), AUTOMATIC(1), WIFI_ONLY(2), THIRD_GENARATION_ONLY(3), BOTH_NETWORKS(4);

        private final int value;

        private LocalConnectionPolicy(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Scans the constants for the given number; an unknown number falls back to findValue(0),
         * which ends at NONE because NONE holds 0.
         */
        public static LocalConnectionPolicy findValue(int value) {
            for (LocalConnectionPolicy v : LocalConnectionPolicy.values()) {
                if (v.getValue() == value) {
                    return v;
                }
            }

            return findValue(0);
        }
    }
}
