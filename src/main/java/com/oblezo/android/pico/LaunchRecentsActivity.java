/*
 * Stores RecentCallsActivity as the first activity to display and opens the main GUI class on that
 * tab through the tab_class_name extra.
 */
package com.oblezo.android.pico;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;

public class LaunchRecentsActivity extends Activity
{
    private static final String TAG = "LaunchRecentsActivity";
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Log.i(TAG, "LaunchRecentsActivity");
        
        Prefs.setFirstActivityToDisplay(RecentCallsActivity.class.getName());
        
        final Intent intent = new Intent(this, PicoUtils.getMainGuiClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("tab_class_name", RecentCallsActivity.class.getName());
        startActivity(intent);
        // This activity finishes at once, so Back from the main screen never returns to it.
        finish();
    }
}
