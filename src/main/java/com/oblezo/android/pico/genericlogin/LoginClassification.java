/*
 * Picks the branded login screen by reading the vendor string from the application resources,
 * matching it against the branding constants without regard to case, and mapping the match to an
 * activity class. A vendor value that matches no constant falls back to the generic branding and
 * GenericLoginActivity. LoginMethod is a separate tag that LoginHandler sets to UPC_LOGIN on
 * LoginManager after a combined login returns a result.
 */
package com.oblezo.android.pico.genericlogin;

import android.content.Context;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.genericlogin.bezeq.BezeqLoginActivity;
import com.oblezo.android.pico.genericlogin.gvt.GVTTutorialActivity;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.login.sbb.SBBLoginActivity;
import com.oblezo.android.pico.paltel.PaltelLoginActivity;
import com.oblezo.android.pico.peerless.PeerlessLoginActivity;
import com.oblezo.android.pico.pelephone.PelephoneLoginActivity;
import com.oblezo.mvutil.Log;

public class LoginClassification {
  private static final String TAG = "LoginClassification";
  /**
   * Each constant carries the vendor value it is matched against.
   */
  public enum LoginBrandingType{
    GENERIC_CLIENT(""),
    UPC_CLIENT("UPC"),
    PEERLESS("PEERLESS"),
    GVT_CLIENT("GVT"),
    BEZEQ("bezeq"),
    PALTEL_CLIENT("PALTEL"),
    SBB("SBB"),
    PELEPHONE_CLIENT("PELEPHONE");
    
    private final String value;

    private LoginBrandingType(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
    
    /**
     * Lowercases both sides and returns the first constant whose value matches, so a resource
     * value in any letter case selects the same constant. With no match it returns GENERIC_CLIENT,
     * never null. valueToFind must not be null, because toLowerCase is called on it.
     */
    public static LoginBrandingType findValue(String valueToFind){
      for (LoginBrandingType brandingType : LoginBrandingType.values()) {
        if (brandingType.getValue().toLowerCase().equals(valueToFind.toLowerCase())) {
          return brandingType; 
        }
      }
      return GENERIC_CLIENT;
    }
  }
  

  
  /**
   * AndroidAdapter must already hold a Context, since the vendor string is read through it.
   * Nothing is cached, so every call reads the resource and logs again.
   */
  public static LoginBrandingType getLoginBrandingType(){
    Context context = AndroidAdapter.getContext();
    String vendor =  context.getString(R.string.vendor);
    LoginBrandingType brandingType = LoginBrandingType.findValue(vendor);
    Log.d(TAG, brandingType.toString());
    return brandingType;
  }

  // Returns the specific login class according to the application resources
  public static Class<?> getLoginActivity(){
    // GENERIC_CLIENT, the default branch and the initial value all give GenericLoginActivity. For
    // GVT_CLIENT the result is a tutorial activity rather than a login screen.
    LoginBrandingType type = getLoginBrandingType();
    Class<?> loginClass = GenericLoginActivity.class;
    switch (type) {
    case UPC_CLIENT:
      loginClass = UPCLoginActivity.class;
      break;
    case GENERIC_CLIENT:
      loginClass = GenericLoginActivity.class;
      break;
    case BEZEQ:
      loginClass = BezeqLoginActivity.class;
      break;
    case GVT_CLIENT:
      loginClass = GVTTutorialActivity.class;
      break;
    case PEERLESS:
      loginClass = PeerlessLoginActivity.class;
      break;
    case PALTEL_CLIENT:
      loginClass = PaltelLoginActivity.class;
      break;
    case SBB:
      loginClass = SBBLoginActivity.class;
      break;
    case PELEPHONE_CLIENT:
      loginClass = PelephoneLoginActivity.class;
      break;
    default:
      loginClass = GenericLoginActivity.class;
      break;
    }
    return loginClass;
  }
  
  public static enum LoginMethod {
    PICO_LOGIN, 
    UPC_LOGIN,
    PUSH_LOGIN,
    SILENT_LOGIN,
    OFFLINE_LOGIN,
    RELOAD_CONFIGURATION;
 }
}
