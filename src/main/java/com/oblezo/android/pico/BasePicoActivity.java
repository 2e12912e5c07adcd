/*
 * Base activity that picks a right-to-left layout variant when the current language needs one,
 * inflates it, and re-applies text and hint strings read from the layout XML. It also keeps a
 * status bar up to date. In tab mode that bar is a custom window title with a registration icon
 * and an XMPP icon, refreshed by updateCustomTitleBar. Otherwise it is an information bar inside
 * the layout, filled by updateNetworkStatusGUI. Callbacks registered in onCreate and removed in
 * onDestroy post refreshes onto the handler that onCreate creates. The lifecycle methods keep
 * PhApp's current-activity pointer and activityOnForeground in step.
 */
package com.oblezo.android.pico;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixlator.android.cmmsclient.api.CmmsApiGetPopupResponse;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.XMPPCallbackHandler;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.LockManager;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.gesture.BaseGestureActivity;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity;
import com.oblezo.android.pico.net.NetUtils;
import com.oblezo.android.pico.pelephone.PelephoneLoginGuiListener;
import com.oblezo.android.pico.pelephone.PelephoneLoginActivity;
import com.oblezo.android.pico.pelephone.PelephoneLoginHandler;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.receivers.MVPhoneDataStateListener;
import com.oblezo.android.pico.resource.CustomResource;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.android.pico.upc.AddContactActivity;
import com.oblezo.android.pico.xmpp.XMPPProfileActivity;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.ui.GUIUtils;

import java.io.IOException;
import java.util.Timer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BasePicoActivity extends BaseGestureActivity {
	private TextView timeTV, dateTV, networkNameTV;

	private ImageView networkTypeIV, networkStatusIV;

	/**
	 * Created in onCreate. All GUI refreshes and callbacks post through it. It is null before
	 * onCreate, which is why updateNetworkStatusGUI and loginStateChangeGUI check it first.
	 */
	public Handler handler;

	public static String JID = "JID";

	private static final String TAG = "BaseActivity";

	/**
	 * Language IDs are compared after lowercasing the current language ID. Both "iw" and "he" are
	 * listed because Java locales may report Hebrew under either code.
	 */
	private static String[] rtlLanguages = { "iw", "he", "ar" };

	private final int loopRateSec = 2 * 1000;
	private final Timer timer = new Timer();

	/**
	 * Set true in onCreate, onResume and onNewIntent, and false in onPause.
	 */
	public boolean activityOnForeground = false;

	/**
	 * When true, the next onResume clears it and re-runs handleStrings on layoutViewId.
	 */
	private boolean languageChanged = false;

	/**
	 * Stays -1 until setContentView(int) stores the layout id it actually inflated, which may be
	 * the RTL variant.
	 */
	public int layoutViewId = -1;

	private ImageView connectionImage = null;
	private ImageView xmppIcon = null;
	private ToggleButton pelephoneINCheckbox = null;

	/**
	 * Frame holding the custom window title. It is found only on the tab-mode path of
	 * setContentView, so in any other case it stays null and the visibility block there is
	 * skipped.
	 */
	private View titleContainer = null;

	/**
	 * Read by setContentView, so it must be set before the content view is set to take effect.
	 */
	public boolean showTitleBar = true;
	/**
	 * When false, the registration icon gets no click handler, so it never opens InfoActivity.
	 */
	public boolean enableTitleBarAction = true;

	public static final String RTL_LAYOUT_SUFFIX = "_rtl";

	public boolean executeFinish = false;

	/**
	 * Caches the information-bar views. findViewById gives null when the current layout lacks a
	 * view, and updateNetworkStatusGUI null-checks each one before use.
	 */
	private void initGlobalViews() {
		timeTV = (TextView) findViewById(R.id.titleTimeTV);
		dateTV = (TextView) findViewById(R.id.titleDateTV);

		networkNameTV = (TextView) findViewById(R.id.networkNameTV);
		networkStatusIV = (ImageView) findViewById(R.id.titleLogoIV);
		networkTypeIV = (ImageView) findViewById(R.id.titleNetworkIV);
	}

	/**
	 * Acts only when tab mode is off. Any exception, such as a missing header view, is logged and
	 * swallowed, so a layout without the bar still loads.
	 */
	protected void displayInformationBar() {
		try {
			PhApp.setCurrentActivity(this);
			if (!PicoUtils.getStringBoolean(R.string.enable_tab_mode)) {
				Log.d(TAG, "displayInformationBar");
				initGlobalViews();

				TextView networkHeader = (TextView) findViewById(R.id.title_network_header);

				// For the vendor type checked here, combined with an Israeli local language, the
				// connected/disconnected text header replaces the network name. The same vendor
				// type also hides the time further down.
				if ((PicoUtils.getPicoTypeByVendorName() == PicoUtils.PicoType.PICO_BEZEQ_TYPE) && GeneralUtils.isIsraelLocalLanguage()) {
					networkNameTV.setVisibility(View.GONE);
					networkHeader.setVisibility(View.VISIBLE);
				} else {
					networkNameTV.setVisibility(View.VISIBLE);
					networkHeader.setVisibility(View.GONE);
				}
				if (PicoUtils.getPicoTypeByVendorName() == PicoUtils.PicoType.PICO_BEZEQ_TYPE) {
					timeTV.setVisibility(View.GONE);
				}
				updateNetworkStatusGUI();
			}
		} catch (Exception e) {
			Log.d(TAG, "the screen header was not init");
		}
	}

	/**
	 * The login-state callback may arrive on another thread, so the refresh is posted to the
	 * handler instead of touching views directly.
	 */
	CallBackHandler.LoginStateChangeGUI loginStateChangeGUI = new CallBackHandler.LoginStateChangeGUI() {
		@Override
		public void loginStateChangeGUI() {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						updateNetworkStatusGUI();
					}
				});
			}
		}
	};

	/**
	 * The posted updateCustomTitleBar does nothing outside tab mode, so this callback only matters
	 * for the custom title.
	 */
	private XMPPCallbackHandler.XMPPStateChangedCallback xmppStateChangedCallback = new XMPPCallbackHandler.XMPPStateChangedCallback() {

		@Override
		public void xmppStateChanged(boolean registered) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					updateCustomTitleBar();
				}
			});
		}
	};

	/**
	 * The foreground flag and handler are set before the superclass's onCreate runs. The two
	 * callbacks registered here are removed again in onDestroy.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		activityOnForeground = true;
		handler = new Handler();
		super.onCreate(savedInstanceState);
		PhApp.setCurrentActivity(this);
		CallBackHandler.registerLoginStateChangeGUICallBack(loginStateChangeGUI);
		XMPPCallbackHandler.registerXMPPStateChangedCallback(xmppStateChangedCallback);

	}

	/**
	 * The tab-mode path runs only when the window is not embedded in a container window.
	 * requestWindowFeature has to be called before super.setContentView, which is why it comes
	 * first on both branches.
	 */
	@Override
	public void setContentView(View view) {
		if (PicoUtils.getStringBoolean(R.string.enable_tab_mode) && getWindow().getContainer() == null) {
			boolean enableCustomTitle = true;
			try {
				enableCustomTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
				// The title frame is the first child of the decor's LinearLayout, or the second
				// one when a ViewStub comes first. Any cast or lookup failure lands in the catch
				// and turns the custom title off.
				LinearLayout root = ((LinearLayout) ((ViewGroup) this.getWindow().getDecorView()).getChildAt(0));
				if (root.getChildAt(0) instanceof ViewStub) {
					titleContainer = ((FrameLayout) root.getChildAt(1));
				} else {
					titleContainer = ((FrameLayout) root.getChildAt(0));
				}
				titleContainer.setPadding(0, 0, 0, 0);
				// Kept invisible until the showTitleBar check below decides between VISIBLE and
				// GONE.
				titleContainer.setVisibility(View.INVISIBLE);
			} catch (Exception e) {
				enableCustomTitle = false;
			}
			super.setContentView(view);
			// updateCustomTitleBar calls setFeatureInt for the custom title, which only works if
			// the feature was granted above.
			if (enableCustomTitle) {
				updateCustomTitleBar();
			}
		} else {
			if (!PicoUtils.getStringBoolean(R.string.enable_tab_mode)) {
				// Without tab mode the window title is removed and the information bar inside the
				// layout is used instead.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
			super.setContentView(view);
		}

		if (titleContainer != null) {
			if (showTitleBar) {
				try {
					TextView actionbarText = (TextView) titleContainer.findViewById(R.id.title_bar_tv);
					actionbarText.setText(getString(R.string.app_name));
				} catch (Throwable error) {
					Log.d(TAG, "error in title bar text", error);
				}
				titleContainer.setVisibility(View.VISIBLE);
			} else {
				titleContainer.setVisibility(View.GONE);
			}
		}
		// In tab mode this hides the title included in the layout, so only the window title shows.
		checkTabMode();
	}

	/**
	 * Picks the RTL variant, inflates it and sets it as content. handleStrings runs last because
	 * findViewById only finds views once the content is attached.
	 */
	@Override
	public void setContentView(int layoutResID) {
		layoutViewId = getCorrectLayout(layoutResID);
		View v = View.inflate(this, layoutViewId, null);
		setContentView(v);
		handleStrings(layoutViewId);
	}

	/**
	 * Returns the id unchanged unless the language is RTL and a variant exists. For example, a
	 * layout named "main" becomes "main_rtl" when that layout is defined.
	 */
	public static int getCorrectLayout(int layoutResID) {
		if (checkIfRTLView()) {
			Log.d(TAG, "change layout to rtl layout if posible");
			layoutResID = changeIfRTLView(layoutResID);
		}

		return layoutResID;
	}

	/**
	 * Any exception, such as no current language, yields false. For example, "HE" lowercases to
	 * "he" and matches.
	 */
	public static boolean checkIfRTLView() {
		boolean result = false;
		try {
			String currentLang = ResourceManager.getInstance().getCurrentSto().getLanguageID();
			for (String language : rtlLanguages) {
				if (language.equals(currentLang.toLowerCase())) {
					result = true;
					break;
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Maps the id back to its resource name through ResourceManager, appends "_rtl" and looks that
	 * name up. A null or empty name, a lookup result of 0, or an exception all keep the original
	 * id.
	 */
	private static int changeIfRTLView(int layoutResID) {
		int ret = layoutResID;

		try {
			String layoutKey = ResourceManager.getInstance().getRLayoutKey(layoutResID);
			if ((layoutKey != null) && !layoutKey.equals("")) {
				int rtlLayoutId = ResourceManager.getInstance().getRLayoutValue(layoutKey + RTL_LAYOUT_SUFFIX);
				if (rtlLayoutId != 0) {
					ret = rtlLayoutId;
					Log.d(TAG, "changed layout to rtl layout");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Walks the layout XML with a pull parser. For each TextView, EditText or Button start tag it
	 * collects the id, text and hint references. getAttributeResourceValue returns -1 for a
	 * literal string, and the handler's positive checks skip that value. Tag names are compared in
	 * lowercase, so fully qualified or custom tag names never match.
	 */
	public void handleStrings(int layoutResID) {
		XmlResourceParser parser = getResources().getXml(layoutResID);
		try {
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName().toLowerCase();
					if (tag.equals("textview") || tag.equals("edittext") || tag.equals("button")) {
						int id = 0;
						int text = 0;
						int hint = 0;
						int texton = 0;
						int textoff = 0;
						LayoutViewType layoutViewType = LayoutViewType.TEXT_VIEW;
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							// Parser attribute names are local names, so "android:text" is read as
							// "text".
							String attributeName = parser.getAttributeName(i).toLowerCase();
							if (attributeName.equals("id")) {
								id = parser.getAttributeResourceValue(i, -1);
							}
							if (attributeName.equals("text")) {
								text = parser.getAttributeResourceValue(i, -1);
							}
							if (attributeName.equals("hint")) {
								hint = parser.getAttributeResourceValue(i, -1);
							}
						}

						// Each matched tag is handled as TEXT_VIEW, which also fits EditText and
						// Button because both extend TextView.
						handleStrings(layoutViewType, id, text, hint, texton, textoff);
					}
					break;
				}
				// Parse and I/O failures become RuntimeException, and the finally block closes the
				// parser on every path.
				event = parser.next();
			}
		} catch (XmlPullParserException e) {
			throw new RuntimeException("Cannot parse XML");
		} catch (IOException e) {
			throw new RuntimeException("Cannot parse XML");
		} finally {
			parser.close();
		}
	}

	/**
	 * An objectID of 0 or -1 means the tag had no id reference and nothing is done. Strings go
	 * through replaceKeyPhrasesWithAppInfo before being set. Exceptions, such as a view missing
	 * from the current content, are logged and ignored.
	 */
	private void handleStrings(LayoutViewType layoutViewType, int objectID, int stringID, int hintID, int texton, int textoff) {
		if (objectID > 0) {
			String updatedText = null;
			try {
				switch (layoutViewType) {
				case TEXT_VIEW:
					View view = findViewById(objectID);
					if (stringID > 0) {
						updatedText = PicoUtils.replaceKeyPhrasesWithAppInfo(getString(stringID));
						((TextView) view).setText(updatedText);
					}
					if (hintID > 0) {
						updatedText = PicoUtils.replaceKeyPhrasesWithAppInfo(getString(hintID));
						((TextView) view).setHint(updatedText);
					}
					break;
				case SWITCH:
					Log.d(TAG, "Switch 2");
					Switch tmpSwitch = (Switch) findViewById(objectID);
					Log.d(TAG, "stringID: " + stringID);

					// Labels are applied only for resource ids above zero, so each of the on and
					// off labels is set independently.
					if (texton > 0) {
						updatedText = PicoUtils.replaceKeyPhrasesWithAppInfo(getString(texton));
						Log.d(TAG, "updatedText: " + updatedText);
						tmpSwitch.setTextOn(updatedText);
					}
					if (textoff > 0) {
						updatedText = PicoUtils.replaceKeyPhrasesWithAppInfo(getString(textoff));
						Log.d(TAG, "updatedText: " + updatedText);
						tmpSwitch.setTextOff(updatedText);
					}

					break;
				default:
					break;
				}
			} catch (Exception e) {
				Log.e(TAG, "bla " + e);
			}

		}
	}

	/**
	 * A null connectionImage marks the custom title layout as not yet installed. The first call in
	 * tab mode installs it and caches its three views, and later calls only refresh the icons.
	 */
	private void updateCustomTitleBar() {
		if (PicoUtils.getStringBoolean(R.string.enable_tab_mode)) {
			if (connectionImage == null) {
				getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_bar);

				connectionImage = (ImageView) findViewById(R.id.title_bar_client_state_iv);
				xmppIcon = (ImageView) findViewById(R.id.xmpp_icon);
				pelephoneINCheckbox = (ToggleButton) findViewById(R.id.title_bar_pele_switch);
			}
			displayCustomTitleRegistrationImage();
		}
	}

	/**
	 * At most one dialog exists at a time. A null value means none is showing, so repeated
	 * showProgressDialog calls do nothing.
	 */
	private ProgressDialog progressDialog;

	public void showProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
			progressDialog.setTitle(getResources().getString(R.string.progress_dialog_connection_title));
			progressDialog.setCancelable(false);

			progressDialog.show();
		}
	}

	/**
	 * Cancels and clears the dialog so the next showProgressDialog builds a fresh one.
	 */
	public void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
	}

	/**
	 * Requires the title toggle cached by updateCustomTitleBar; if it is missing, only a log line
	 * is written. On click the toggle has already flipped, so isChecked is the requested state.
	 * That state is sent with the stored username while a progress dialog shows. The listener
	 * hides the dialog, and on failure it flips the toggle back.
	 */
	public void displayPelephoneINCheckbox(boolean visible) {
		if (PicoUtils.getStringBoolean(R.string.pelephone_in_title_bar_checkbox)) {
			if (pelephoneINCheckbox != null) {
				pelephoneINCheckbox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PelephoneLoginGuiListener listener = new PelephoneLoginGuiListener() {
							@Override
							public void onGetClientStatusResult(int status, int pelephoneStatus) {
							}

							@Override
							public void onGetPopupResult(CmmsApiGetPopupResponse response, int resultcode) {
							}

							@Override
							public void onSignPopupResult(PelephoneLoginGuiListener.PelephoneResultState ret, int status) {
							}

							@Override
							public void onUpdateClientStatusResult(PelephoneLoginGuiListener.PelephoneResultState ret, int status) {
								hideProgressDialog();

								if (ret == PelephoneLoginGuiListener.PelephoneResultState.SUCCESS) {
									if (Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED)) {
										GUIUtils.createToast(BasePicoActivity.this, getString(R.string.pelephone_dialpad_in_button_popup4));
									} else {
										GUIUtils.createToast(BasePicoActivity.this, getString(R.string.pelephone_dialpad_in_button_popup5));
									}
								} else {
									pelephoneINCheckbox.setChecked(!pelephoneINCheckbox.isChecked());
									GUIUtils.createToast(BasePicoActivity.this, getString(R.string.pelephone_dialpad_in_button_popup6));
								}
							}
						};

						PelephoneLoginHandler.getInstance().setLoginGuiListener(listener);
						showProgressDialog();

						int status;
						if (pelephoneINCheckbox.isChecked()) {
							status = PelephoneLoginActivity.IN_STATUS_TRUE;
						} else {
							status = PelephoneLoginActivity.IN_STATUS_FALSE;
						}

						Log.d(TAG, "Updating client status to: " + status);

						PelephoneLoginHandler.getInstance().runUpdateClientStatus(Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME), status);
					}
				});

				pelephoneINCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						Log.d("BBB", "isChecked " + isChecked);
					}
				});
				// Initial checked state and enabled state come from prefs. INVISIBLE keeps the
				// toggle's space in the title bar, unlike GONE.
				pelephoneINCheckbox.setChecked(Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED));
				pelephoneINCheckbox.setEnabled(Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED));
				Log.d("BBB", "cb show = " + visible);
				if (visible) {
					pelephoneINCheckbox.setVisibility(View.VISIBLE);
				} else {
					pelephoneINCheckbox.setVisibility(View.INVISIBLE);
				}
			} else {
				Log.d("BBB", "cb = null");
			}
		}
	}

	/**
	 * Maps the registration state, derived from the push-mode call state, to an icon and the info
	 * title and message ids. On Wi-Fi, a null configuration or a security value of 0 counts as
	 * unsecured and shows the blinking animation. Mobile data shows the low-quality icon when the
	 * data listener reports low quality.
	 */
	private void displayCustomTitleRegistrationImage() {
		ConnectionManager.ConnectionRegisterState state = ConnectionManager.getConnectionRegisterState(Prefs.getPushModeCallState());
		switch (state) {
		case SIP_ALG:
			displayCustomTitleImage(R.drawable.client_state_amber, R.string.client_state_amber_info_title, R.string.client_state_amber_info_msg);
			break;
		case REGISTERED_WIFI:
			boolean isWifiNetworkSecured = false;
			WifiConfiguration wifiConfiguration = NetUtils.getCurrentWifiConfiguration();
			if (wifiConfiguration != null) {
				if (NetUtils.getSecurity(wifiConfiguration) != 0) {
					isWifiNetworkSecured = true;
				} else {
					isWifiNetworkSecured = false;
				}
			}
			if (isWifiNetworkSecured) {
				displayCustomTitleImage(R.drawable.client_state_wifi_secured_registered, R.string.client_state_wifi_secured_registered_info_title,
						R.string.client_state_wifi_secured_registered_info_msg);
			} else {
				displayCustomTitleAnimatedImage(R.anim.client_state_registered_blinking, R.string.client_state_wifi_not_secured_registered_info_title,
						R.string.client_state_wifi_not_secured_registered_info_msg);
			}
			break;
		case REGISTERED_MOBILE_DATA:
			if (MVPhoneDataStateListener.getInstance().is3gLowQuality()) {
				displayCustomTitleImage(R.drawable.call_quality_low, R.string.client_state_3g_low_registered_info_title,
						R.string.client_state_3g_low_registered_info_msg);
			} else {
				displayCustomTitleImage(R.drawable.client_state_3g_registered, R.string.client_state_3g_registered_info_title,
						R.string.client_state_3g_registered_info_msg);
			}
			break;
		case NOT_REGISTERED_WIFI:
			displayCustomTitleImage(R.drawable.client_state_wifi_secured_unregistered, R.string.client_state_wifi_secured_unregistered_info_title,
					R.string.client_state_wifi_secured_unregistered_info_msg);
			break;
		case NOT_REGISTERED_MOBILE_DATA:
			displayCustomTitleImage(R.drawable.client_state_3g_unregistered, R.string.client_state_3g_unregistered_info_title,
					R.string.client_state_3g_unregistered_info_msg);
			break;
		case NOT_REGISTERED_NO_CONNECTION:
			displayCustomTitleImage(R.drawable.client_state_no_connection, R.string.client_state_no_connection_info_title,
					R.string.client_state_no_connection_info_msg);
			break;
		default:
			break;
		}

		if (!(this instanceof BasePicoActivity)) {
			NotificationUtils.getInstance().setRegisterState(MVPhoneCommands.isRegistered());
		}
	}

	/**
	 * Stops a running frame animation before the image is replaced. If the drawable is not an
	 * AnimationDrawable, or connectionImage is null, the exception is swallowed.
	 * setImageResource(0) clears the image.
	 */
	private void stopCustomTitleAnimatedImage() {
		try {
			AnimationDrawable frameAnimation = (AnimationDrawable) connectionImage.getDrawable();
			if (frameAnimation != null) {
				frameAnimation.stop();
			}
			connectionImage.setImageResource(0);
		} catch (Exception ex) {
		}
	}

	/**
	 * Both icons refresh on every call. The registration icon opens InfoActivity with the given
	 * ids only when there is no incoming call, no session and no push-mode call state. The XMPP
	 * icon is visible only when XMPP is enabled and the config flag allows it, and it shows the
	 * connected or no-connection image.
	 */
	public void displayCustomTitleImage(int imgIcon, final int titleId, final int msgId) {
		if (connectionImage != null) {
			connectionImage.setVisibility(View.VISIBLE);
			stopCustomTitleAnimatedImage();
			connectionImage.setImageResource(imgIcon);
			if (enableTitleBarAction) {
				connectionImage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						if (!MVPhoneCommands.isIncomingCall() && (MVPhoneCommands.getSessions().size() <= 0) && (!Prefs.getPushModeCallState())) {
							Log.d("BBB", "connectionImage clicked");
							Intent intent = new Intent(BasePicoActivity.this, InfoActivity.class);
							intent.putExtra("title_ref", titleId);
							intent.putExtra("message_ref", msgId);
							startActivity(intent);
						}
					}
				});
			}
		}
		if (xmppIcon != null) {
			if (PicoStartTab.xmppEnabled() && PicoUtils.getStringBoolean(R.string.show_xmpp_icon_in_title_bar)) {
				xmppIcon.setVisibility(View.VISIBLE);
				if (XMPPAdapter.getInstance().isConnected()) {
					xmppIcon.setImageResource(R.drawable.client_state_wifi_secured_registered);
				} else {
					xmppIcon.setImageResource(R.drawable.client_state_no_connection);
				}
			} else {
				xmppIcon.setVisibility(View.INVISIBLE);
			}

			xmppIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(BasePicoActivity.this, XMPPProfileActivity.class));
				}
			});
		}
	}

	/**
	 * Regaining focus re-reads the state, so the icons catch up on changes made while another
	 * window had focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		updateCustomTitleBar();
	}

	/**
	 * Same as displayCustomTitleImage, except the drawable is started as a frame animation, and
	 * the click handler has no call-state guard.
	 */
	private void displayCustomTitleAnimatedImage(final int animRef, final int titleRef, final int msgRef) {
		if (connectionImage != null) {
			connectionImage.setVisibility(View.VISIBLE);
			stopCustomTitleAnimatedImage();
			connectionImage.setImageResource(animRef);
			AnimationDrawable frameAnimation = (AnimationDrawable) connectionImage.getDrawable();
			frameAnimation.start();
			if (enableTitleBarAction) {
				connectionImage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Log.d(TAG, "connectionImage clicked");
						Intent intent = new Intent(BasePicoActivity.this, InfoActivity.class);
						intent.putExtra("title_ref", titleRef);
						intent.putExtra("message_ref", msgRef);
						startActivity(intent);
					}
				});
			}
		}
	}

	private void checkTabMode() {
		if (PicoUtils.getStringBoolean(R.string.enable_tab_mode)) {
			View includeTitle = findViewById(R.id.includeTitle);
			if (includeTitle != null) {
				includeTitle.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Clears the current-activity pointer so returnNetworkImage and showXmppError see no
	 * foreground activity.
	 */
	@Override
	public void onPause() {
		activityOnForeground = false;
		PhApp.setCurrentActivity(null);
		super.onPause();
	}

	@Override
	public void onResume() {
		// Strings are re-applied before the superclass resumes, then the bar is refreshed.
		if (languageChanged) {
			languageChanged = false;
			handleStrings(layoutViewId);
		}

		activityOnForeground = true;
		PhApp.setCurrentActivity(this);

		super.onResume();
		updateNetworkStatusGUI();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		activityOnForeground = true;
	}

	/**
	 * Always posts, so the refresh runs after the current message and on the handler's thread. Tab
	 * mode refreshes the custom title. Otherwise each information-bar view is updated only if it
	 * exists and its drawable is non-null.
	 */
	public void updateNetworkStatusGUI() {
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					if (PicoUtils.getStringBoolean(R.string.enable_tab_mode)) {
						updateCustomTitleBar();
					} else {
						Drawable drw = getConnectionStateImage();
						if (networkStatusIV != null && drw != null) {
							networkStatusIV.setBackgroundDrawable(drw);
						}

						if (networkNameTV != null) {
							networkNameTV.setText(NetworkUtils.returnNetworkName(BasePicoActivity.this));
						}

						drw = returnNetworkImage();
						if (networkTypeIV != null && drw != null) {
							networkTypeIV.setImageDrawable(drw);
						}

						updateNetworkHeader();
					}
				}
			});
		}
	}

	/**
	 * Returns the transparent image when no activity is current or the network is neither Wi-Fi
	 * nor mobile.
	 */
	private Drawable returnNetworkImage() {

		if (PhApp.getCurrentActivity() == null) {
			return getResources().getDrawable(R.drawable.transparent);
		}

		ConnectivityManager cm = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		int connectionType = NetworkUtils.getNetworkTypeAsInt(cm);

		Drawable drawable;

		if (connectionType == ConnectivityManager.TYPE_WIFI) {
			drawable = getResources().getDrawable(R.drawable.wifiicon);
		} else if (connectionType == ConnectivityManager.TYPE_MOBILE) {
			drawable = getResources().getDrawable(R.drawable.three_gicon);
		} else {
			drawable = getResources().getDrawable(R.drawable.transparent);
		}

		return drawable;
	}

	/**
	 * Static so it can be used without an activity. It reads resources through the application
	 * context.
	 */
	public static Drawable getConnectionStateImage() {
		Drawable drw;
		if (MVPhoneCommands.isRegistered()) {
			drw = AndroidAdapter.getContext().getResources().getDrawable(R.drawable.registered_name);
		} else {
			drw = AndroidAdapter.getContext().getResources().getDrawable(R.drawable.notregistered_name);
		}
		return drw;
	}

	private void updateNetworkHeader() {
		TextView networkHeader = (TextView) findViewById(R.id.title_network_header);
		if (networkHeader != null) {
			if (MVPhoneCommands.isRegistered()) {
				networkHeader.setText(getString(R.string.label_main_header_connected));
			} else {
				networkHeader.setText(getString(R.string.label_main_header_disconnected));
			}
		}
	}

	@Override
	protected void onDestroy() {
		stopCustomTitleAnimatedImage();
		// Clears the pointer only if it still refers to this instance, so a newer activity that
		// already registered itself is left in place.
		if (PhApp.getCurrentActivity() == this) {
			PhApp.setCurrentActivity(null);
		}
		CallBackHandler.unregisterLoginStateChangeGUICallBack(loginStateChangeGUI);
		XMPPCallbackHandler.unregisterXMPPStateChangedCallback(xmppStateChangedCallback);
		super.onDestroy();
	}

	// acquire or release the active call lock, if enabled in configuration
	public static void acquireActiveCallLock() {
		boolean usePowerLockInCall = PicoUtils.getStringBoolean(R.string.use_power_lock_in_call);
		if (usePowerLockInCall) {
			LockManager.acquireActiveCallLockEx(true);
		}
	}

	/**
	 * Checks the same config flag as acquireActiveCallLock, so acquire and release calls stay
	 * paired.
	 */
	public static void releaseActiveCallLock() {
		boolean usePowerLockInCall = PicoUtils.getStringBoolean(R.string.use_power_lock_in_call);
		if (usePowerLockInCall) {
			LockManager.releaseActiveCallLockEx();
		}

	}

	public void startActivity(final Class<?> cls) {
		startActivity(cls, null);
	}

	/**
	 * The embedded type is passed as its enum name under "Embedded-Type". When the type is null,
	 * no extra is added.
	 */
	public void startActivity(final Class<?> cls, UPCEmbeddedBrowserActivity.EmbeddedType embeddedType) {
		Log.d(TAG, "callStartActivity " + cls.toString());
		Intent intent = new Intent();
		intent.setClass(this, cls);
		if (embeddedType != null) {
			intent.putExtra("Embedded-Type", embeddedType.toString());
		}
		startActivity(intent);
	}

	public Button startActivityOnButtonClick(int buttonId, final Class<?> cls) {
		return startActivityOnButtonClick(buttonId, cls, true);
	}

	public Button startActivityOnButtonClick(int buttonId, final Class<?> cls, boolean visible) {
		return startActivityOnButtonClick(buttonId, cls, visible, null);
	}

	/**
	 * setViewVisible tolerates null, but attaching the listener requires the button to exist in
	 * the current layout.
	 */
	public Button startActivityOnButtonClick(int buttonId, final Class<?> cls, boolean visible, final UPCEmbeddedBrowserActivity.EmbeddedType embeddedType) {
		Button button = (Button) findViewById(buttonId);
		setViewVisible(button, visible);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(cls, embeddedType);
			}
		});
		return button;
	}

	/**
	 * Hidden views use GONE, so they also free their layout space.
	 */
	public void setViewVisible(View view, boolean visible) {
		if (view != null) {
			if (visible) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * One intent, built up front, carries the number. The chosen item sets IS_ADD: index 0 adds
	 * and 1 edits. Index 2 only closes the dialog.
	 */
	public void addEditContact(String number) {

		CharSequence[] items = { getString(R.string.upc_add_contact_title), getString(R.string.upc_edit_contact_title), getString(R.string.upc_cancel) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.add_to_contacts_title));
		builder.setIcon(getPopUpIcon());

		final Intent intent = new Intent(this, AddContactActivity.class);

		intent.putExtra("CAMARA", true);
		intent.putExtra("NUMBER", number);

		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					intent.putExtra("IS_ADD", true);
					break;
				case 1:
					intent.putExtra("IS_ADD", false);
					break;
				case 2:
					dialog.cancel();
					return;
				default:
					break;
				}
				startActivity(intent);
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * On first use, wraps the superclass's assets, display metrics and configuration in a
	 * CustomResource. Every later lookup in this class, including getXml in handleStrings, goes
	 * through that same instance.
	 */
	@Override
	public Resources getResources() {
		if (customResource == null) {
			customResource = new CustomResource(super.getAssets(), super.getResources().getDisplayMetrics(), super.getResources().getConfiguration());
		}
		return customResource;
	}

	CustomResource customResource;

	public void finish() {
		Log.d("BaseActivity", "close " + this);
		super.finish();
	}

	private enum LayoutViewTextType {
		TEXT, HINT, NONE
	}

	private enum LayoutViewType {
		TEXT_VIEW, EDIT_TEXT, CHECK_BOX, SWITCH, BUTTON
	}

	protected int getPopUpErrorIcon() {
		return android.R.drawable.ic_dialog_alert;
	}

	/**
	 * Subclasses may override these icons. addEditContact uses getPopUpIcon.
	 */
	public int getPopUpIcon() {
		return android.R.drawable.ic_media_play;
	}

	/**
	 * Acts only when result is false. The toast is posted through the current activity's handler,
	 * which assumes that activity is a BasePicoActivity.
	 */
	protected void showXmppError(boolean result, final int message) {
		if (!result) {
			Log.d(TAG, "xmpp error");
			Activity activity = PhApp.getCurrentActivity();
			if (activity != null) {
				((BasePicoActivity) activity).handler.post(new Runnable() {
					@Override
					public void run() {
						GUIUtils.createToast(BasePicoActivity.this, getString(message));
					}
				});
			}
		}
	}

	/**
	 * Posted to the handler, so it can be called from any thread after onCreate. A URL counts as
	 * present when it is non-null, non-empty and not the text "null". In that case OK becomes
	 * Cancel, and an Open button launches ACTION_VIEW. The window layout is set after show so the
	 * dialog fills the screen width.
	 */
	public void popupMessageDialog(final String message, final String title, final String url) {
		handler.post(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(BasePicoActivity.this);
				LayoutInflater inflater = (LayoutInflater) BasePicoActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View view = inflater.inflate(R.layout.popup_message, null);
				builder.setView(view);
				final AlertDialog dialog = builder.create();
				final TextView titleTv = (TextView) view.findViewById(R.id.commercial_popup_title);
				final TextView messageTv = (TextView) view.findViewById(R.id.commercial_popup_message);
				messageTv.setText(message);
				titleTv.setText(title);

				Button okBtn = (Button) view.findViewById(R.id.popup_ok_button);
				okBtn.setText(getString(R.string.popup_screen_ok_button));
				okBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
				if (url != null && !url.equals("") && !url.equals("null")) {
					okBtn.setText(getString(R.string.cancel_button));
					Button openBtn = (Button) view.findViewById(R.id.popup_open_button);
					openBtn.setVisibility(View.VISIBLE);
					openBtn.setText(getString(R.string.popup_screen_open_button));
					openBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
							startActivity(intent);
							dialog.dismiss();
						}
					});
				}
				dialog.show();
				dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		});
	}

	/**
	 * True only when the language is RTL and Build.MODEL exactly matches an entry in the
	 * rtl_devices array.
	 */
	public static boolean isRTLProblematicDevice() {
		boolean ret = false;

		if (checkIfRTLView()) {
			String[] devices = AndroidAdapter.getContext().getResources().getStringArray(R.array.rtl_devices);

			String currentDevice = Build.MODEL;

			Log.d(TAG, "Model: " + currentDevice);

			for (int i = 0; i < devices.length; i++) {
				String device = devices[i];

				if (device.equals(currentDevice)) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}
}
