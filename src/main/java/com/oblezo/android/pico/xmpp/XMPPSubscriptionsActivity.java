/*
 * Shows pending contact subscription requests from the roster in a checkable list and lets the
 * user accept or reject the selected ones. initGui loads the roster's subscription list and gives
 * that same list to the adapter, so selection flags toggled in rows are what subscribe later reads
 * back. A roster listener, registered in onCreate and removed in onDestroy, rebuilds the screen or
 * closes it when subscriptions change.
 */
package com.oblezo.android.pico.xmpp;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContactRoster;
import com.oblezo.android.engine.xmpp.contact.XMPPSubscriptionContact;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.R;

import java.util.ArrayList;
import java.util.List;

public class XMPPSubscriptionsActivity extends BasePicoActivity {
	protected static final String TAG = "SubscAct";
	/**
	 * Holds the list from the latest load; it is shared by initGui, the subscribe worker thread
	 * and the change listener.
	 */
	private List<XMPPSubscriptionContact> subscriptionsList = new ArrayList<XMPPSubscriptionContact>();
	private XMPPSubscriptionsListAdapter sla;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initGui();
		XMPPAdapter.getInstance().getContactRoster()
				.registerOnContactChangedListener(contactsChangedCall);
	}

	/**
	 * Can run again from the change listener, and each run resets the layout, reloads the list and
	 * builds a new adapter.
	 */
	protected void initGui() {
		setContentView(R.layout.xmpp_subscription);
		subscriptionsList = XMPPAdapter.getInstance().getContactRoster()
				.getSubscriptionList();
		this.sla = new XMPPSubscriptionsListAdapter(this, subscriptionsList);
		ListView lv = (ListView) findViewById(R.id.subscriptions_listview);
		lv.setAdapter(sla);
		Button skpBtn = (Button) findViewById(R.id.subscriptions_skip_btn);
		skpBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ImageButton allBtn = (ImageButton) findViewById(R.id.subscriptions_select_all_btn);
		allBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sla.setAllItemsSelected();
			}
		});
		Button rejectBtn = (Button) findViewById(R.id.subscriptions_reject_btn);
		rejectBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				subscribe(false);
			}
		});
		Button accBtn = (Button) findViewById(R.id.subscriptions_accept_btn);
		accBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				subscribe(true);

			}
		});
	}

	/**
	 * Network work runs on a new thread, and the activity finishes right after starting it without
	 * waiting for the result.
	 */
	private void subscribe(final boolean accept) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean result = XMPPAdapter.getInstance().isConnected();
				if (result) {
					// Reads the adapter's list because that is where the row checkboxes stored
					// each contact's selection.
					subscriptionsList = sla.getList();
					for (final XMPPSubscriptionContact contact : subscriptionsList) {
						if (contact.isSelected()) {
							XMPPAdapter.getInstance().enableSubscription(
									contact.getPresence(), accept);
							// Removes the answered request from the roster so it is not offered
							// again on the next load.
							XMPPAdapter.getInstance().getContactRoster()
									.removeSubscribeContact(contact.getJid());
						}
					}
				}
				// Runs whether or not the connection check passed, passing that result with the
				// connection error string.
				showXmppError(result, R.string.connection_error_message);
			}
		}).start();
		finish();
	}

	private final XMPPContactRoster.ContactChangedListener contactsChangedCall = new XMPPContactRoster.ContactChangedListener() {
		@Override
		public void contactsChanged(List<String> changedJids) {
			// Posted to the handler so the layout rebuild or finish happens there rather than on
			// the roster's callback thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (XMPPAdapter.getInstance().getContactRoster()
							.isSubscribtionChanged()) {
						// This is the list from the previous load, checked before initGui fetches
						// a fresh one.
						if (subscriptionsList.isEmpty()) {
							finish();
						} else {
							initGui();
						}
					}
				}
			});
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops the roster from calling back into this activity after it is
		// destroyed.
		XMPPAdapter.getInstance().getContactRoster()
				.unregisterOnContactChangedListener(contactsChangedCall);
	}
}
