package com.oblezo.android.pico;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.oblezo.android.pico.resource.CustomResource;

/**
 * Base class for action-bar screens. It hides the title and icon, enables Up, and keeps the menu
 * so that subclasses can change it later.
 */
public class BaseActionBarActivity extends ActionBarActivity {

	protected ActionBar actionBar;
	protected Handler handler;
	private Menu menu;
	private Intent intentClass;
	private boolean useNavigate = false;
	CustomResource customResource;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		handler = new Handler();
		// get the action bar
		actionBar = getSupportActionBar();
		setActionBarIconGone();
		// hide the default title
		actionBar.setDisplayShowTitleEnabled(false);
		// make the logo clickable
		actionBar.setHomeButtonEnabled(true);
		// display the up navigation
		actionBar.setDisplayHomeAsUpEnabled(true);
		// Disable use logo
		actionBar.setDisplayUseLogoEnabled(false);
		// set action bar background
		setActionBarBackgroung(R.drawable.bg_navigation_bar);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is stored here. restartMenu, inflateMenu, addToMenu, clearMenu and getMenuItem
		// all use it, so they must not be called before this method has run.
		this.menu = menu;
		return true;
	}

	/**
	 * Restart the option menu to handle update for the added items.
	 */
	public void restartMenu() {
		menu.clear();
		// Rebuilds the menu through onCreateOptionsMenu. Subclasses that override it re-add their
		// items here.
		onCreateOptionsMenu(menu);
	}

	/**
	 * Set set text in the action bar.
	 * 
	 * @param text
	 */
	protected void setActionBarTitleText(String text) {
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(text);
	}

	/**
	 * Set set sub text in the action bar.
	 * 
	 * @param text
	 */
	protected void setActionBarSubTitleText(String text) {
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setSubtitle(text);
	}

    /**
     * Set the action bar background
     * @param backgroung
     */
	protected void setActionBarBackgroung(int backgroung) {
		// set the background for the action bar
		actionBar.setBackgroundDrawable(getResources().getDrawable(backgroung));
	}

    /**
     * Hide the action bar icon
     */
	protected void setActionBarIconGone() {
		actionBar.setIcon(android.R.color.transparent);
	}

	/**
	 * Set action bar icon
	 * 
	 * @param icon
	 */
	protected void setActionBarIcon(BitmapDrawable icon) {
		actionBar.setIcon(icon);
		actionBar.setDisplayUseLogoEnabled(true);
	}

	/**
	 * Set action bar icon
	 * 
	 * @param icon
	 */
	protected void setActionBarIcon(int icon) {
		actionBar.setIcon(icon);
		actionBar.setDisplayUseLogoEnabled(true);
	}

	/**
	 * Set the action bar custom layout. 
	 */
	protected View setActionBarCustomLayout(int layoutId,int gravity, boolean fullWidth) {
		// The custom view is always centred vertically, combined with the horizontal gravity
		// passed in. fullWidth makes it stretch across the bar.
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				fullWidth?ActionBar.LayoutParams.MATCH_PARENT:ActionBar.LayoutParams.WRAP_CONTENT, 
				ActionBar.LayoutParams.WRAP_CONTENT, 
				gravity|Gravity.CENTER_VERTICAL);
		
		View customNav = LayoutInflater.from(this).inflate(layoutId, null);
		actionBar.setCustomView(customNav, lp);
		actionBar.setDisplayShowCustomEnabled(true);
		
		return customNav;
	}
	
	/**
	 * Method to add action bar menu.
	 * 
	 * @param menuLayout
	 */
	protected void inflateMenu(int menuLayout) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(menuLayout, menu);
	}

	/**
	 * Add item to menu.
	 * 
	 * @param itemId
	 * @param title
	 * @param icon
	 */
	protected void addToMenu(int itemId, int title, int icon) {
		menu.add(Menu.NONE, // MenuItem.getGroupId()=
				itemId, // MenuItem.getItemId()=
				Menu.NONE, // MenuItem.getOrder()=
				title).setIcon(icon);
	}

	/**
	 * Clear the action bar menu option.
	 */
	protected void clearMenu() {
		menu.clear();
	}

	/**
	 * Set The intent class navigation on action bar left corner.
	 * 
	 * @param intentClass
	 */
	protected void setIntentClass(Intent intentClass) {
		this.intentClass = intentClass;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// useNavigate is never set to true here, so Home always starts intentClass if one is
			// set and then finishes this screen.
			if (!useNavigate) {
				if (intentClass != null) {
					startActivity(intentClass);
				}
				finish();
				ret = true;
			} else {
				ret=super.onOptionsItemSelected(item);
			}
			break;
		default:
			ret=super.onOptionsItemSelected(item);
		}
		return ret;
	}

	/**
	 * Get the custom resource
	 * 
	 * @return
	 */
	@Override
	public Resources getResources() {
		// The CustomResource is created once, on first use, from the framework resources' assets,
		// metrics and configuration. Every later call, including calls made during onCreate,
		// returns the same instance.
		if (customResource == null) {
			customResource = new CustomResource(super.getAssets(),
					super.getResources().getDisplayMetrics(), super
							.getResources().getConfiguration());
		}

		return customResource;
	}
	
	/**
	 * Looks only at top-level items and returns the first one with a matching id, or null if none
	 * matches.
	 */
	public MenuItem getMenuItem(int id){
		for (int i = 0; i < menu.size(); i++) {
			if(menu.getItem(i).getItemId()==id){
				return menu.getItem(i);
			}
		}
		return null;
		
	}
}
