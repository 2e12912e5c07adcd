/*
 * Shows a three-page swipeable tutorial, unless the stored customer id is already activated, in
 * which case it opens the GVT login screen and closes itself. onCreate either redirects or builds
 * a ViewPager backed by the inner FragmentStatePagerAdapter, which makes a new Wi-Fi, phone or
 * computer fragment for each position. A page-change listener swaps a page-indicator image to
 * match the selected position.
 */
package com.oblezo.android.pico.genericlogin.gvt;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;

public class GVTTutorialActivity extends FragmentActivity {
	
	/**
	 * Positions in the order getItem returns them: Wi-Fi, then phone, then computer.
	 */
	public static final int WIFI_PAGE_NUMBER = 0;
	public static final int PHONE_PAGE_NUMBER = 1;
	public static final int COMPUTER_PAGE_NUMBER = 2;
	
    /**
     * The number of tutorial pages to show.
     */
    private static final int NUM_PAGES = 3;

    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next tutorial pages.
     */
    private ViewPager mPager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The id is null-checked before isActivated is given it; a null id always leads to the
        // tutorial branch.
        if(Prefs.getCustomerId() != null && Prefs.isActivated(Prefs.getCustomerId()))
        {
        	Intent intent = new Intent(AndroidAdapter.getContext(),GVTLoginActivity.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	startActivity(intent);        	
        	// Finishing removes the tutorial from the back stack, and because the layout is never
        	// set, none of the pager setup runs.
        	finish();
        }
        
        else
        {
	        setContentView(R.layout.gvt_tutorial);
	
	        // Instantiate a ViewPager and a PagerAdapter.
	        mPager = (ViewPager) findViewById(R.id.pager);
	        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
	        mPager.setAdapter(mPagerAdapter);
	        // Declared final so the anonymous listener below can read it.
	        final ImageView pageNrIV = (ImageView)findViewById(R.id.gvt_tutorial_page);
	        
	        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					
				}
	
				@Override
				public void onPageSelected(int position) {
					
					Log.d("BBB","page selected = " + position);
					
					// Positions outside 0 to 2 leave the indicator image as it was; getCount of 3
					// keeps positions inside that range.
					switch(position)
					{
						case 0:{
							pageNrIV.setImageResource(R.drawable.page_1);
							break;
						}
						
						case 1:{
							pageNrIV.setImageResource(R.drawable.page_2);
							break;
						}
						
						case 2:
						{
							pageNrIV.setImageResource(R.drawable.page_3);
							break;							
						}
					}
				}
	
				@Override
				public void onPageScrollStateChanged(int state) {
					
				}
	        	
	        });
        }
        
      }

    /**
     * A pager adapter that provides the Wi-Fi, phone and computer tutorial fragments, in
     * sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

        	Fragment fragment;

			switch (position) {

				case 0: {
					fragment = new GVTTutorialFragmentWifi();
					break;
				}

				case 1: {
					fragment = new GVTTutorialFragmentPhone();
					break;
				}

				case 2: {
					fragment = new GVTTutorialFragmentComputer();
					break;
				}


				// Any other position falls back to the Wi-Fi page, so getItem never returns null.
				default: {
					fragment = new GVTTutorialFragmentWifi();
				}
			}

            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the cases handled in getItem and onPageSelected, or extra pages repeat
            // Wi-Fi with a stale indicator.
            return NUM_PAGES;
        }
    }

}
