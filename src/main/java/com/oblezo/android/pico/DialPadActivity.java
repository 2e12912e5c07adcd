/*
 * Runs the dial pad screen, where a number is built up in an EditText and then dialed as a voice
 * or video call. Digit keys append through editTextAppend and give tone and vibration feedback
 * only while no call session exists. The back key deletes at the cursor offset kept in
 * textCorsorPosition, which the touch listener, the back key, the call buttons and
 * callButtonClicked all read or reset. onCreate wires every view through newIntent and then honors
 * launch extras that prefill the number or start a call at once. onResume may launch a background
 * status query after an interval-gated MCC check.
 */
package com.oblezo.android.pico;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.infra.RingManager.DeviceRingState;
import com.oblezo.android.infra.RingManager.DeviceVibrateState;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.pelephone.PelephoneLoginActivity;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.Prefs2.PF;
import com.oblezo.android.pico.resource.BannerManager;
import com.oblezo.android.pico.ui.ErrorHandler;
import com.oblezo.android.pico.ui.VideoCallbacks;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.CmsAttributeWrapper;

/**
 * Keypad presses are dispatched through the dtmfListener and dtmfLongListener fields, not through
 * this activity's own onClick.
 */
public class DialPadActivity extends BaseDialPadHeaderActivity implements View.OnClickListener {

    private final String SECONDERY_DIALPAD_IMAGE_BASE_NAME = "dialpad_button_";

    /**
     * Log tag used by every Log call in this activity.
     */
    static final String TAG = "DialPad";

    /**
     * values 0-100, multiply by volume normalization factor
     */
    static final int VOLUME_STEPS = 10;

    /**
     * Item ids passed to menu.add in onCreateOptionsMenu and matched in onMenuItemSelected.
     */
    static final int MENU_SEND = 1011;
    static final int MENU_RECENTS = 1012;
    /**
     * Intent extra key; when it is true, newIntent places a video call with the current field text
     * and finishes the activity.
     */
    public static final String START_VIDEO_CALL = "StartVideoCall";

    /**
     * Row holding the video button; it can stay visible with an invisible button inside so the row
     * keeps its space in the layout.
     */
    private LinearLayout videoCallBtnLayout;

    private ImageView videoCallBtn;

    /**
     * Shown only when the dialnumber_enable_empty_btn flag is on and video is disabled; hidden in
     * every other case.
     */
    private LinearLayout emptyBtnLayout;

    /**
     * Set only on launches without START_VIDEO_CALL; playTone reads it for the 40 ms key
     * vibration.
     */
    private Vibrator vibrator;

    /**
     * Points at either the lower or the upper back image, depending on the enable_back_button_down
     * flag.
     */
    private ImageView back;

    /**
     * Key button fields; the dtmf listeners tell keys apart by comparing the clicked view to these
     * references.
     */
    private ImageButton button1;
    private ImageButton button2;
    private ImageButton button3;
    private ImageButton button4;
    private ImageButton button5;
    private ImageButton button6;
    private ImageButton button7;
    private ImageButton button8;
    private ImageButton button9;
    private ImageButton buttonAsterisk;
    private ImageButton button0;
    private ImageButton buttonPound;
    private ImageButton call;
    private ImageButton addContact;
    /**
     * Starting text size in pixels divided by display density, since setTextSize(float) takes
     * scaled units; the text watcher shrinks from this value.
     */
    private float originalTextSize;

    /**
     * Holds the "RemoteUID" extra of the launch intent; it is null when that extra is absent.
     */
    private String callToContacts = "";

    /**
     * Video state change listener
     */
    VideoCallbacks.VideoStateListener videoStateListener = new VideoCallbacks.VideoStateListener() {
        @Override
        public void onChange(boolean on) {
            // With no handler, a video state change is dropped and the button keeps its old look.
            if (handler != null) {
                handler.post(new Runnable() // make sure we change settings on
                // main thread
                {
                    public void run() {
                        // The button is null until newIntent has run, so a change arriving before
                        // then is ignored.
                        if (videoCallBtn != null) {
                            // When video is off, the row stays visible unless the lower back
                            // button is in use, but the button inside is hidden and given the
                            // add-contact image.
                            if (!Prefs2.getBoolean(PF.VIDEO_ENABLED)) {
                                // if need to enable BACK button down
                                if (PicoUtils.getStringBoolean(R.string.enable_back_button_down)) {
                                    videoCallBtnLayout.setVisibility(LinearLayout.GONE);
                                } else {
                                    videoCallBtnLayout.setVisibility(LinearLayout.VISIBLE);
                                }
                                videoCallBtn.setVisibility(ImageView.INVISIBLE);
                                videoCallBtn.setImageResource(R.drawable.dialpad_add_contact_button);
                            } else {
                                // When video is on, both the row and the button are visible and
                                // the button shows the video call image.
                                videoCallBtnLayout.setVisibility(LinearLayout.VISIBLE);
                                videoCallBtn.setVisibility(ImageView.VISIBLE);
                                videoCallBtn.setImageResource(R.drawable.video_call_image);
                            }
                        }
                    }
                });
            }

        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "onCreate begin");
        // setContentView must come before newIntent, because newIntent looks up every view with
        // findViewById.
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");
        setContentView(R.layout.dialnumber);

        displayInformationBar();

        newIntent(getIntent());
        // Clearing the intent makes later getIntent calls return null, not the launch intent with
        // its StartCall and video extras.
        setIntent(null);
        // Popups are checked only after the views are wired, so the screen behind them is
        // complete.
        checkPopupForMessages();
        // Registered here and removed in onDestroy, so the listener never outlives the activity.
        VideoCallbacks.registerVideoChangedListener(videoStateListener);

    }

    /**
     * Runs each ErrorHandler popup check in a fixed order against this activity.
     */
    private void checkPopupForMessages() {
        ErrorHandler.showWifiDisclaimerMessage(this);
        ErrorHandler.checkAppRatingMessage(this);
        ErrorHandler.check3GWarningMessage(this);
        ErrorHandler.showPelephoneInMessage(this);
        ErrorHandler.handlePeerlessLoginError(this);
    }

    /**
     * Wires the whole screen from the intent; with a null intent it returns at once and leaves
     * every view field unset.
     */
    private void newIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // number field
        callTo = (EditText) findViewById(R.id.dialnumber_number_et);

        // Example: a 48 px field size at density 2.0 gives an originalTextSize of 24.
        originalTextSize = callTo.getTextSize();
        DisplayMetrics metrics = this.getApplicationContext().getResources().getDisplayMetrics();
        originalTextSize = (originalTextSize / metrics.density);
        Log.d(TAG, "original text size : " + originalTextSize);

        callTo.setHint("");

        // On ACTION_UP, the touch point is shifted by the field's scroll offsets into text layout
        // coordinates and mapped to a character offset. That offset is stored as the cursor used
        // by the back key.
        callTo.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    EditText editText = (EditText) view;
                    Layout layout = editText.getLayout();
                    float x = event.getX() + callTo.getScrollX();
                    float y = event.getY() + callTo.getScrollY();
                    int line = layout.getLineForVertical((int) y);
                    textCorsorPosition = layout.getOffsetForHorizontal(line, x);
                    callTo.setSelection(textCorsorPosition);
                }
                // Returning false lets the EditText handle the touch as well.
                return false;
            }
        });

        callTo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so only the copy/paste dialog appears.
                copyPaste();
                return true;
            }

        });

        callTo.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Above 12 characters the size is the original size minus (length - 10), and it is
                // applied only while the result is at least 16. Example: an original size of 30
                // with 15 characters gives 25. At 25 characters the result is 15, so the previous
                // size stays.
                if (callTo.getText().length() > 12) {
                    float newFontSize = originalTextSize - (callTo.getText().length() - 10);
                    if (!(newFontSize < 16)) {
                        callTo.setTextSize(newFontSize);
                    }
                } else {
                    callTo.setTextSize(originalTextSize);
                }
            }
        });

        // call to button.

        call = (ImageButton) findViewById(R.id.dialnumber_call_button);
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty field is not dialed; it is filled with the last called number and the
                // cursor goes to its end, so a second press places the call.
                if (callTo.getText().toString().equals("")) {
                    String number = CallsTable.getInstance().getLastCallPhoneNumber();
                    callTo.setText(number);
                    if (number != null) {
                        // A null last number leaves the cursor where it was.
                        textCorsorPosition = number.length();
                    }
                    updateSmartDialer(number);
                } else {
                    if (PicoUtils.getStringBoolean(R.string.enable_transfer_popup)) {
                        // Resets the icon that onResume may have switched to the transfer image,
                        // before dialing.
                        call.setImageResource(R.drawable.dialpad_call_icon_xml);
                    }
                    callButtonClicked();
                }

            }
        });

        // empty button only if video disabled
        emptyBtnLayout = (LinearLayout) findViewById(R.id.empty_btn_layout);
        // The empty button shows only when its config flag is on and video is disabled.
        if (PicoUtils.getStringBoolean(R.string.dialnumber_enable_empty_btn)) {
            if (Prefs2.getBoolean(PF.VIDEO_ENABLED)) {
                emptyBtnLayout.setVisibility(LinearLayout.GONE);
            } else {
                emptyBtnLayout.setVisibility(LinearLayout.VISIBLE);

            }

        } else {
            emptyBtnLayout.setVisibility(LinearLayout.GONE);
        }
        // video call button
        videoCallBtn = (ImageView) findViewById(R.id.video_call_btn);
        videoCallBtnLayout = (LinearLayout) findViewById(R.id.video_call_btn_layout);
        // Starting visibility of the video button; videoStateListener changes it later.
        if (!Prefs2.getBoolean(PF.VIDEO_ENABLED)) {
            videoCallBtnLayout.setVisibility(LinearLayout.GONE);
        } else {
            videoCallBtnLayout.setVisibility(LinearLayout.VISIBLE);
            videoCallBtn.setVisibility(ImageView.VISIBLE);
            videoCallBtn.setImageResource(R.drawable.video_call_image);

        }

        videoCallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same empty-field fill as the call button; otherwise the video call is placed
                // with the extra startCalling arguments.
                if (callTo.getText().toString().equals("")) {
                    String number = CallsTable.getInstance().getLastCallPhoneNumber();
                    callTo.setText(number);
                    if (number != null) {
                        textCorsorPosition = number.length();
                    }
                    updateSmartDialer(number);
                } else {
                    // The field and cursor are cleared only when startCalling reports success, so
                    // a failed attempt keeps the number.
                    if (PicoUtils.startCalling(DialPadActivity.this, callTo.getText().toString(), null, true, false, true)) {
                        textCorsorPosition = 0;
                        callTo.setText("");
                    }
                }

            }
        });

        // ****** ADD BUTTON
        // TDA does not have add contact functionality.
        addContact = (ImageButton) findViewById(R.id.dialnumber_add_contact_button);
        boolean smartDialerEnabled = PicoUtils.getStringBoolean(R.string.enable_smart_dialer);
        boolean bannerEnabled = BannerManager.isBannerEnabled();
        // INVISIBLE keeps the button's space in the layout; it is hidden only with smart dialer
        // on, banner off and tda_ui_flag off.
        if (smartDialerEnabled && !bannerEnabled && !PicoUtils.getStringBoolean(R.string.tda_ui_flag))
            addContact.setVisibility(View.INVISIBLE);

        addContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumber = callTo.getText().toString();
                // If in configuration, need to save contact in native address book
                if (PicoUtils.getStringBoolean(R.string.enable_native_add_caontact)) {
                    AddressBookUtils.addContactToContactList(DialPadActivity.this, phoneNumber);
                } else {
                    addEditContact(phoneNumber);
                }
            }
        });

        if (PicoUtils.getStringBoolean(R.string.tda_ui_flag)) {
            // Do not display add contact view!
            TextView displayTv = (TextView) findViewById(R.id.add_contact_tv);
            displayTv.setVisibility(View.GONE);
            ImageView image = (ImageView) findViewById(R.id.add_contact_imageView);
            image.setVisibility(View.GONE);

            // Set transparent view as add contact layout background
            LinearLayout contactLayout = (LinearLayout) findViewById(R.id.add_contact_linearLayout);
            // With tda_ui_flag set, the add-contact area keeps its place but shows only a
            // transparent background.
            contactLayout.setBackgroundResource(R.drawable.transparent);
        }

        // ***** BACK button
        LinearLayout backLayoutDown = (LinearLayout) findViewById(R.id.back_btn_layout);
        ImageView backButtonUp = (ImageView) findViewById(R.id.dialnumber_backbutton_up);
        ImageView dummy = (ImageView) findViewById(R.id.dummy);

        // if need to enable BACK button down
        if (PicoUtils.getStringBoolean(R.string.enable_back_button_down)) {
            back = (ImageView) findViewById(R.id.dialnumber_backbutton_down);
            backLayoutDown.setVisibility(LinearLayout.VISIBLE);
            backButtonUp.setVisibility(ImageView.GONE);
            dummy.setVisibility(View.GONE);
        } else {
            back = backButtonUp;
            backLayoutDown.setVisibility(LinearLayout.GONE);
            backButtonUp.setVisibility(ImageView.VISIBLE);
            dummy.setVisibility(View.INVISIBLE);
        }

        // A "RemoteUID" extra prefills the field, for example when the screen is opened from
        // contacts.
        callToContacts = intent.getStringExtra("RemoteUID");
        if (callToContacts != null) {
            callTo.setText(callToContacts);
        }

        // Long press empties the field; returning false leaves the event unconsumed.
        back.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                callTo.setText("");
                editTextAppend("");
                return false;
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d(TAG, "back clicked");
                String newStr = callTo.getText().toString();

                // remove the character before the cursor
                if (textCorsorPosition > 0) {
                    newStr = newStr.substring(0, textCorsorPosition - 1) + newStr.substring(textCorsorPosition);
                    textCorsorPosition--;
                }

                callTo.setText(newStr);
                showCountriesPrefix(newStr);
                updateSmartDialer(newStr);
            }
        });

        // ***** 1-9
        button1 = (ImageButton) findViewById(R.id.dialnumber_1_number_ib);
        // Only keys 1 and 0 get a long-press listener, for voicemail and '+' respectively.
        button1.setOnClickListener(dtmfListener);
        button1.setOnLongClickListener(dtmfLongListener);
        button2 = (ImageButton) findViewById(R.id.dialnumber_2_number_ib);
        button2.setOnClickListener(dtmfListener);
        button3 = (ImageButton) findViewById(R.id.dialnumber_3_number_ib);
        button3.setOnClickListener(dtmfListener);
        button4 = (ImageButton) findViewById(R.id.dialnumber_4_number_ib);
        button4.setOnClickListener(dtmfListener);
        button5 = (ImageButton) findViewById(R.id.dialnumber_5_number_ib);
        button5.setOnClickListener(dtmfListener);
        button6 = (ImageButton) findViewById(R.id.dialnumber_6_number_ib);
        button6.setOnClickListener(dtmfListener);
        button7 = (ImageButton) findViewById(R.id.dialnumber_7_number_ib);
        button7.setOnClickListener(dtmfListener);
        button8 = (ImageButton) findViewById(R.id.dialnumber_8_number_ib);
        button8.setOnClickListener(dtmfListener);
        button9 = (ImageButton) findViewById(R.id.dialnumber_9_number_ib);
        button9.setOnClickListener(dtmfListener);
        buttonAsterisk = (ImageButton) findViewById(R.id.dialnumber_asterix_number_ib);
        buttonAsterisk.setOnClickListener(dtmfListener);
        button0 = (ImageButton) findViewById(R.id.dialnumber_0_number_ib);
        button0.setOnClickListener(dtmfListener);
        button0.setOnLongClickListener(dtmfLongListener);

        buttonPound = (ImageButton) findViewById(R.id.dialnumber_hash_number_ib);
        buttonPound.setOnClickListener(dtmfListener);

        // The system click sound is turned off on all twelve keys, since playTone gives its own
        // feedback.
        button1.setSoundEffectsEnabled(false);
        button2.setSoundEffectsEnabled(false);
        button3.setSoundEffectsEnabled(false);
        button4.setSoundEffectsEnabled(false);
        button5.setSoundEffectsEnabled(false);
        button6.setSoundEffectsEnabled(false);
        button7.setSoundEffectsEnabled(false);
        button8.setSoundEffectsEnabled(false);
        button9.setSoundEffectsEnabled(false);
        button0.setSoundEffectsEnabled(false);
        buttonAsterisk.setSoundEffectsEnabled(false);
        buttonPound.setSoundEffectsEnabled(false);

        // initGUI runs after all listeners are attached.
        initGUI();

        // start the call right away if requested
        boolean startCall = intent.getBooleanExtra("StartCall", false);
        // A StartCall extra dials the prefilled number right away through the normal call path.
        if (startCall) {
            callButtonClicked();
        }

        boolean startVideoCall = intent.getBooleanExtra(START_VIDEO_CALL, false);
        // A video launch places the call and finishes, so no vibrator is fetched on this path.
        if (startVideoCall) {
            PicoUtils.startCalling(this, callTo.getText().toString(), null, true, false, true);
            finish();
        } else {
            // get the vibrator for dial pad key feedback
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    private void callButtonClicked() {
        // Dials with no prefix; the field and cursor reset only when startCalling returns true.
        String prefix = null;
        if (PicoUtils.startCalling(this, callTo.getText().toString(), prefix)) {
            textCorsorPosition = 0;
            callTo.setText("");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: requestCode =  " + requestCode);
        Log.d(TAG, "onActivityResult: resultCode =  " + resultCode);

        switch (requestCode) {

        // Request 233 returns a picked number in "phone_number"; a non-empty value is placed in
        // the field and dialed at once.
        case 233:
            if (data != null) {
                String phoneNr = data.getStringExtra("phone_number");
                Log.d(TAG, "phone number selected = " + phoneNr);
                if (!phoneNr.equals("")) {
                    callTo.setText(phoneNr);
                    // make call
                    callButtonClicked();
                }
            }
            break;
        default:
            break;

        }

    }

    @Override
    public void onResume() {

        callTo.setHint("");
        // Shows the transfer icon while MVPhoneCommands.transferModeNumber is set, and the normal
        // call icon otherwise.
        if (PicoUtils.getStringBoolean(R.string.enable_transfer_popup)) {
            if (MVPhoneCommands.transferModeNumber != null) {
                call.setImageResource(R.drawable.icon_call_transfer);
            } else {
                call.setImageResource(R.drawable.dialpad_call_icon_xml);
            }
        }
        super.onResume();
        // The MCC check runs after super.onResume, on every resume.
        checkForINPopupScreen();
    }

    /**
     * Once the check interval has passed and the MCC has changed, check the voip policy and, if allowed, query the IN
     * status in the background; a matching status shows the IN popup screen.
     */
    private void checkForINPopupScreen() {
        Log.d(TAG, "checkForINPopupScreen");

        if (PicoUtils.getStringBoolean(R.string.enable_mcc_message_on_tab_screen)) {
            long now = System.currentTimeMillis();
            long lastCehck = Prefs2.getLong(PF.LAST_MCC_CHECK);
            // The first run only records the current time, so no check happens until an interval
            // later.
            if (lastCehck == 0) {
                Prefs2.setLong(PF.LAST_MCC_CHECK, now);
            } else {

                // The interval resource is in seconds; for example, "3600" gives 3,600,000 ms.
                long intervalCehck = (Long.parseLong(AndroidAdapter.getContext().getString(R.string.last_mcc_check_interval)) * 1000);
                if (lastCehck + intervalCehck < now) {
                    Log.d(TAG, "interval for MCC check has expired");
                    // The timestamp is updated before the MCC comparison, so the next check waits
                    // a full interval whether or not the MCC changed.
                    Prefs2.setLong(PF.LAST_MCC_CHECK, now);
                    String oldMcc = Prefs2.getString(PF.MCC_CHECK_SAVED_MCC);
                    String newMcc = ConnectionManager.getMCC();
                    // A null saved MCC with a non-null new one, or the reverse, counts as a
                    // change.
                    if (oldMcc == null && newMcc == null) {
                        Log.d(TAG, "both old + new mcc are null, no change");
                    } else if (oldMcc != null && oldMcc.equals(newMcc)) {
                        Log.d(TAG, "both old + new mcc are the same, no change");
                    } else {
                        // The new MCC is saved before the policy check, so a disallowed MCC is not
                        // checked again until it changes.
                        Prefs2.setString(PF.MCC_CHECK_SAVED_MCC, newMcc);
                        if (!ConnectionManager.checkVoipPolicy()) {
                            Log.d(TAG, "mcc is not allowed, don't continue MCC check");
                        } else {
                            // The status query does network work, so it runs in an AsyncTask off
                            // the main thread.
                            new GetINStatusTask().execute();
                        }
                    }
                } else {
                    Log.d(TAG, "MCC check was perforemed within " + intervalCehck + " miliseconds");
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // While a call session exists, back opens ConnectedActivity instead of doing the
            // default back action.
            if (!MVPhoneCommands.getSessions().isEmpty()) {
                Intent myIntent = new Intent(this, ConnectedActivity.class);
                startActivity(myIntent);
                break;
            }
            super.onKeyDown(keyCode, event);
            break;

        case KeyEvent.KEYCODE_VOLUME_UP:
            // Volume keys return true, so the system does not also change a stream; setDTMFVolume
            // does it.
            setDTMFVolume(keyCode);
            return true;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            setDTMFVolume(keyCode);
            return true;
        default:
            break;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // if tab mode, don't option menu
        if (!PicoUtils.getStringBoolean(R.string.enable_tab_mode)) {
            if (com.oblezo.android.pico.PhApp.enableDisableSMS) {
                menu.add(0, MENU_SEND, 0, R.string.menu_send_sms).setIcon(android.R.drawable.ic_menu_slideshow);
            }
            menu.add(0, MENU_RECENTS, 0, R.string.tab_recents).setIcon(android.R.drawable.ic_menu_recent_history);
        }
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        case MENU_SEND:
            callTo.getText().toString().trim();

            break;
        case MENU_RECENTS:

            // Opens the recent calls screen; the method returns true for every item.
            Intent intentRecentCalls = new Intent(this, RecentCallsActivity.class);
            startActivity(intentRecentCalls);

            break;

        }
        return true;
    }

    // *********************************************************************************************
    // Voice Mail
    // *********************************************************************************************

    private void callVoiceMail() {
        /*
         * Check if there is alternative VOICE MAIL number from CMS field
         */
        String voiceMailNumber = CmsAttributeWrapper.getInstance().getVoiceMailNumber();
        /*
         * If no alternative number defined - use normal Voice mail number defined in configuration
         */
        if (voiceMailNumber == null) {
            voiceMailNumber = getString(R.string.voice_mail_number);
        }

        // An empty number places no call.
        if (!voiceMailNumber.equals("")) {
            callTo.setText(voiceMailNumber);
            // make call
            callButtonClicked();
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before super.onDestroy, so later video changes no longer reach
        // this activity.
        VideoCallbacks.unregisterVideoChangedListener(videoStateListener);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Moves the stored 0-100 tone volume by VOLUME_STEPS, clamps it, and scales it to the
     * voice-call stream maximum. Example: 95 plus 10 clamps to 100, and with a stream max of 5
     * that gives 5. 40 minus 10 gives 30, which scales to 1.5 and truncates to 1.
     */
    public void setDTMFVolume(int keyCode) {
        AudioManager mgr = (AudioManager) AndroidAdapter.getContext().getSystemService(Context.AUDIO_SERVICE);
        int streamType = AudioManager.STREAM_VOICE_CALL;
        int normalizedMax = 100;
        int origVolume = GeneralUtils.getToneGeneratorVolume();
        // The audio mode is set to normal before the stream volume changes.
        mgr.setMode(AudioManager.MODE_NORMAL);

        int step = VOLUME_STEPS;
        int direction = (keyCode == KeyEvent.KEYCODE_VOLUME_UP ? step : -step);
        int delta = origVolume + direction;
        if (delta < 0) {
            delta = 0;
        } else if (delta > normalizedMax) {
            delta = normalizedMax;
        }

        int max = mgr.getStreamMaxVolume(streamType);
        int absDelta = (int) (((double) max / normalizedMax) * delta);

        // FLAG_SHOW_UI shows the system volume panel with the new level.
        mgr.setStreamVolume(streamType, absDelta, AudioManager.FLAG_SHOW_UI);

        Log.d(TAG, "DTMF change volume " + origVolume + " --> " + delta);
        // Stores the clamped 0-100 value so the next step starts from it.
        GeneralUtils.setToneGenerator(this, delta, 0);
    }

    private void playTone(int toneValue) {
        // Feedback plays only with no active session; during a call the keys give no tone or
        // vibration here.
        if (MVPhoneCommands.getSessions().isEmpty()) {
            // vibrate off the UI thread
            Thread vibrateThread = new Thread(new Runnable() {
                public void run() {
                    if (RingManager.getDeviceVibrateState(DialPadActivity.this) == DeviceVibrateState.VIBRATE_ENABLED) {
                        vibrator.vibrate(40);
                    }
                }
            });
            vibrateThread.start();
            // The tone plays only when the device ring state is enabled.
            if (RingManager.getDeviceRingState(this) == DeviceRingState.RING_ENABLED) {
                GeneralUtils.playTone(toneValue);
            }

        }
    }

    View.OnClickListener dtmfListener = new View.OnClickListener() {
        public void onClick(View v) {

            GeneralUtils.setToneGenerator(DialPadActivity.this, -1, 0);
            int numberPressed = -1;
            // Appends the key's character; '*', '0' and '#' all play tone 0.
            if (v == button1) {
                editTextAppend("1");
                playTone(1);
            } else if (v == button2) {
                editTextAppend("2");
                playTone(2);
            } else if (v == button3) {
                editTextAppend("3");
                playTone(3);
            } else if (v == button4) {
                editTextAppend("4");
                playTone(4);
            } else if (v == button5) {
                editTextAppend("5");
                playTone(5);
            } else if (v == button6) {
                editTextAppend("6");
                playTone(6);
            } else if (v == button7) {
                editTextAppend("7");
                playTone(7);
            } else if (v == button8) {
                editTextAppend("8");
                playTone(8);
            } else if (v == button9) {
                editTextAppend("9");
                playTone(9);
            } else if (v == buttonAsterisk) {
                editTextAppend("*");
                playTone(0);
            } else if (v == button0) {
                editTextAppend("0");
                playTone(0);
            } else if (v == buttonPound) {
                editTextAppend("#");
                playTone(0);
            }

            if (numberPressed != -1) {
                callTo.append("" + numberPressed);
            }

        }

    };

    View.OnLongClickListener dtmfLongListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            boolean handled = true;
            GeneralUtils.setToneGenerator(DialPadActivity.this, -1, 0);
            // Long-pressing 0 enters '+', and long-pressing 1 dials voicemail; any other key
            // returns false, leaving the event unconsumed.
            if (v == button0) {
                editTextAppend("+");
                playTone(0);
            } else if (v == button1) {
                editTextAppend("");
                callVoiceMail();
            } else {
                handled = false;
            }
            return handled;
        }

    };

    /**
     * Queries the IN status off the main thread for the stored login name. Any exception leaves
     * the status at -1, and only a match with IN_STATUS_NOT_SYNC opens the IN screen.
     */
    private class GetINStatusTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            int clientStatus = -1;
            try {
                clientStatus = CmmsApi.getClientStatus(Prefs2.getString(PF.PELEPHONE_USERNAME));
            } catch (JsonManagerException e) {
                Log.e(TAG, "GetClientStatusTask", e);
            } catch (Throwable th) {
                // any other failure leaves the status unknown
            }

            // status 8 opens the IN screen
            if (clientStatus == PelephoneLoginActivity.IN_STATUS_NOT_SYNC) {
                Intent intent = new Intent(AndroidAdapter.getContext(), PelephoneInActivity.class);
                // The application context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is needed
                // to start an activity from it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("show_ok_button", true);
                AndroidAdapter.getContext().startActivity(intent);
            }
            return null;
        }

    }

    /**
     * Shows a copy/paste menu for the number field
     */

    private void copyPaste() {
        // Item index 0 copies the field text to the clipboard, and index 1 pastes; the dialog is
        // cancelled after either choice.
        final CharSequence[] items = { getString(R.string.copy), getString(R.string.paste) };
        AlertDialog.Builder builder = new AlertDialog.Builder(DialPadActivity.this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                case 0:
                    PicoUtils.copyToClipBoard(callTo.getText().toString());
                    break;
                case 1:
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard.hasPrimaryClip()) {
                        ClipData clip = clipboard.getPrimaryClip();
                        // Only clips whose first item has text are pasted.
                        if (clip.getItemAt(0).getText() != null) {
                            clip.getItemAt(0).getText().toString();

                            // A non-empty pasted value is added to the field through
                            // editTextAppend.
                            String pasteData = clip.getItemAt(0).coerceToText(DialPadActivity.this).toString();

                            if (!pasteData.equals("")) {
                                editTextAppend(pasteData);
                            }
                        }
                    }
                    break;
                default:
                    break;
                }
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
