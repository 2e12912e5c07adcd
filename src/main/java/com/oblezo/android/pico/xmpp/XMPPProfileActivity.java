/*
 * Lets the local user choose a presence type and status text, publish them in the background, and
 * pick a message tone. initGui binds every view: each status row calls setStatusText, which moves
 * the single visible check mark and updates currentSelectedStatus. The save button sends that
 * field and the edited text on a new thread. A roster listener, registered in onCreate and removed
 * in onDestroy, shows the subscriptions button only while the subscription list is non-empty. The
 * ringtone picker's result is stored in preferences through onActivityResult.
 */
package com.oblezo.android.pico.xmpp;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContactRoster;
import com.oblezo.android.engine.xmpp.contact.XMPPLocalUser;
import com.oblezo.android.engine.xmpp.contact.XMPPSubscriptionContact;
import com.oblezo.android.engine.xmpp.extras.XMPPUtils;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.preferences.Prefs2;

import java.util.List;

/**
 * This activity is for the user to see and edit his/her details and status
 */
public class XMPPProfileActivity extends BasePicoActivity {
	protected static final String TAG = "XMPPProfileActivity";
	/**
	 * Presence type chosen last, seeded from the local user. setStatusText reads it as the old
	 * value before overwriting it, and the save thread reads it when publishing.
	 */
	private XMPPUtils.XMPPShowType currentSelectedStatus;

	private EditText statusTv;
	private Button subscribes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.xmpp_profile);

		initGui();
		// Registered after initGui because the listener calls setSubscribeBtn, which needs the
		// subscribes button found there.
		XMPPAdapter.getInstance().getContactRoster().registerOnContactChangedListener(xmppContactChange);

	}

	protected void initGui() {
		final XMPPLocalUser userInfo = XMPPAdapter.getInstance().getLocalUser();
		// Must be set before setStatusText below, which dereferences it whenever the status text
		// is non-empty.
		currentSelectedStatus = userInfo.getShowType();

		statusTv = (EditText) findViewById(R.id.my_status_edit_status);
		statusTv.setText(userInfo.getStatusText());
		// Called with the status already current, so this only places the check mark and fills an
		// empty status text with that type's label.
		setStatusText(currentSelectedStatus);
		ImageButton deleteBtn = (ImageButton) findViewById(R.id.my_status_delete_btn);
		deleteBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String text = statusTv.getText().toString();
				// The empty check keeps substring(0, -1) from throwing; otherwise one trailing
				// character is removed per tap.
				if (!text.equals(""))
					statusTv.setText(text.substring(0, text.length() - 1));

			}

		});
		deleteBtn.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				statusTv.setText("");
				// Returning false leaves the long press unconsumed, so the click handler may also
				// run afterwards; with the text already empty, its guard makes that a no-op.
				return false;
			}
		});
		Button saveBtn = (Button) findViewById(R.id.my_status_save_btn);
		saveBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// setStatus runs off the UI thread, and its boolean result plus the error message
				// resource go to showXmppError.
				new Thread(new Runnable() {

					@Override
					public void run() {

						boolean result = userInfo
								.setStatus(currentSelectedStatus, statusTv.getText().toString());
						showXmppError(result, R.string.connection_error_message);
					}
				}).start();
				// Runs right after the thread starts, without waiting for setStatus, so the screen
				// closes before the status is sent.
				finish();

			}

		});

		// The status rows only change the local selection and label; nothing is sent until save.
		LinearLayout availableLayout = (LinearLayout) findViewById(R.id.my_status_available_layout);
		availableLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setStatusText(XMPPUtils.XMPPShowType.AVAILABLE);

			}
		});
		LinearLayout offlineLayout = (LinearLayout) findViewById(R.id.my_status_offline_layout);
		offlineLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setStatusText(XMPPUtils.XMPPShowType.OFFLINE);
			}
		});

		LinearLayout awayLayout = (LinearLayout) findViewById(R.id.my_status_away_layout);
		awayLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setStatusText(XMPPUtils.XMPPShowType.AWAY);

			}
		});
		LinearLayout dndLayout = (LinearLayout) findViewById(R.id.my_status_dnd_layout);
		dndLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setStatusText(XMPPUtils.XMPPShowType.DND);

			}
		});

		LinearLayout brbLayout = (LinearLayout) findViewById(R.id.my_status_brb_layout);
		brbLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setStatusText(XMPPUtils.XMPPShowType.BRB);

			}
		});

		LinearLayout invisibleLayout = (LinearLayout) findViewById(R.id.my_status_invisible_layout);
		invisibleLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setStatusText(XMPPUtils.XMPPShowType.INVISIBLE);

			}
		});
		// The invisible row is hidden whenever the adapter reports that invisible presence is not
		// allowed.
		if (!XMPPAdapter.getInstance().isInvisibleAllowd())
			invisibleLayout.setVisibility(View.GONE);
		else
			invisibleLayout.setVisibility(View.VISIBLE);
		subscribes = (Button) findViewById(R.id.subscribes_btn);
		subscribes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(XMPPProfileActivity.this,
						XMPPSubscriptionsActivity.class);
				startActivity(intent);

			}
		});
		// Sets the initial visibility; later changes come from xmppContactChange.
		setSubscribeBtn();
		Button addContact = (Button) findViewById(R.id.add_contact);
		addContact.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(XMPPProfileActivity.this,
						XMPPAddContactActivity.class);
				startActivity(intent);
			}
		});

		Button notificationSound = (Button) findViewById(R.id.notification_sound);
		notificationSound.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
						RingtoneManager.TYPE_RINGTONE);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
						"Select Tone");
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
						(Parcelable) null);
				// Request code 5 is the value onActivityResult matches. Passing a null existing
				// URI opens the picker with no tone preselected.
				startActivityForResult(intent, 5);

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Cancelled picks and other request codes are ignored.
		if (resultCode == Activity.RESULT_OK && requestCode == 5) {

			Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// The picker returns a null URI when no tone is chosen, and in that case the stored
			// preference is left unchanged.
			if (uri != null) {
				Prefs2.setString(Prefs2.PF.XMPP_INCOMING_MESSAGE_SOUND, uri.toString());	
			}
		}
	}

	/**
	 * Hides all six check icons, then shows only the one for status; the default case leaves every
	 * icon hidden. The status text is replaced by the new type's label only if it is empty or
	 * still equals the old type's label. Example: current AWAY with text equal to AWAY's label,
	 * then tap DND gives DND's label, while a custom text such as "at lunch" is kept.
	 */
	private void setStatusText(XMPPUtils.XMPPShowType status) {

		ImageView availableCheck = (ImageView) findViewById(R.id.my_status_available_icon);
		availableCheck.setVisibility(View.GONE);
		ImageView awayCheck = (ImageView) findViewById(R.id.my_status_away_icon);
		awayCheck.setVisibility(View.GONE);
		ImageView brbCheck = (ImageView) findViewById(R.id.my_status_brb_icon);
		brbCheck.setVisibility(View.GONE);
		ImageView dndCheck = (ImageView) findViewById(R.id.my_status_dnd_icon);
		dndCheck.setVisibility(View.GONE);
		ImageView invisibleCheck = (ImageView) findViewById(R.id.my_status_invisible_icon);
		invisibleCheck.setVisibility(View.GONE);
		ImageView offlineCheck = (ImageView) findViewById(R.id.my_status_offline_icon);
		offlineCheck.setVisibility(View.GONE);

		switch (status) {
		case AVAILABLE: {
			availableCheck.setVisibility(View.VISIBLE);
			break;
		}
		case BRB: {
			brbCheck.setVisibility(View.VISIBLE);
			break;
		}
		case AWAY: {
			awayCheck.setVisibility(View.VISIBLE);
			break;
		}
		case DND: {
			dndCheck.setVisibility(View.VISIBLE);
			break;
		}
		case INVISIBLE: {
			invisibleCheck.setVisibility(View.VISIBLE);
			break;
		}
		case OFFLINE: {
			offlineCheck.setVisibility(View.VISIBLE);
			break;
		}

		default: {
			break;
		}
		}
		// The null check skips the text update if the edit field is not bound yet.
		if (statusTv != null) {
			String text = statusTv.getText().toString();
			if (text != null && !text.equals("")) {
				if (text.equals(currentSelectedStatus.getStatusTypeAsString()))
					text = status.getStatusTypeAsString();
			} else
				text = status.getStatusTypeAsString();
			statusTv.setText(text);
		}
		// Updated last because the comparison above needs the previous status.
		currentSelectedStatus = status;
	}

	/**
	 * Shows the subscriptions button when the roster has at least one pending subscription entry
	 * and hides it at size 0.
	 */
	private void setSubscribeBtn() {
		List<XMPPSubscriptionContact> sublist = XMPPAdapter.getInstance()
				.getContactRoster().getSubscriptionList();
		if (sublist.size() > 0) {
			subscribes.setVisibility(View.VISIBLE);
		} else
			subscribes.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		XMPPAdapter.getInstance().getContactRoster().unregisterOnContactChangedListener(xmppContactChange);
		super.onDestroy();
	}

	/**
	 * Posts to the activity's handler so the button change runs on that handler's thread. It
	 * refreshes only when the roster reports a subscription change, not on every contact change.
	 */
	private final XMPPContactRoster.ContactChangedListener xmppContactChange = new XMPPContactRoster.ContactChangedListener() {

		@Override
		public void contactsChanged(List<String> changedJids) {
			XMPPProfileActivity.this.handler.post(new Runnable() {

				@Override
				public void run() {
					if (XMPPAdapter.getInstance().getContactRoster().isSubscribtionChanged())
						setSubscribeBtn();

				}
			});
		}

	};
}
