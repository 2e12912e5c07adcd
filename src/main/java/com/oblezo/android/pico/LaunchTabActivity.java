package com.oblezo.android.pico;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;

/**
 * Launch a specific Main Tab.
 * <ul>
 * <li>{@link Intent#putExtra(String, java.io.Serializable)}: {@link #TAB_CLASS}
 * <ul>
 * <li>Must be a serializable representing a Tab
 * class (e.g. <code>RecentCallsActivity.class</code>).</li>
 * </ul>
 * </li>
 * </ul>
 */
public class LaunchTabActivity extends Activity
{
    
    public final static String TAB_CLASS = "tab_class";
    
    private static final String TAG      = "LaunchTabActivity";
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        handleIntent(getIntent());
    }
    
    /**
     * A new intent sent to an instance that is already running is handled the same way as the
     * first one.
     */
    @Override
    protected void onNewIntent(final Intent intent)
    {
        super.onNewIntent(intent);
        
        handleIntent(intent);
    }
    
    private void handleIntent(final Intent launchIntent)
    {
        Log.i(TAG, "LaunchTabActivity");
        
        // The extra must be a Class object; any other Serializable makes this cast throw.
        final Class<?> launchClass = (Class<?>) launchIntent.getSerializableExtra(TAB_CLASS);
        if (launchClass != null)
        {
            Prefs.setFirstActivityToDisplay(launchClass.getName());
            
            final Intent intent = new Intent(this, PicoUtils.getMainGuiClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("tab_class_name", launchClass.getName());
            
            startActivity(intent);
        }
        // Finishes even when no class was given, so a bad intent simply closes the activity.
        finish();
    }
}
