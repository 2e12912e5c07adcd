/*
 * Settings screen where three switches pick a LocalConnectionPolicy: automatic, Wi-Fi, 3G, or both
 * networks. Every change to a switch is read back into a policy by getCBState, redrawn by
 * updateCBState and saved to Prefs. After saving, the app logs in again or logs out, depending on
 * whether ConnectionManager accepts the policy. lastLocalConnectionPolicy remembers the previous
 * choice so that unchecking the only selected network flips to the other one. A separate switch,
 * shown only when the content_sharing_enable resource is true, stores a 3G content sharing flag in
 * Prefs2.
 */
package com.oblezo.android.pico;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.ConnectionManager.LocalConnectionPolicy;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.ui.ACSwitch;

public class NetworkSettingsActivity extends BasePicoActivity
{
    static String                                   TAG                         = NetworkSettingsActivity.class
                                                                                        .getSimpleName();
    private ACSwitch                    automaticCB;
    private ACSwitch                    selectionWifiCB;
    private ACSwitch                    selection3GCB;
    
    /**
     * The default is replaced in initGUI with the saved policy before any listener is attached.
     * This field is only read by getCBState when no switch is checked.
     */
    private LocalConnectionPolicy lastLocalConnectionPolicy   = LocalConnectionPolicy.BOTH_NETWORKS;
    
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.network_settings);
        
        initGUI();
        
        displayInformationBar();
    }
    
    private void initGUI()
    {
        this.automaticCB = (ACSwitch) findViewById(R.id.network_settings_automatic_cb);
        this.selectionWifiCB = (ACSwitch) findViewById(R.id.network_settings_selection_wifi_cb);
        this.selection3GCB = (ACSwitch) findViewById(R.id.network_settings_selection_3g_cb);
        
        final OnCheckedChangeListener checkListner = new OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
            {
                // For example, in the AUTOMATIC state both network switches are unchecked. If the
                // user turns automatic off, nothing is checked and the last policy was AUTOMATIC,
                // so the result is BOTH_NETWORKS.
                final LocalConnectionPolicy localConnectionPolicy = getCBState();
                
                NetworkSettingsActivity.this.lastLocalConnectionPolicy = localConnectionPolicy;
                // The switches are redrawn from the derived policy because it can differ from
                // their raw state. In the AUTOMATIC example above, both network switches get
                // checked and enabled.
                updateCBState(localConnectionPolicy);
                Prefs.setLocalConnectionPolicy(localConnectionPolicy);
                
                // A policy accepted by ConnectionManager triggers a new login, and any other
                // policy triggers a logout. Either way the policy is already saved to Prefs.
                if (ConnectionManager.checkLocalConnectionPolicy(localConnectionPolicy))
                {
                    if (LoginManager.loginMethod == LoginClassification.LoginMethod.OFFLINE_LOGIN)
                    {
                        // Offline login: restart the application to log in again
                        Prefs.setAppOpen(false);
                        // Under offline login the app-open flag is cleared and the whole
                        // application restarts rather than calling login directly.
                        PicoUtils.restartApplication();
                    }
                    else
                    {
                        // The engine login runs on a new thread, off the UI thread that delivered
                        // the switch change.
                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                MVPhoneCommands.login();
                            }
                        }).start();
                    }
                }
                else
                {
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The engine is told of the state change and marked unregistered
                            // before logout is called.
                            MVPhoneCommands.loginStateChanged(0, 0);
                            MVPhoneCommands.setRegisteredState(false);
                            MVPhoneCommands.logout();
                        }
                    }).start();
                }
                NetworkSettingsActivity.this.lastLocalConnectionPolicy = localConnectionPolicy;
            }
        };
        
        // An unset policy is treated as automatic
        if (Prefs.getLocalConnectionPolicy() == LocalConnectionPolicy.NONE)
        {
            Prefs.setLocalConnectionPolicy(LocalConnectionPolicy.AUTOMATIC);
        }
        
        // The saved policy is shown before the listeners are set, so showing it logs nothing in or out.
        this.lastLocalConnectionPolicy = Prefs.getLocalConnectionPolicy();
        updateCBState(Prefs.getLocalConnectionPolicy());
        
        // All three switches share one listener, so any of them goes through the same derive,
        // redraw, save and login steps.
        this.automaticCB.setOnCheckedChangeListener(checkListner);
        this.selectionWifiCB.setOnCheckedChangeListener(checkListner);
        this.selection3GCB.setOnCheckedChangeListener(checkListner);
        
        // Content sharing settings
        final LinearLayout csLayout = (LinearLayout) findViewById(R.id.network_settings_content_sharing);
        // When the resource flag is false, the whole content sharing section is hidden and its
        // switch is never wired.
        if (PicoUtils.getStringBoolean(R.string.content_sharing_enable))
        {
            csLayout.setVisibility(View.VISIBLE);
            final ACSwitch csSwitch = (ACSwitch) findViewById(R.id.network_settings_selection_content_sharing_cb);
            // The saved value is set before the listener is attached, so setting it does not write
            // it back.
            csSwitch.setChecked(Prefs2.getBoolean(Prefs2.PF.CONTENT_SHARING_3G_ENABLE));
            csSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
                {
                    Prefs2.setBoolean(Prefs2.PF.CONTENT_SHARING_3G_ENABLE, isChecked);
                }
            });
        }
        else
        {
            csLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * Maps a policy onto the three switches. In AUTOMATIC the network switches are unchecked and
     * disabled, so only the automatic switch can change. Every other policy enables both network
     * switches.
     */
    private void updateCBState(final LocalConnectionPolicy localConnectionPolicy)
    {
        switch (localConnectionPolicy)
        {
            case AUTOMATIC:
                this.automaticCB.setChecked(true);
                this.selectionWifiCB.setChecked(false);
                this.selectionWifiCB.setEnabled(false);
                this.selection3GCB.setChecked(false);
                this.selection3GCB.setEnabled(false);
                break;
            
            case WIFI_ONLY:
                this.automaticCB.setChecked(false);
                this.selectionWifiCB.setChecked(true);
                this.selectionWifiCB.setEnabled(true);
                this.selection3GCB.setChecked(false);
                this.selection3GCB.setEnabled(true);
                break;
            
            case THIRD_GENARATION_ONLY:
                this.automaticCB.setChecked(false);
                this.selectionWifiCB.setChecked(false);
                this.selectionWifiCB.setEnabled(true);
                this.selection3GCB.setChecked(true);
                this.selection3GCB.setEnabled(true);
                break;
            case BOTH_NETWORKS:
                this.automaticCB.setChecked(false);
                this.selectionWifiCB.setChecked(true);
                this.selectionWifiCB.setEnabled(true);
                this.selection3GCB.setChecked(true);
                this.selection3GCB.setEnabled(true);
                break;
            // NONE and any other value leave the switches as they are.
            default:
                break;
        }
    }
    
    /**
     * Checks in priority order: automatic, then both networks, then Wi-Fi alone, then 3G alone.
     * Only when nothing is checked does it fall back on lastLocalConnectionPolicy.
     */
    private LocalConnectionPolicy getCBState()
    {
        LocalConnectionPolicy policy;
        if (this.automaticCB.isChecked())
        {
            policy = LocalConnectionPolicy.AUTOMATIC;
        }
        else if (this.selectionWifiCB.isChecked() && this.selection3GCB.isChecked())
        {
            policy = LocalConnectionPolicy.BOTH_NETWORKS;
        }
        else if (this.selectionWifiCB.isChecked())
        {
            policy = LocalConnectionPolicy.WIFI_ONLY;
        }
        else if (this.selection3GCB.isChecked())
        {
            policy = LocalConnectionPolicy.THIRD_GENARATION_ONLY;
        }
        else
        {
            // Nothing is checked: switch to the other network, or use both
            switch (this.lastLocalConnectionPolicy)
            {
                // For example, if the last policy was WIFI_ONLY and the user unchecks Wi-Fi, the
                // result is THIRD_GENARATION_ONLY.
                case WIFI_ONLY:
                    policy = LocalConnectionPolicy.THIRD_GENARATION_ONLY;
                    break;
                case THIRD_GENARATION_ONLY:
                    policy = LocalConnectionPolicy.WIFI_ONLY;
                    break;
                case AUTOMATIC:
                default:
                    policy = LocalConnectionPolicy.BOTH_NETWORKS;
                    break;
            }
        }
        return policy;
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        // On Back the activity finishes, and the key is still passed on to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
