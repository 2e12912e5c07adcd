/*
 * Runs the shared in-call screen: it wires the hold, mute, speaker, swap, keypad, end and add-call
 * buttons to MVPhoneCommands and AcAudioManager, resolves the caller's name and photo, and keeps a
 * list of the current sessions on screen. It tells the call screens apart only by instanceof, and
 * onCreate and onResume use that to pick the screen type, rebuild the list through setList and
 * redraw it through setDetails. initCallButtons must run after the layout is set, because
 * setScreenTypeGUI, updateButtonsState and the SIP state callback all use the button fields it
 * fills. Duration ticks and SIP dialog-state changes are posted to the inherited handler before
 * they touch views. The contacts list is rebuilt only when the session count changes; otherwise
 * its rows are updated in place by index.
 */
package com.oblezo.android.pico;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.SessionCallInfo;
import com.oblezo.android.engine.SessionCallInfo.CallState;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.infra.photoloader.ContactPhotoLoaderICS;
import com.oblezo.android.media.AcAudioManager;
import com.oblezo.android.media.AcAudioManager.AudioRoute;
import com.oblezo.android.media.AudioEngine.VeType;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.data.DurationTimer;
import com.oblezo.android.pico.data.DurationTimer.DurationTimerListener;
import com.oblezo.android.pico.data.SipContact;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.listadapter.ActiveCallListAdapter;
import com.oblezo.android.pico.listadapter.ActiveCallListAdapter.CallContact;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.social.SocialContactDB;
import com.oblezo.android.pico.social.SocialContactsTable;
import com.oblezo.android.pico.ui.IACPopupMenu;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.android.pico.uicallbacks.CallBackHandler.TransferCallBack;
import com.oblezo.android.pico.uicallbacks.CallBackHandler.TransferState;
import com.oblezo.miniphone.Session;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.sip.stack.dialog.DialogState;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends the keypad-capable base class, so the DTMF view can take the place of the call panels;
 * handler, dtmfVisible and callingLayout are inherited from it.
 */
public class BaseCallActivity extends BaseCallDTMFActivity {

	private static final String TAG = "BaseCallButtonsActivity";

	/**
	 * Item ids for the popup built in showPopup; they are compared only with the ids of the
	 * clicked popup items.
	 */
	private static int ADD_CALL = 0;

	private static int MERGE = 1;

	private static int SPLIT = 2;

	private static int TRANSFER = 3;

	/**
	 * Item ids for the audio route popup that the speaker button opens when Bluetooth is
	 * available.
	 */
	private static int HEAD_SET_MENU_ID = 0;

	private static int SPEAKER_MENU_ID = 1;

	private static int BLUETOOTH_MENU_ID = 2;

	protected ImageButton holdButton;

	protected ImageButton muteButton;

	protected ImageButton speakerButton;

	protected ImageButton swapButton;

	protected ImageButton dtmfButton;

	protected ImageButton endButton;

	protected ImageButton addCallButton;

	/**
	 * Address-book, social or placeholder contact that initContactInfo resolves for the number on
	 * screen; its photo and name feed the header and currentCallContact.
	 */
	protected SyncContact currentcContact;

	/**
	 * Cleared by the end button so the keypad toggle stops responding once hangup has started;
	 * nothing in this class sets it back to true.
	 */
	protected boolean buttonClickEnalbed = true;

	/**
	 * When true, the connected layout hides both the call list and the calling panel, and the
	 * keypad toggle also hides or shows the video layout.
	 */
	protected boolean useVideoView = false;

	ImageView contactImage;

	TextView contactName;

	private LinearLayout callListLayout;

	private ListView listView;

	/**
	 * Starts from getScreenType in onCreate, but setCallState can move it to any value, including
	 * PUSH_CONNECTING, which getScreenType never returns; setCurrectLayout and setScreenTypeGUI
	 * switch on this field, while setDetails switches on getScreenType.
	 */
	private ScreenType currentScreenType;

	/**
	 * Session count at the last rebuild of contacts; the starting value of -1 makes the first
	 * setContacts call rebuild.
	 */
	private int numberOfSessions = -1;

	/**
	 * Adapter behind listView; setList creates a new one on every call, so each resume gets a
	 * fresh adapter over the same contacts list.
	 */
	public ActiveCallListAdapter cla;

	public Dialog popupDialog = null;

	/**
	 * Rows of the call list, kept in the order of MVPhoneCommands.getSessions(); setContacts and
	 * the row click handler both rely on row index matching session index.
	 */
	private List<CallContact> contacts = new ArrayList<CallContact>();

	/**
	 * Single row built by initContactInfo; on the outgoing screen setDetails shows it alone
	 * instead of the session rows.
	 */
	private CallContact currentCallContact;

	/**
	 * Hands the active and passive duration strings to the adapter on the handler thread and
	 * redraws; ticks that arrive with no sessions, or after onDestroy has cleared cla, are
	 * dropped.
	 */
	private DurationTimerListener durationTimerListener = new DurationTimerListener() {
		@Override
		public void onTime(final String timeStrActive, final String timeStrPassive) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (MVPhoneCommands.getSessions().size() >= 1) {
						if (cla != null) {
							cla.timeStrActive = timeStrActive;
							cla.timeStrPassive = timeStrPassive;
							setDetails();
						}
					}
				}
			});
		}
	};

	private TransferCallBack transferCallBack = new TransferCallBack() {

		@Override
		public void onTransferEvent(final String dialogId, final TransferState state) {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		}
	};

	/**
	 * PUSH_CONNECTING is reachable only through setCallState; getScreenType maps every activity
	 * that is not one of the three listed ones to ENDED.
	 */
	protected enum ScreenType {
		CONNECTED, OUTGOING, INCOMING, ENDED, PUSH_CONNECTING
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		// Clears any transfer target stored earlier; showPopup's TRANSFER item sets it right
		// before opening the contact list.
		MVPhoneCommands.transferModeNumber = null;
		// Must be set before setList, because setList ends in setCurrectLayout, which switches on
		// this field.
		currentScreenType = getScreenType();
		setList();
		// Registered here and again in onResume on connected screens; it is unregistered only in
		// onDestroy.
		DurationTimer.registerDurationTimerListener(durationTimerListener);
		CallBackHandler.registerSipStateChangeCallBack(sipStateChangeCallBack);
	}

	/**
	 * Both setContentView overloads add FLAG_SHOW_WHEN_LOCKED, so any layout a subclass installs
	 * gets it.
	 */
	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		moveScreenLockToBackground();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		moveScreenLockToBackground();
	}

	//this is in order to move the screen lock to the background so that the answering activity will be display over it
	private void moveScreenLockToBackground() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}

	/**
	 * A class that is none of the three checked activity types is treated as ENDED.
	 */
	private ScreenType getScreenType() {
		return (this instanceof ConnectedActivity) ? ScreenType.CONNECTED
			: (this instanceof CallingActivity) ? ScreenType.OUTGOING : (this instanceof IncomingCallActivity) ? ScreenType.INCOMING : ScreenType.ENDED;
	}

	protected void setList() {
		// callListLayout is null-checked at each use, so a layout may leave it out; listView is
		// used directly below.
		callListLayout = (LinearLayout) findViewById(R.id.linearlayout_call_list);
		listView = (ListView) findViewById(R.id.call_top_lv);
		// Incoming call hides the call list
		if (getScreenType() == ScreenType.INCOMING) {
			listView.setVisibility(View.GONE);
		}

		// showMultipleCallView always sets this inherited panel and the call list to opposite
		// visibility, except that null hides both.
		callingLayout = (LinearLayout) findViewById(R.id.calling_layout);
		// The row click handler is attached only if more than one session exists when the list is
		// built; because setList runs again on every resume, a second call started later is
		// handled after the next resume.
		if (MVPhoneCommands.getSessions().size() > 1 && this instanceof ConnectedActivity) {
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					List<String> sessions = MVPhoneCommands.getSessions();
					//In transfer mode or only one session
					if (sessions.size() == 1 || MVPhoneCommands.isInTransferCallState()) {
						return;
					}
					// The focused session is read first so the hold button can be synced to its
					// hold state before deciding whether a switch is needed.
					String currentFocusedSessionId = MVPhoneCommands.getSessionDialogId(MVPhoneCommands.getCurrentSession());
					// The row position is used directly as an index into the session list.
					String sessionId = sessions.get(position);
					SessionCallInfo info = MVPhoneCommands.getSessionCallInfo(sessionId);
					//Conference call - exit
					if (info.isInConference()) {
						return;
					}
					if (currentFocusedSessionId != null) {
						holdButton.setSelected(MVPhoneCommands.isIMakeSessionOnHold(currentFocusedSessionId));
					}
					//Same session - exit
					if (MVPhoneCommands.getSessionDialogId(MVPhoneCommands.getCurrentSession()) == sessionId) {
						return;
					}
					holdButton.setSelected(MVPhoneCommands.isIMakeSessionOnHold(currentFocusedSessionId));
					//Switch to the selected session, or hold it if it is already the active one
					String activeId = MVPhoneCommands.getActiveSessionID();
					if (!sessionId.equals(activeId)) {
						Session session = MVPhoneCommands.getSession(sessionId);
						updateContactInfo(sessionId);
						// Tapping a row that is not the active session loads its caller into the
						// header and passes that session to setAllSessionsOnHoldExcept; tapping
						// the active row puts it on hold instead.
						MVPhoneCommands.setAllSessionsOnHoldExcept(session);
					} else {
						MVPhoneCommands.setHold(true, sessionId, null);
					}
					setDetails();
				}
			});
		}

		// A new adapter is built over the shared contacts list; only the connected screen passes a
		// call-quality drawable.
		if (this instanceof ConnectedActivity) {
			cla = new ActiveCallListAdapter(this, listView, contacts, R.drawable.call_quality_4);
		} else {
			cla = new ActiveCallListAdapter(this, listView, contacts);
		}

		setCurrectLayout();
	}

	protected void setCurrectLayout() {
		// An open keypad takes priority over every screen type, and both call panels are hidden
		// while it is shown.
		if (dtmfVisible) {
			showMultipleCallView(null);
			return;
		}
		switch (currentScreenType) {
			case CONNECTED:
				// In a conference the list is shown even when useVideoView is set.
				if (MVPhoneCommands.isInConference()) {
					showMultipleCallView(true);
				} else {
					if (useVideoView) {
						showMultipleCallView(null);
					} else {
						showMultipleCallView(true);
					}
				}
				break;
			case OUTGOING:
				showMultipleCallView(true);
				break;
			// The incoming screen is the only one that shows the calling panel instead of the
			// list.
			case INCOMING:
				showMultipleCallView(false);
				break;
			case ENDED:
				showMultipleCallView(true);
				break;
		}
	}

	/**
	 * MultipleCallViewEnabled true for multiple, false for single, null for none (video)
	 *
	 */
	private void showMultipleCallView(Boolean MultipleCallViewEnabled) {
		if (MultipleCallViewEnabled == null) {
			callingLayout.setVisibility(View.GONE);
			if (callListLayout != null) {
				callListLayout.setVisibility(View.GONE);
			}
		} else if (MultipleCallViewEnabled) {
			callingLayout.setVisibility(View.GONE);
			if (callListLayout != null) {
				callListLayout.setVisibility(View.VISIBLE);
			}
		} else {
			callingLayout.setVisibility(View.VISIBLE);
			if (callListLayout != null) {
				callListLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs before the buttons may exist; getOptionIcon null-checks addCallButton.
		getOptionIcon();
		MVPhoneCommands.transferModeNumber = null;
		// Connected screens register the timer again and refresh button states on each resume;
		// setScreenTypeGUI needs initCallButtons to have run already.
		if (this instanceof ConnectedActivity) {
			DurationTimer.registerDurationTimerListener(durationTimerListener);
			setScreenTypeGUI();
		}
		// Rebuilding here also reapplies the panel choice made by setCurrectLayout.
		setList();
		String sessionId = MVPhoneCommands.getActiveSessionID();
		// The incoming screen is skipped; other screens load the header from the active session
		// when one exists.
		if (sessionId != null && !(this instanceof IncomingCallActivity)) {
			updateContactInfo(sessionId);
		}
		Log.i(TAG, "onResume");
	}

	/**
	 * Prefers the SIP contact's original number, falls back to the session's user id, and uses an
	 * empty string when both are null, so initContactInfo always gets a non-null number.
	 */
	protected void updateContactInfo(String sessionId) {
		//Update contact info
		String phoneNumber;
		SipContact sipContact = MVPhoneCommands.getUserName(MVPhoneCommands.getSession(sessionId));
		if (sipContact == null) {
			phoneNumber = MVPhoneCommands.getUserId(sessionId);
		} else {
			phoneNumber = sipContact.getOriginalPhoneNumber();
		}
		if (phoneNumber == null) {
			phoneNumber = "";
		}
		initContactInfo(phoneNumber);
	}

	/**
	 * Records the new screen type and writes its label; the label is written only while fewer than
	 * two sessions exist, except INCOMING, which is always written. Example: with two sessions,
	 * ENDED leaves the label unchanged but still sets currentScreenType.
	 */
	protected void setCallState(ScreenType newScreenType) {
		String callState = "";
		switch (newScreenType) {
			case CONNECTED:
				callState = getString(R.string.call_state_connected);
				break;
			case OUTGOING:
				callState = getString(R.string.call_state_outgoing);
				break;
			case INCOMING:
				callState = getString(R.string.call_state_incoming);
				((TextView) findViewById(R.id.call_state_tv)).setText(callState);
				break;
			case ENDED:
				callState = getString(R.string.call_state_ended);
				break;
			case PUSH_CONNECTING:
				callState = getString(R.string.call_state_connecting);
				break;

		}
		// The call state text is only shown while there is a single call
		if (MVPhoneCommands.getSessions().size() < 2) {
			((TextView) findViewById(R.id.call_state_tv)).setText(callState);
		}
		currentScreenType = newScreenType;
	}

	/**
	 * Resolves the number through the address book, then the social contacts table, then a
	 * placeholder named by the number itself, and then draws the header photo and name and builds
	 * currentCallContact.
	 */
	protected void initContactInfo(String phoneNumber) {
		if (phoneNumber != null) {
			currentcContact = AddressBookUtils.getContactsByPhoneNumber(phoneNumber);
			if (currentcContact == null) {
				SocialContactDB socialcontact = SocialContactsTable.getInstance().getContactByPhoneNumber(phoneNumber);
				if (socialcontact != null) {
					currentcContact = PicoUtils.getDummyNativeContact(socialcontact.getName(), phoneNumber);
					currentcContact.setPhoto(socialcontact.getPhoto());
				} else {
					currentcContact = PicoUtils.getDummyNativeContact(phoneNumber, phoneNumber);
				}
			}
			// A matched address-book contact without a photo can still take the photo of the
			// social contact.
			if (currentcContact.getPhoto() == null) {
				SocialContactDB socialcontact = SocialContactsTable.getInstance().getContactByPhoneNumber(phoneNumber);
				if (socialcontact != null) {
					currentcContact.setPhoto(socialcontact.getPhoto());
				}
			}
			contactImage = (ImageView) findViewById(R.id.contact_image_iv);
			// Photos of length 0 or 1 count as absent, and the default picture is shown instead.
			if (currentcContact.getPhoto() != null && currentcContact.getPhoto().length > 1) {
				byte[] photo = currentcContact.getPhoto();
				// On API 14 and up, a large photo looked up by the contact id replaces the stored
				// bytes when one exists.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					byte[] largePhoto = ContactPhotoLoaderICS.getLargePhoto(currentcContact.id);
					if (largePhoto != null) {
						photo = largePhoto;
					}
				}
				// The bitmap is scaled to the intrinsic size of the image view's current
				// background, and the same drawable also becomes the call list background.
				BitmapDrawable pic = GUIUtils.resizeBitmap(GUIUtils.bytesToBitmap(photo),
					contactImage.getBackground().getIntrinsicWidth(), contactImage.getBackground().getIntrinsicHeight());
				Drawable drawable = GUIUtils.optimaizeImageSize(this, pic);
				contactImage.setBackgroundDrawable(drawable);
				if (callListLayout != null) {
					callListLayout.setBackgroundDrawable(drawable);
				}
			} else {
				contactImage.setBackgroundResource(R.drawable.default_contact_list_picture);
				if (callListLayout != null) {
					callListLayout.setBackgroundResource(R.drawable.default_contact_list_picture);
				}
			}
			contactName = (TextView) findViewById(R.id.contact_name_tv);
			String displayNameText = null;
			// Connected and incoming screens prefer the SIP user name of the current or incoming
			// session over the local contact name; other screens use the local name.
			switch (currentScreenType) {
				case CONNECTED:
					Session currentCall = MVPhoneCommands.getCurrentSession();
					SipContact sipContact = MVPhoneCommands.getUserName(currentCall);
					if (sipContact != null) {
						displayNameText = sipContact.getUserName();
					} else {
						displayNameText = currentcContact.displayName;
					}
					break;
				case INCOMING:
					Session incomingSession = MVPhoneCommands.getSession(MVPhoneCommands.getIncomingSessionId());
					SipContact sipContact1 = MVPhoneCommands.getUserName(incomingSession);
					if (sipContact1 != null) {
						displayNameText = sipContact1.getUserName();
					} else {
						displayNameText = currentcContact.displayName;
					}
					break;

				default:
					displayNameText = currentcContact.displayName;
					break;
			}

			// Unknown numbers always show the anonymous label, overriding any name found above; a
			// name that is still null falls back to the raw number.
			if (AddressBookUtils.isUnknownNumber(phoneNumber)) {
				displayNameText = AndroidAdapter.getContext().getString(R.string.contact__name_anonymous);
			}
			if (displayNameText == null) {
				displayNameText = phoneNumber;
			}

			contactName.setText(displayNameText);
			// This row keeps the local display name even when the header shows a SIP name.
			currentCallContact = new CallContact(currentcContact.displayName, phoneNumber, currentcContact.getPhoto());
			setDetails();
		}
	}

	/**
	 * Looks up every button by id and sets its listener, so it needs the call layout to be set
	 * first; it then applies the screen-type enable states and, on the connected screen, reports
	 * the current dialog state to CallBackHandler.
	 */
	protected void initCallButtons() {
		holdButton = (ImageButton) findViewById(R.id.call_buttons_hold);
		muteButton = (ImageButton) findViewById(R.id.call_buttons_mute);
		speakerButton = (ImageButton) findViewById(R.id.call_buttons_speaker);
		dtmfButton = (ImageButton) findViewById(R.id.call_buttons_dtmf);
		endButton = (ImageButton) findViewById(R.id.call_buttons_end_call);
		addCallButton = (ImageButton) findViewById(R.id.call_buttons_add_call);
		swapButton = (ImageButton) findViewById(R.id.call_buttons_swap);
		swapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Swap acts only once the session limit is reached; setScreenTypeGUI enables the
				// button under the same condition.
				if (MVPhoneCommands.isReachedMaxSessions()) {
					String activeId = MVPhoneCommands.getActiveSessionID();
					String newSessionId;
					// Swap assumes exactly two sessions once the maximum is reached and picks
					// whichever of the first two is not active; with activeId null the first is picked.
					if (MVPhoneCommands.getSessions().get(0).equals(activeId)) {
						newSessionId = MVPhoneCommands.getSessions().get(1);
					} else {
						newSessionId = MVPhoneCommands.getSessions().get(0);
					}
					Session session = MVPhoneCommands.getSession(newSessionId);
					MVPhoneCommands.setAllSessionsOnHoldExcept(session);
					setDetails();
				}
			}
		});
		dtmfButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored after the end button has been pressed.
				if (buttonClickEnalbed) {
					// Toggle selected state
					boolean selected = ((ImageButton) v).isSelected();
					((ImageButton) v).setSelected(!selected);

					LinearLayout videoLayout = (LinearLayout) findViewById(R.id.video_layout);
					try {
						// setCurrectLayout runs after the keypad view is created or closed, and
						// reads dtmfVisible to hide or restore the call panels.
						if (!dtmfVisible) {
							if (useVideoView) {
								videoLayout.setVisibility(View.GONE);
							}
							createDtmfView();
							setCurrectLayout();
						} else {
							if (useVideoView) {
								videoLayout.setVisibility(View.VISIBLE);
							}
							closeDtmfView();
							setCurrectLayout();
						}
					} catch (Throwable e) {
						Log.e(TAG, "dtmfButton error", e);
					}
				}
			}
		});
		addCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the connected screen reacts; onClickOption recomputes the icon, so the
				// action follows the current sessions.
				if (BaseCallActivity.this instanceof ConnectedActivity) {
					onClickOption(addCallButton);
				}
			}
		});
		getOptionIcon();
		endButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggle selected state
				boolean selected = ((ImageButton) v).isSelected();
				((ImageButton) v).setSelected(!selected);
				try {

					// The label switches to ended and keypad toggling is blocked before hangup;
					// with more than one session, the button's selected state is cleared again
					// right away.
					setCallState(ScreenType.ENDED);
					dialNumbersLayoutEnable = false;
					buttonClickEnalbed = false;
					if (MVPhoneCommands.getSessions().size() > 1) {
						((ImageButton) v).setSelected(false);
					}
					hangup();

					// Runs after hangup; an exception in either step is only logged.
					RingManager.restoreMusic();
				} catch (Throwable e) {
					Log.e(TAG, "hangup error", e);
				}
			}
		});
		muteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Toggle selected state
					boolean selected = ((ImageButton) v).isSelected();
					((ImageButton) v).setSelected(!selected);
					// The new selected state is passed as the mute flag, so the button's selection
					// matches the mute setting.
					MVPhoneCommands.setMute(!selected);
				} catch (Throwable e) {
					Log.e(TAG, "muteButton error", e);
				}
			}
		});
		speakerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With Bluetooth available the button opens a route chooser; without it, it
				// toggles routes. Example: without Bluetooth, SPEAKER switches to HEADSET, and any
				// other route switches to SPEAKER.
				boolean isBluetoothAvailable = AcAudioManager.getInstance().isBluetoothAvailable();
				if (isBluetoothAvailable) {
					IACPopupMenu popupMenu = IACPopupMenu.createPopMenu(BaseCallActivity.this, v);
					popupMenu.setOnMenuItemClickListener(new IACPopupMenu.ACOnMenuClickListener() {
						@Override
						public boolean onMenuItemClick(IACPopupMenu.ACMenuItem item) {
							// Returns false for any item id other than the three route ids.
							boolean isValueChanged = true;
							if (item.getItemId() == BLUETOOTH_MENU_ID) {
								AcAudioManager.getInstance().setAudioRoute(AcAudioManager.AudioRoute.BLUETOOTH);
							} else if (item.getItemId() == SPEAKER_MENU_ID) {
								AcAudioManager.getInstance().setAudioRoute(AcAudioManager.AudioRoute.SPEAKER);
							} else if (item.getItemId() == HEAD_SET_MENU_ID) {
								AcAudioManager.getInstance().setAudioRoute(AcAudioManager.AudioRoute.HEADSET);
							} else {
								isValueChanged = false;
							}
							return isValueChanged;
						}
					});
					popupMenu.addMenu(Menu.NONE, HEAD_SET_MENU_ID, Menu.NONE, getString(R.string.audio_route_headset));
					popupMenu.addMenu(Menu.NONE, SPEAKER_MENU_ID, Menu.NONE, getString(R.string.audio_route_speaker));
					popupMenu.addMenu(Menu.NONE, BLUETOOTH_MENU_ID, Menu.NONE, getString(R.string.audio_route_bluetooth));

					popupMenu.show();
				} else {
					if (AcAudioManager.getInstance().getCurrentAudioRoute() == AcAudioManager.AudioRoute.SPEAKER) {
						AcAudioManager.getInstance().setAudioRoute(AcAudioManager.AudioRoute.HEADSET);
					} else {
						AcAudioManager.getInstance().setAudioRoute(AcAudioManager.AudioRoute.SPEAKER);
					}
				}
			}
		});
		holdButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Toggle selected state
					boolean selected = ((ImageButton) v).isSelected();
					((ImageButton) v).setSelected(!selected);
					// Hold toggles the active session, or the first session in the list when none is
					// active; with no sessions get(0) throws and the catch only logs it.
					String activateSessionId = MVPhoneCommands.getActiveSessionID();
					if (activateSessionId == null) {
						activateSessionId = MVPhoneCommands.getSessions().get(0);
					}
					// The engine's hold state for that session is inverted, not the button's
					// toggled selection.
					boolean holded = MVPhoneCommands.isIMakeSessionOnHold(activateSessionId);
					MVPhoneCommands.setHold(!holded, activateSessionId, null);

				} catch (Throwable e) {
					Log.e(TAG, "infoButton error", e);
				}
			}
		});
		Log.d(TAG, "setScreenTypeGUI");
		setScreenTypeGUI();
		// Only the connected screen reports dialog state; with no active session it reports
		// MODIFYING, the state for which this class's SIP callback disables the call controls.
		if (currentScreenType == ScreenType.CONNECTED) {
			Session activeCall = MVPhoneCommands.getActiveSession();
			if (activeCall == null) {
				CallBackHandler.sipStateChange(DialogState.MODIFYING);
			} else {
				CallBackHandler.sipStateChange(activeCall.getState());
			}
		}
		// Applied last so the resource flags override the enables set above.
		setDisabledIcons();
	}

	/**
	 * Refreshes the speaker icon from the current route, re-applies the stored mute flag to the
	 * engine, and syncs the mute button's selection to that flag.
	 */
	protected void updateButtonsState() {

		updateAudioRoutes();

		MVPhoneCommands.setMute(MVPhoneCommands.muteState);
		if (MVPhoneCommands.muteState != muteButton.isSelected()) {
			try {
				// Toggle selected state
				muteButton.setSelected(MVPhoneCommands.muteState);
			} catch (Throwable e) {
				Log.e(TAG, "speakerButton error", e);
			}
		}
	}

	/**
	 * Opens the tab host on the contact list; it serves both add call and the single-session
	 * transfer, which sets transferModeNumber first.
	 */
	private void openContacts() {
		Intent intent = new Intent(this, LaunchTabActivity.class);
		intent.putExtra("tab_class", ContactListActivity.class);
		startActivity(intent);
	}

	/**
	 * Sets enables for the current screen type, then the swap, mute selection, speaker icon and
	 * resource-disabled buttons. ENDED disables the controls only once no sessions remain, so
	 * ending one of two calls leaves them usable; INCOMING and PUSH_CONNECTING leave the enables
	 * as they are.
	 */
	protected void setScreenTypeGUI() {
		Log.d(TAG, "setScreenTypeGUI: " + currentScreenType);
		switch (currentScreenType) {
			case CONNECTED:
				setConnectedGUIState();

				break;
			case OUTGOING:
				setOutgoingGUIState();
				break;
			case ENDED:
				if (MVPhoneCommands.getSessions().isEmpty()) {
					setEndedGUIState();
				}
				break;
			default:
			 // do nothing
		}

				MVPhoneCommands.getSessions().size();
				// Swap is enabled only at the session limit, the same condition its listener
				// checks.
				if (MVPhoneCommands.isReachedMaxSessions()) {
					swapButton.setEnabled(true);
				} else {
					swapButton.setEnabled(false);
				}
				updateButtonsText();
				updateButtonsState();

				// The resource flags go last so they override the enables above.
				setDisabledIcons();
			}


    /**
     * Add call is disabled while the push-mode call state preference is set.
     */
    private void setConnectedGUIState(){
		muteButton.setEnabled(true);
		speakerButton.setEnabled(true);
		dtmfButton.setEnabled(true);
		endButton.setEnabled(true);
		boolean pushState = Prefs.getPushModeCallState();
		Log.d(TAG, "Push state: " + pushState);
		addCallButton.setEnabled(!pushState);
	}

	/**
	 * While ringing out, only speaker and end stay usable.
	 */
	private void setOutgoingGUIState(){
		muteButton.setEnabled(false);
		speakerButton.setEnabled(true);
		dtmfButton.setEnabled(false);
		endButton.setEnabled(true);
		addCallButton.setEnabled(false);
	}

	private void setEndedGUIState(){
		muteButton.setEnabled(false);
		speakerButton.setEnabled(false);
		dtmfButton.setEnabled(false);
		endButton.setEnabled(false);
		addCallButton.setEnabled(false);
	}		

	private void updateButtonsText() {
	}

	@Override
	public void finish() {
		Log.d(TAG, "close " + currentScreenType);
		super.finish();
	}

	/**
	 * With no sessions it just closes the screen; with one session, or several in a conference, it
	 * hangs up all; otherwise it ends only the active session, or the current one when none is
	 * active. Example: two separate calls with B active end only B.
	 */
	public void hangup() {
		if (MVPhoneCommands.getSessions().isEmpty()) {
			finish();
		} else if (MVPhoneCommands.getSessions().size() == 1) {
			MVPhoneCommands.hangupAll();
		} else {
			if (MVPhoneCommands.isInConference()) {
				MVPhoneCommands.hangupAll();
			} else {
				String activateSessionId = MVPhoneCommands.getActiveSessionID();
				if (activateSessionId == null) {
					activateSessionId = MVPhoneCommands.getSessionDialogId(MVPhoneCommands.getCurrentSession());
				}
				MVPhoneCommands.hangupCall(activateSessionId);
			}
		}
	}

	/**
	 * Rebuilds every row when the list is empty or the session count changed; otherwise it reuses
	 * rows by index and refreshes only their status. Example: going from two sessions to one
	 * clears the list and builds one new row.
	 */
	private void setContacts() {
		List<String> sessions = MVPhoneCommands.getSessions();
		int currentNumberOfSessions = sessions.size();
		boolean added = false;
		if (contacts.isEmpty() || numberOfSessions != currentNumberOfSessions) {

			contacts.clear();
			added = true;
			numberOfSessions = currentNumberOfSessions;
		}
		String activeId = MVPhoneCommands.getActiveSessionID();
		int i = 0;
		for (String sessionId : sessions) {
			CallContact contact;
			if (added) {
				String phoneNumber;
				// Name resolution follows initContactInfo but builds a new SyncContact, using the
				// SIP user name when there is no address-book or social match.
				SipContact sipContact = MVPhoneCommands.getUserName(MVPhoneCommands.getSession(sessionId));
				if (sipContact == null) {
					phoneNumber = MVPhoneCommands.getUserId(sessionId);
				} else {
					phoneNumber = sipContact.getOriginalPhoneNumber();
				}
				if (phoneNumber == null) {
					phoneNumber = "";
				}
				SyncContact synContact = AddressBookUtils.getContactsByPhoneNumber(phoneNumber);
				if (synContact == null) {
					synContact = new SyncContact();
					SocialContactDB socialcontact = SocialContactsTable.getInstance().getContactByPhoneNumber(phoneNumber);
					if (socialcontact != null) {
						synContact.displayName = socialcontact.getName();
						synContact.setPhoto(socialcontact.getPhoto());
					} else {
						synContact.displayName = sipContact != null ? sipContact.getUserName() : phoneNumber;
					}
				}
				// Here the display name, not the number, is checked with isUnknownNumber.
				if (AddressBookUtils.isUnknownNumber(synContact.displayName)) {
					synContact.displayName = AndroidAdapter.getContext().getString(R.string.contact__name_anonymous);
				}
				contact = new CallContact(synContact.displayName, phoneNumber, synContact.getPhoto());
			} else {
				// Reuse assumes the session order is unchanged since the rows were built;
				// isActiveCall is cleared here and set again below only for the active row.
				contact = contacts.get(i);
				contact.isActiveCall = false;
			}
			contact.callStateEnum = CallContact.CallStateEnum.CONNECTED_CALL;
			SessionCallInfo info = MVPhoneCommands.getSessionCallInfo(sessionId);
			// Status priority is conference, transfer, incoming ring, active, outgoing ring, then
			// hold; on a rebuild, a session without call info gets no row.
			if (info != null) {
				if (info.isInConference()) {
					contact.callStatus = R.string.conference_title;
					contact.callStateEnum = CallContact.CallStateEnum.CONFERENCE_CALL;
				} else if (info.getCallState() == CallState.TRANSFER) {
					contact.callStatus = R.string.transfer_title;
				} else if (info.getCallState() == CallState.INCOMING_RING) {
					contact.callStateEnum = CallContact.CallStateEnum.INCOMING_CALL;
					contact.callStatus = R.string.call_state_incoming;
				} else if (activeId != null && activeId.equals(sessionId)) {
					contact.isActiveCall = true;

					contact.callStatus = R.string.call_state_connected;
					// The duration timer is given the active session id on each refresh.
					DurationTimer.setCurrentSession(activeId);
					if (!info.isiMakeTheCall()) {
						sessions.size();
					}
				} else if (info.getCallState() == CallState.OUTGOING_RING) {
					contact.callStateEnum = CallContact.CallStateEnum.OUTGOING_CALL;
					contact.callStatus = R.string.call_state_outgoing;
				} else {
					contact.callStatus = R.string.call_hold;
				}
				if (added) {
					contacts.add(contact);
				}
			}
			i++;
		}
		// The list is pushed to the adapter even when rows were only updated in place.
		cla.setListItems(contacts);
	}

	/**
	 * Refreshes rows for the actual activity type: connected recomputes the layout and rows,
	 * outgoing shows only currentCallContact, and incoming uses the session rows, while ENDED does
	 * nothing; any error is logged and swallowed.
	 */
	public void setDetails() {
		try {
			switch (getScreenType()) {
				case CONNECTED:
					setCurrectLayout();
					setContacts();
					break;
				case OUTGOING:
					if (currentCallContact != null) {
						currentCallContact.callStatus = R.string.call_state_outgoing;
						currentCallContact.callStateEnum = CallContact.CallStateEnum.OUTGOING_CALL;
						contacts.clear();
						contacts.add(currentCallContact);

						if (cla != null) {
							cla.setListItems(contacts);
						}
					}
					break;
				case INCOMING:
					setContacts();
					break;
			}
		} catch (Throwable th) {
			Log.e(TAG, "setDetails", th);
		}

	}

	/**
	 * With exactly one session that session is used even if none is active; otherwise the active
	 * session is used. Unlike updateContactInfo, this reads the SIP contact's phone number rather
	 * than its original number.
	 */
	protected String getCurrentPhoneNumber() {
		List<String> Session = MVPhoneCommands.getSessions();
		String phoneNumber = null;
		String activeId;
		if (Session.size() == 1) {
			activeId = Session.get(0);
		} else {
			activeId = MVPhoneCommands.getActiveSessionID();
		}
		SipContact sipContact = MVPhoneCommands.getUserName(MVPhoneCommands.getSession(activeId));
		if (sipContact == null) {
			phoneNumber = MVPhoneCommands.getUserId(activeId);
		} else {
			phoneNumber= sipContact.getPhoneNumber();
		}

		return phoneNumber;
	}

	/**
	 * is conference call enabled.
	 *
	 * @return true if enabled, otherwise - false.
	 */
	protected boolean isConferenceEnable() {
		return PhApp.veType == VeType.AC && PicoUtils.getStringBoolean(R.string.enable_conference_call);
	}

	/**
	 * is transfer call enabled.
	 *
	 * @return true if enabled, otherwise - false.
	 */
	protected boolean isTransferEnable() {
		return PicoUtils.getStringBoolean(R.string.enable_transfer_call);
	}

	
	
	/**
	 * Action of the add-call button as chosen by getOptionIcon; OPTIONS opens the popup from
	 * showPopup.
	 */
	protected enum OptionIcon {
		ADD_CONTACT, MERGE, SPLIT, OPTIONS;
	}

	/**
	 * get the option icons of the top left option button  
	 * @return the type of icon that should be updated in the options flag 
	 */
	protected OptionIcon getOptionIcon(){

		OptionIcon optionIcon = null;
		
		// The session limit comes from a string resource, and a non-numeric value throws
		// NumberFormatException; below two, add call is disabled and null is returned.
		int numOfSessions = Integer.valueOf(getString(R.string.nr_of_sip_sessions));
		if (numOfSessions < 2) {
			if (addCallButton != null) {
				addCallButton.setEnabled(false);
			}
		} else {

			int nextIndex;
			SessionCallInfo info = MVPhoneCommands.getSessionCallInfo(MVPhoneCommands.getActiveSessionID());
			boolean isMine;
			// No active call info counts as a call we placed, which allows transfer.
			if (info == null) {
				isMine = true;
			} else {
				isMine = info.isiMakeTheCall();
			}
			int sessions = MVPhoneCommands.getSessions().size();
			// Conference enabled with two or more sessions gives SPLIT in a conference, otherwise
			// OPTIONS if transfer is enabled, else MERGE; failing that, OPTIONS when transfer is
			// enabled and the call is ours or single; else ADD_CONTACT. Example: both features off
			// with one session gives ADD_CONTACT.
			if (isConferenceEnable() && sessions > 1) {
				if (MVPhoneCommands.isInConference()) {
					nextIndex = R.drawable.call_button_split_xml;
					optionIcon =  OptionIcon.SPLIT;
				} else {
					if (isTransferEnable()) {
						nextIndex = R.drawable.call_button_more_xml;
						optionIcon =  OptionIcon.OPTIONS;
					} else {
						nextIndex = R.drawable.call_button_merge_xml;
						optionIcon = OptionIcon.MERGE;
					}
				}
			} else if (isTransferEnable() && (isMine || MVPhoneCommands.getSessions().size() < 2)) {
				nextIndex = R.drawable.call_button_more_xml;
				optionIcon =  OptionIcon.OPTIONS;
			} else {
				nextIndex = R.drawable.call_button_addcall_xml;
				optionIcon =  OptionIcon.ADD_CONTACT;
			}
			
			if (addCallButton != null) {
				addCallButton.setImageResource(nextIndex);
			} 
			
		}
		
		return optionIcon;
	}
	
	/**
	 * Recomputes the icon at click time; getOptionIcon returns null only when the limit is below
	 * two, and in that case setDisabledIcons keeps this button disabled.
	 */
	private void onClickOption(View v) {
		
		OptionIcon op = getOptionIcon();
		switch (op) {
			case ADD_CONTACT:
				openContacts();
				break;
			case MERGE:
				MVPhoneCommands.mergeSessions();
				break;
			case SPLIT:
				// Splits using the first session in the list and switches the image to the options
				// icon.
				addCallButton.setImageResource(R.drawable.call_button_more_xml);
				MVPhoneCommands.splitSessions(MVPhoneCommands.getSessions().get(0));
				break;
			case OPTIONS:
				showPopup(v);
				break;
			default:
				
		}
		

	}

	/**
	 * Builds the menu from the same conditions as getOptionIcon: split or conference with two or
	 * more sessions when conference is enabled, transfer outside a conference for our own or a
	 * single call, and add call while below the session limit; the listener returns false for
	 * every item.
	 */
	private void showPopup(View v) {

		IACPopupMenu popupMenu = IACPopupMenu.createPopMenu(this, v);
		popupMenu.setOnMenuItemClickListener(new IACPopupMenu.ACOnMenuClickListener() {
			@Override
			public boolean onMenuItemClick(IACPopupMenu.ACMenuItem item) {
				if (item.getItemId() == ADD_CALL) {
					openContacts();
				} else if (item.getItemId() == MERGE) {
					MVPhoneCommands.mergeSessions();
					getOptionIcon();
				} else if (item.getItemId() == SPLIT) {
					List<String> Session = MVPhoneCommands.getSessions();
					MVPhoneCommands.splitSessions(Session.get(0));
				}
				else if (item.getItemId() == TRANSFER) {
					// With one session, its active id becomes the transfer target before contacts
					// open; with two, the active one of the first two goes first to
					// attendedTransfer. Example: sessions A and B with B active call
					// attendedTransfer(B, A).
					if (MVPhoneCommands.getSessions().size() == 1) {
						MVPhoneCommands.transferModeNumber = MVPhoneCommands.getActiveSessionID();
						openContacts();
					} else {
						List<String> Session = MVPhoneCommands.getSessions();
						String sessionId1 = Session.get(0);
						String sessionId2 = Session.get(1);
						if (sessionId1.equals(MVPhoneCommands.getActiveSessionID())) {
							//Attended transfer
							MVPhoneCommands.attendedTransfer(sessionId1, sessionId2);
						} else {
							//Attended transfer
							MVPhoneCommands.attendedTransfer(sessionId2, sessionId1);
						}
					}
				}
				return false;
			}
		});

		if (isConferenceEnable() && MVPhoneCommands.getSessions().size() > 1) {
			if (MVPhoneCommands.isInConference()) {
				popupMenu.addMenu(Menu.NONE, SPLIT, Menu.NONE, getString(R.string.split));
			} else {
				popupMenu.addMenu(Menu.NONE, MERGE, Menu.NONE, getString(R.string.conference_title));
			}
		}
		SessionCallInfo info = MVPhoneCommands.getSessionCallInfo(MVPhoneCommands.getActiveSessionID());
		boolean isMine;
		if (info != null) {
			isMine = info.isiMakeTheCall();
		} else {
			isMine = true;
		}
		if (isTransferEnable() && !MVPhoneCommands.isInConference() && (isMine || MVPhoneCommands.getSessions().size() < 2)) {
			popupMenu.addMenu(Menu.NONE, TRANSFER, Menu.NONE, getString(R.string.transfer_title));
		}
		
		if (!MVPhoneCommands.isReachedMaxSessions()) {
			popupMenu.addMenu(Menu.NONE, ADD_CALL, Menu.NONE, getString(R.string.add_call));
		}
		

		popupMenu.show();
	}

	/**
	 * Disables each button whose resource flag is off and never enables any, so it must run after
	 * code that enables buttons, as setScreenTypeGUI, initCallButtons and the SIP callback do.
	 */
	private void setDisabledIcons() {
		if (!PicoUtils.getStringBoolean(R.string.enable_call_hold_button)) {
			holdButton.setEnabled(false);
		}

		if (!PicoUtils.getStringBoolean(R.string.enable_call_mute_button)) {
			muteButton.setEnabled(false);
		}

		if (!PicoUtils.getStringBoolean(R.string.enable_call_speaker_button)) {
			speakerButton.setEnabled(false);
		}

		if (!PicoUtils.getStringBoolean(R.string.enable_call_dtmf_button)) {
			dtmfButton.setEnabled(false);
		}

		int numOfSessions = Integer.valueOf(getString(R.string.nr_of_sip_sessions));
		if (numOfSessions < 2) {
			addCallButton.setEnabled(false);
		}
	}

	CallBackHandler.ActiveCallsChangeCallBack activeCallsChangeCallBack = new CallBackHandler.ActiveCallsChangeCallBack() {
		@Override
		public void activeCallsChange() {
			Log.i(TAG, "activeCallsChange ");
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		}
	};

	/**
	 * On the handler thread, OPEN enables mute, speaker, hold and add call (unless in push mode),
	 * MODIFYING disables them, and other states change nothing before resource flags are
	 * reapplied; the muteButton check skips work before initCallButtons or after onDestroy.
	 */
	CallBackHandler.SipStateChangeCallBack sipStateChangeCallBack = new CallBackHandler.SipStateChangeCallBack() {
		@Override
		public void sipStateChange(final DialogState dialogState) {
			Log.i(TAG, "sipStateChange: " + dialogState);
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (muteButton != null) {
								switch (dialogState) {
									case OPEN:
										muteButton.setEnabled(true);
										speakerButton.setEnabled(true);
										holdButton.setEnabled(true);
										boolean pushState = Prefs.getPushModeCallState();
										Log.d(TAG, "Push state: " + pushState);
										addCallButton.setEnabled(!pushState);
										break;
									case MODIFYING:
										muteButton.setEnabled(false);
										speakerButton.setEnabled(false);
										holdButton.setEnabled(false);
										addCallButton.setEnabled(false);
									default:
								}
								setDisabledIcons();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
			}
		}
	};

	/**
	 * With Bluetooth the button shows the current route's icon and is never selected; without it,
	 * it keeps the speaker icon and is selected only on SPEAKER. Example: no Bluetooth on HEADSET
	 * gives an unselected speaker icon.
	 */
	public void updateAudioRoutes() {
		boolean isBluetoothAvailable = AcAudioManager.getInstance().isBluetoothAvailable();
		AudioRoute currentRoute = AcAudioManager.getInstance().getCurrentAudioRoute();
		Log.d(TAG, "currentRoute in basecall  = " + currentRoute);
		if (isBluetoothAvailable) {
			speakerButton.setSelected(false);
			switch (currentRoute) {
				case SPEAKER:
					speakerButton.setImageDrawable(AndroidAdapter.getContext().getResources().getDrawable(R.drawable.call_button_audio_route_speaker_xml));
					break;
				case HEADSET:
					speakerButton.setImageDrawable(AndroidAdapter.getContext().getResources().getDrawable(R.drawable.call_button_audio_route_headset_xml));
					break;
				case BLUETOOTH:
					speakerButton.setImageDrawable(AndroidAdapter.getContext().getResources().getDrawable(R.drawable.call_button_audio_route_bluetooth_xml));
					break;
				default:
					speakerButton.setImageDrawable(AndroidAdapter.getContext().getResources().getDrawable(R.drawable.call_button_audio_route_headset_xml));
					break;
			}
		} else {
			switch (currentRoute) {
				case SPEAKER:
					speakerButton.setSelected(true);
					speakerButton.setImageDrawable(AndroidAdapter.getContext().getResources().getDrawable(R.drawable.call_button_speaker_xml));
					break;
				case HEADSET:
					speakerButton.setSelected(false);
					speakerButton.setImageDrawable(AndroidAdapter.getContext().getResources().getDrawable(R.drawable.call_button_speaker_xml));
					break;
				default:
					speakerButton.setSelected(false);
					speakerButton.setImageDrawable(AndroidAdapter.getContext().getResources().getDrawable(R.drawable.call_button_speaker_xml));
					break;
			}
		}
	}

	/**
	 * Both audio route callbacks post updateAudioRoutes to the handler, so the speaker button
	 * redraws on the UI thread.
	 */
	AcAudioManager.AvailableAudioRoutesChanged availableAudioRoutesChanged = new AcAudioManager.AvailableAudioRoutesChanged() {

		@Override
		public void availableRoutesChanged() {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "availableAudioRoutesChanged");
						updateAudioRoutes();
					}
				});
			}
		}
	};

	AcAudioManager.CurrentAudioRouteChanged currentAudioRouteChanged = new AcAudioManager.CurrentAudioRouteChanged() {

		@Override
		public void currentAudioRouteChanged() {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "currentAudioRouteChanged");
						updateAudioRoutes();
					}
				});
			}
		}
	};

	/**
	 * Unregisters the timer and SIP callbacks, then nulls views and callbacks; tasks that were
	 * already posted return early through their cla and muteButton checks.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DurationTimer.unregisterDurationTimerListener(durationTimerListener);
		CallBackHandler.unregisterSipStateChangeCallBack(sipStateChangeCallBack);
		if (contacts != null) {
			contacts.clear();
		}
		currentcContact = null;
		holdButton = null;
		muteButton = null;
		speakerButton = null;
		swapButton = null;
		dtmfButton = null;
		endButton = null;
		addCallButton = null;
		contactImage = null;
		contactName = null;
		listView = null;
		callListLayout = null;
		currentScreenType = null;
		popupDialog = null;
		contacts = null;
		currentCallContact = null;
		cla = null;
		durationTimerListener = null;
		transferCallBack = null;
		activeCallsChangeCallBack = null;
		sipStateChangeCallBack = null;
	}
}
