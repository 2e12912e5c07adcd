/*
 * Records DialPadActivity as the first activity to display, then brings the main GUI class to the
 * front with tab_class_name set to the dial pad class. SINGLE_TOP and REORDER_TO_FRONT reuse a
 * running main instance rather than stacking another one.
 */
package com.oblezo.android.pico;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;

public class LaunchDialpadActivity extends Activity
{
    private static final String TAG = "LaunchRecentsActivity";
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Log.i(TAG, "LaunchRecentsActivity");
        
        Prefs.setFirstActivityToDisplay(DialPadActivity.class.getName());
        
        final Intent intent = new Intent(this, PicoUtils.getMainGuiClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("tab_class_name", DialPadActivity.class.getName());
        startActivity(intent);
        // Finishing right away keeps this activity off the back stack; it shows no UI of its own.
        finish();
    }
}
