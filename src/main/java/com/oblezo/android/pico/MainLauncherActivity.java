/*
 * Entry point that immediately starts SplashActivity and then finishes, so it never remains on the
 * back stack.
 */
package com.oblezo.android.pico;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainLauncherActivity extends Activity
{
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        final Intent newIntent = new Intent(this, SplashActivity.class);
        startActivity(newIntent);
        finish();
        
    }
}
