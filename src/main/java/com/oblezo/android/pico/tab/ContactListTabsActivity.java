/*
 * Builds a TabActivity holding the contact list, and forwards the result type it was launched with
 * to ContactListActivity in a single favorites tab.
 */
package com.oblezo.android.pico.tab;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.oblezo.android.pico.ContactListActivity;
import com.oblezo.android.pico.R;

public class ContactListTabsActivity extends TabActivity {
	public final static String CONTACT_ID = "contact_id";
	public final static String PHONE_NUMBER = "phone_number";
	public final static String CONTACT_NAME = "contact_name";
	public final static int PHONE_NR_SELECTION = 233;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_list_tab);

		TabHost tabHost = getTabHost();

		// get extra data from the launching intent
		ContactListActivity.ResultType currentResultType = (ContactListActivity.ResultType) getIntent()
				.getSerializableExtra("contact_result_type");

		Intent displayContacts = new Intent(this, ContactListActivity.class);
		displayContacts.putExtra("isFavorite", false);
		displayContacts.putExtra("contact_result_type", currentResultType);

		// Create intent to launch an Activity for the tab
		Intent intentFavorite = new Intent(this, ContactListActivity.class);
		// If a ContactListActivity is already in the task, the activities above it are cleared
		// instead of a new copy being stacked.
		intentFavorite.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		intentFavorite.putExtra("contact_result_type", currentResultType);
		intentFavorite.putExtra("isFavorite", true);

		// The tab's content is the activity started by intentFavorite, with a star icon as its
		// indicator.
		tabHost.addTab(tabHost
				.newTabSpec("FavoriteTAG")
				.setIndicator(
						getString(R.string.contact_list_tab_favorite),
						getResources().getDrawable(
								android.R.drawable.star_big_on)).setContent(
						intentFavorite));

	}
}
