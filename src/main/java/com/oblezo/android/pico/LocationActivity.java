package com.oblezo.android.pico;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * An empty activity whose onCreate only calls super.onCreate.
 */
public class LocationActivity extends FragmentActivity
{
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}
