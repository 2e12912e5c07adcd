/*
 * Manages the strip above a dial pad, switching it between a banner, a smart-dialer match panel,
 * an add-contact bar or nothing, and looks up contacts that match the typed digits. Typed input
 * goes through editTextAppend, which edits callTo at textCorsorPosition, refreshes the country
 * flag and calls updateSmartDialer. That call cancels any running UpdateSmartDialerTask and starts
 * a new one; its onPostExecute stores the matches in smartDialercontacts and either shows the
 * first match or falls back to the configured header. callTo is never assigned in this class, so
 * it must be set before initGUI's click handlers or editTextAppend run, and initGUI must run after
 * the layout is set because it uses findViewById.
 */
package com.oblezo.android.pico;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.photoloader.ContactPhotoLoaderICS;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.data.CountriesPrefix;
import com.oblezo.android.pico.keypad.CharacterConvertor;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.resource.BannerManager;
import com.oblezo.android.pico.ui.TextWithHighlighting;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.List;

public class BaseDialPadHeaderActivity extends BasePicoActivity {
	
	static final String TAG = "BaseDialPadHeaderActivity";

	// Dial Text Pad includes :
	// 1.SmartDialerContact
	// 2.Banner
	// 3.Add contact Button
	// Playing with visibility on layout 
	
	private static final int maxIndex = 99;
	/**
	 * Panel that shows the current best match; tapping it copies contactPhoneNumber into callTo.
	 */
	protected LinearLayout SmartDialerContact;
	protected EditText callTo;
	/**
	 * Number picked by setSmartDialerPanel for the contact on show; null until a panel has been
	 * filled.
	 */
	protected String contactPhoneNumber;
	/**
	 * Insertion index used by editTextAppend, kept in step with the text by this class rather than
	 * read from the EditText selection; it must lie between 0 and the text length or substring
	 * throws.
	 */
	protected int textCorsorPosition;
	/**
	 * Matches from the last finished lookup; null after the field is cleared, and SMART_DIALER is
	 * only shown while it is non-empty.
	 */
	private List<SyncContact> smartDialercontacts;
	protected DialPadHeaderType currentDialPadHeaderType;
	protected ImageView countryImage;
	protected TextView countryName;
	
	/**
	 * Replaced as a whole by createCountriesPrefixList.
	 */
	private List<CountriesPrefix> countriesPrefixList = new ArrayList<CountriesPrefix>();

	@Override
	public void onResume() {
		super.onResume();
		// check if phone number editText is visible and currently empty 
		if (callTo != null && callTo.getText().toString().equals("")){
			// An empty field on resume resets the header to the configured default and drops stale
			// matches.
			updateSmartDialer("");
		}
	}
	
	
	protected void initGUI() {
		
		// set all dial pad header view types and visibilities.
		// by default set one where you don't have to update.
		// if you want a flag refresh you have to send the new flag type to updateDialPadHeaderType().
		checkDialPadHeaderType();
		// Passing null keeps the type just chosen; since no lookup has finished yet, a
		// SMART_DIALER choice turns into ADD_CONTACT_BAR here.
		updateDialPadHeaderType(null);

		// Smart dialer contact
		SmartDialerContact = (LinearLayout) findViewById(R.id.linearLayout_smartdialer_contact);
		SmartDialerContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Moving the cursor to the end means the next digits are appended after the chosen
				// number.
				callTo.setText(contactPhoneNumber);
				textCorsorPosition = contactPhoneNumber.length();
				updateSmartDialer(contactPhoneNumber);
			}
		});
		
		// Add contact button
		LinearLayout SmartDialerContact = (LinearLayout) findViewById(R.id.add_contact_layout);
		// This local SmartDialerContact is the add-contact layout; the field assigned above still
		// holds the smart-dialer panel.
		SmartDialerContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String phoneNumber = callTo.getText().toString();
				// A configuration flag selects the platform's contact insert over this app's own
				// add/edit screen.
				if (PicoUtils.getStringBoolean(R.string.enable_native_add_caontact)) {
					AddressBookUtils.addContactToContactList(BaseDialPadHeaderActivity.this, phoneNumber);
				} 
				else {
					addEditContact(phoneNumber);
				}
		
			}
		});
		
		// SmartDialer expend button
		View smartDialerListButton = findViewById(R.id.smart_dialer_expend_layout);
		smartDialerListButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If smartDialercontacts is null or smartDialercontacts size is less then 2 we don't need a popup to be shown.
				if(smartDialercontacts != null && smartDialercontacts.size() > 1){
					
					AlertDialog.Builder builder = new AlertDialog.Builder(BaseDialPadHeaderActivity.this);
					builder.setTitle(getString(R.string.contact_list_tab_contacts));
					// The popup is capped at maxIndex entries: with 150 matches the array has 99
					// slots and the loop breaks at i == 99.
					CharSequence[] items = new CharSequence[smartDialercontacts.size() > maxIndex ? maxIndex : smartDialercontacts.size()];
					for (int i = 0 ; i < smartDialercontacts.size(); i++) {
						if (i == maxIndex)
							break;
						
						items[i] = smartDialercontacts.get(i).displayName;
					}
					
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog , int location) {
							// location indexes the dialog items, which are the first entries of
							// smartDialercontacts in order, so it is always in range.
							SyncContact syncContact = smartDialercontacts.get(location); 
							setSmartDialerPanel(syncContact,callTo.getText().toString());
						}
						});
	
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});
		
		countryImage = (ImageView) findViewById(R.id.dialnumber_countrycodes_iv);
		countryName = (TextView) findViewById(R.id.dialnumber_countrycodes_tv);
		// Flag views must be bound before showCountriesPrefix runs.
		createCountriesPrefixList();
	}
	
	
	/**
	 * An empty ch clears the field and resets the cursor; otherwise ch goes in at the cursor, e.g.
	 * text "1234", cursor 2, ch "9" gives "12934" and cursor 3.
	 */
	protected void editTextAppend(String ch) {
		String newPhoneNumber;
		
		if (ch.equals(""))
		{
			newPhoneNumber = "";
			textCorsorPosition = 0;
		}
		else 
		{
				String currnetPhoneNumber = callTo.getText().toString();
				newPhoneNumber = currnetPhoneNumber.substring(0, textCorsorPosition) + ch + currnetPhoneNumber.substring(textCorsorPosition);
				textCorsorPosition += ch.length();
		}
			
		callTo.setText(newPhoneNumber);
		
		showCountriesPrefix(newPhoneNumber);
		
		updateSmartDialer(newPhoneNumber);
	}


	// This function is looking for configuration and checks which header you can show.
	protected void checkDialPadHeaderType() {
		boolean smartDialerEnabled = PicoUtils.getStringBoolean(R.string.enable_smart_dialer);
		boolean bannerEnabled = BannerManager.isBannerEnabled();
		// Banner takes priority over the smart dialer when both are enabled.
		if(bannerEnabled){
			currentDialPadHeaderType = DialPadHeaderType.BANNER;
		}
		else if(smartDialerEnabled) {
			currentDialPadHeaderType = DialPadHeaderType.SMART_DIALER;
		} 
		else {
			currentDialPadHeaderType = DialPadHeaderType.NO_HEADER_GONE;
		}
	}
	
	// Update the visibility of all the Dial Pad Header types.
	protected void updateDialPadHeaderType(DialPadHeaderType dialPadHeaderType){
		// fix currentFlagType to show only certain views.
		if(dialPadHeaderType != null){
			currentDialPadHeaderType = dialPadHeaderType;
		}
		
		// Views are looked up on every call, so this only works once the layout is set.
		final View headerLayout = findViewById(R.id.linearLayout_title);
		final View bannerLayout = findViewById(R.id.banner_layout);
		final View smartDialerLayout = findViewById(R.id.smart_dialer_layout);
		final View addContactLayout = findViewById(R.id.add_contact_layout);
		
		// check if we can show smart dialer header
		if(currentDialPadHeaderType == DialPadHeaderType.SMART_DIALER &&
				(smartDialercontacts == null || smartDialercontacts.isEmpty())){
			// With no matches the smart-dialer case becomes the add-contact bar, so an empty panel
			// is never shown.
			currentDialPadHeaderType = DialPadHeaderType.ADD_CONTACT_BAR;
		}
		
		switch (currentDialPadHeaderType) {
		case SMART_DIALER:
			headerLayout.setVisibility(View.VISIBLE);
			bannerLayout.setVisibility(View.GONE);
			smartDialerLayout.setVisibility(View.VISIBLE);
			addContactLayout.setVisibility(View.GONE);
			break;
		case BANNER:
			headerLayout.setVisibility(View.VISIBLE);
			bannerLayout.setVisibility(View.VISIBLE);
			smartDialerLayout.setVisibility(View.GONE);
			addContactLayout.setVisibility(View.GONE);
			showBanner();
			break;
		case ADD_CONTACT_BAR:
			headerLayout.setVisibility(View.VISIBLE);
			bannerLayout.setVisibility(View.GONE);
			smartDialerLayout.setVisibility(View.GONE);
			addContactLayout.setVisibility(View.VISIBLE);
			break;
		// INVISIBLE keeps the header's space in the layout, unlike NO_HEADER_GONE.
		case NO_HEADER_INVISABLE:
			headerLayout.setVisibility(View.INVISIBLE);
			bannerLayout.setVisibility(View.GONE);
			smartDialerLayout.setVisibility(View.INVISIBLE);
			addContactLayout.setVisibility(View.GONE);
			break;
		case NO_HEADER_GONE:
			headerLayout.setVisibility(View.GONE);
			bannerLayout.setVisibility(View.GONE);
			smartDialerLayout.setVisibility(View.GONE);
			addContactLayout.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		
	}
	
	
	/**
	 * Only SMART_DIALER and BANNER collapse to the add-contact bar; the other states are left as
	 * they are.
	 */
	protected void hideDialPadHeader() {
		switch (currentDialPadHeaderType) {
			case SMART_DIALER:
			case BANNER:
				updateDialPadHeaderType(DialPadHeaderType.ADD_CONTACT_BAR);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Called from the BANNER case of updateDialPadHeaderType; if no drawable exists,
	 * hideDialPadHeader switches to ADD_CONTACT_BAR, and that nested update ends because the type
	 * is no longer BANNER.
	 */
	private void showBanner(){
		boolean bannerEnabled = BannerManager.isBannerEnabled();
		if(bannerEnabled){
			ImageView bannerIV = (ImageView) findViewById(R.id.banner_imageView);
			Drawable bannerDrawable = BannerManager.getBanner();
			if(bannerDrawable != null){
				bannerIV.setImageDrawable(bannerDrawable);
				bannerIV.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String link = getString(R.string.banner_redirect_url);
						// Opens the configured URL with ACTION_VIEW.
						startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(link)));					
					}
				});
			} else {
				// if there is no banner to show we don't want to have height above dial pad.
				hideDialPadHeader();
			}
		}
	}
	
	/**
	 * Holds only the most recent lookup so it can be cancelled when input changes.
	 */
	private UpdateSmartDialerTask updateSmartDialerTask = null;
	protected void updateSmartDialer(String newPhoneNumber) {
		// smart dialer is not supported on old android versions
		boolean isOldVersion = DeviceUtils.isCurrentVersionLowerOrEqualTo(4);
		// On these versions no lookup runs and the header is left unchanged.
		if (isOldVersion) {
			return;
		}
		
		if (newPhoneNumber == null || newPhoneNumber.equals("")) {
			if (updateSmartDialerTask != null) {
				updateSmartDialerTask.cancel(true);
			}
			// Order matters: the configured type is re-read and matches are dropped before the
			// update, so a SMART_DIALER configuration shows the add-contact bar.
			checkDialPadHeaderType();
			smartDialercontacts = null;
			updateDialPadHeaderType(null);
			return;
		}
		boolean smartDialerEnabled = PicoUtils.getStringBoolean(R.string.enable_smart_dialer);
		// With the smart dialer disabled, non-empty input leaves the header as it is.
		if (smartDialerEnabled) {
			// cancel any previous lookup that may still be running.
			if (updateSmartDialerTask != null) {
				// A cancelled AsyncTask does not reach onPostExecute, so an older, slower lookup
				// cannot overwrite newer results.
				updateSmartDialerTask.cancel(true);
			}
			updateSmartDialerTask = new UpdateSmartDialerTask();
			updateSmartDialerTask.execute(newPhoneNumber);
		} 
	}
	
	@SuppressWarnings("deprecation")
	protected class UpdateSmartDialerTask extends AsyncTask<String, Void, Void> {
		private String newPhoneNumber;
		private List<SyncContact> result;
		
		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(null);
			smartDialercontacts = result;
			
			// if there is contacts we want to show at lest the first contact.
			// if there is 0 contacts to show we are not allowing smart dialer to be shown.
			if(smartDialercontacts != null && !smartDialercontacts.isEmpty()){
				updateDialPadHeaderType(DialPadHeaderType.SMART_DIALER);
				// newPhoneNumber is the text this task was started with, used to pick and
				// highlight the number.
				setSmartDialerPanel(smartDialercontacts.get(0),newPhoneNumber);
			} else {
				checkDialPadHeaderType();
				updateDialPadHeaderType(null);
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			try{
				newPhoneNumber = params[0];
				// Contacts matched by name come first, then number matches not already in that
				// list; removeAll relies on SyncContact equality.
				List<SyncContact> contacts = SyncContactsTable.getInstance().getSmartDialerContacts(newPhoneNumber);
				result = SyncContactsTable.getInstance().getContactsByNumberAsName(newPhoneNumber);
				contacts.removeAll(result);
				result.addAll(contacts);
				List<SyncContact> tmp = new ArrayList<SyncContact>();
				for (SyncContact contact : result) {
					// Contacts without phones are dropped because the panel needs a number; they
					// are collected in tmp so the list is not changed while iterating.
					if (contact.getPhones().isEmpty()) {
						tmp.add(contact);
					}
		        } 
				
				result.removeAll(tmp);
			}catch(Throwable e){
				// Any failure gives an empty list, which makes onPostExecute fall back to the
				// configured header.
				result = new ArrayList<SyncContact>();
			}
			return null;
		}
	}
	
	protected enum DialPadHeaderType {
		SMART_DIALER,
		BANNER,
		ADD_CONTACT_BAR,
		NO_HEADER_INVISABLE,
		NO_HEADER_GONE;
	}
	

	/**
	 * Expects smartDialercontacts to be non-null, since its size is read for the counter.
	 */
	protected void setSmartDialerPanel(SyncContact contact, String newPhoneNumber) {

		// Count
		TextView counterCountTV = (TextView) findViewById(R.id.smartdialer_contact_count_tv);
		String counterCount = "";
		if(smartDialercontacts.size() > 0){
			// The counter is capped at maxIndex, matching the popup length.
			counterCount = String.valueOf(smartDialercontacts.size() > maxIndex ? maxIndex  : smartDialercontacts.size());
		}
		counterCountTV.setText(counterCount);

		// Contact picture
		ImageView contactImage = (ImageView) findViewById(R.id.smart_dialer_iv);
		// A photo of length 0 or 1 is treated as absent and the default picture is used.
		if (contact.getPhoto() == null || contact.getPhoto().length <= 1)// its zero or default size
			contactImage.setBackgroundResource(R.drawable.default_contact_list_picture);
		else {
			byte[] photo = contact.getPhoto();
			// On Ice Cream Sandwich and later a larger photo is preferred when one can be loaded.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				byte[] largePhoto = ContactPhotoLoaderICS.getLargePhoto(contact.id);
				if (largePhoto != null)
					photo = largePhoto;
			}
			// The photo is scaled to the intrinsic size of the view's current background.
			BitmapDrawable pic = GUIUtils.resizeBitmap(GUIUtils.bytesToBitmap(photo),contactImage.getBackground().getIntrinsicWidth(), contactImage.getBackground().getIntrinsicHeight());
			Drawable drawable1 = GUIUtils.optimaizeImageSize(this, pic);
			contactImage.setBackgroundDrawable(drawable1);
		}

		// Phone number as first phone in list.
		TextView sdPoneNumber = (TextView) findViewById(R.id.smartdialer_contact_phone_start_tv);
		List<SyncPhonesTable.SyncPhone> phones = contact.getPhones();
		if (!phones.isEmpty()) {
			// look for the first number that will contain the search string
			contactPhoneNumber = phones.get(0).getNumber();
			for (SyncPhonesTable.SyncPhone phone : phones) {
				if (phone.getNumber().contains(newPhoneNumber)){
					contactPhoneNumber = phone.getNumber();
					break;
				}
			}
			TextWithHighlighting highlightPoneNumber = new TextWithHighlighting(
					contactPhoneNumber);
			highlightPoneNumber.setForeColor(getResources().getColor(R.color.smart_dialer_text_phone_selected_color));
			highlightPoneNumber.setBackColor(getResources().getColor(R.color.smart_dialer_text_phone_background_selected_color));
			highlightPoneNumber.setSearchText(newPhoneNumber);
			highlightPoneNumber.setHighlightType(TextWithHighlighting.HighlightType.FOREGROUND_AND_BACKGROUND);
			highlightPoneNumber.highlightText();
			sdPoneNumber.setText(highlightPoneNumber.getSpanned());

			// Contact Name
			TextView sdName = (TextView) findViewById(R.id.smartdialer_contact_name_tv);
			String name = contact.displayName;
			// The name is converted to its keypad-number form and index is where the typed digits
			// match in it.
			String nameAsNumber = CharacterConvertor.getInstance().getNumberFromString(name);
			int index = nameAsNumber.indexOf(newPhoneNumber);
			// keep the spaces of the name aligned in the number form and in the search string
			for (int i = 0; i < name.length(); i++) {
				if (String.valueOf(name.charAt(i)).equals(" ")) {
					nameAsNumber = nameAsNumber.substring(0, i) + " " + nameAsNumber.substring(i);
					if (i > index && i < newPhoneNumber.length() + index) {
						newPhoneNumber = newPhoneNumber.substring(0, i - index) + " " + newPhoneNumber.substring(i - index);
					}
				}
			}
			// Highlighting is done on the name using its number form as the text matched against
			// the search.
			TextWithHighlighting highlightPoneName = new TextWithHighlighting(name, nameAsNumber);
			highlightPoneName.setForeColor(getResources().getColor(R.color.smart_dialer_text_name_selected_color));
			highlightPoneName.setBackColor(getResources().getColor(R.color.smart_dialer_text_name_background_selected_color));
			highlightPoneName.setSearchText(newPhoneNumber);
			highlightPoneName.setHighlightType(TextWithHighlighting.HighlightType.FOREGROUND_AND_BACKGROUND);
			highlightPoneName.highlightText();
			sdName.setText(highlightPoneName.getSpanned());
		}

	}
	
	private void createCountriesPrefixList(){
		// Read through AndroidAdapter's context rather than the activity.
		String[] countriesPrefixRawList = AndroidAdapter.getContext().getResources().getStringArray(R.array.countries_prefix_list);
		countriesPrefixList = CountriesPrefix.createCountriesPrefixList(countriesPrefixRawList);
	}
	
	protected void showCountriesPrefix(String newPhoneNumber) {
		String showUserPhoneNumber = getString(R.string.enable_flags_countries);
		// A value of "0" turns flags off; the flag views are then left untouched.
		if(!"0".equals(showUserPhoneNumber)){
			CountriesPrefix currentCountriesPrefix = CountriesPrefix.checkCountryCode(countriesPrefixList, newPhoneNumber);
			if(currentCountriesPrefix != null){
				Log.d(TAG , "show country flag");
				countryImage.setVisibility(View.VISIBLE);
				countryName.setVisibility(View.VISIBLE);
				try {
				    // The asset name is the country's short name in upper case under flags/.
				    String file = "flags/"+currentCountriesPrefix.getShortName().toUpperCase()+ ".png";
				    Bitmap bitmap = BitmapFactory.decodeStream(getResources().getAssets().open(file));
				    Drawable drw = new BitmapDrawable(bitmap);
				    countryImage.setBackgroundDrawable(drw);
				    countryName.setText(currentCountriesPrefix.getShortName());
				} catch (Exception e) {
					// A missing or unreadable flag asset hides both flag views instead of failing.
					Log.e(TAG, "we don't have a flag of this country", e);
					countryImage.setVisibility(View.GONE);
					countryName.setVisibility(View.GONE);
				}
			}else {
				countryImage.setVisibility(View.GONE);
				countryName.setVisibility(View.GONE);
			}
				
		}
		
	}
}
