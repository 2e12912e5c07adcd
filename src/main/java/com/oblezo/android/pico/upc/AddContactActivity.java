/*
 * Adds a new contact or edits an existing one on the device, with editable rows of phones, emails
 * and postal addresses and an optional photo. onCreate decides the entry path. In add mode a
 * destination dialog runs first, then initGUI. In edit mode with an id, initGUI runs directly. In
 * edit mode without an id, a contact picker opens and initGUI runs from onActivityResult. initGUI
 * loads or creates the shared contact object, which the fillIn methods and their row listeners
 * edit in place. Save validates it and writes it on a background thread through
 * NativeContactInsertEdit, SyncContactsTable and CMMSAdderessBookRecords. The photo goes through
 * pick or capture, an off-thread resize and a crop, and ends as JPEG bytes in pictureBytes.
 */
package com.oblezo.android.pico.upc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.dbcontacttest.NativeAddress;
import com.oblezo.android.dbcontacttest.NativeContactInsertEdit;
import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativeContactUtils;
import com.oblezo.android.dbcontacttest.NativeEmail;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.ContactListActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.contentsharing.CSUtils;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.paltel.CMMSAdderessBookRecords;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.mvutil.ui.GUIUtils.ExecuteAreYouSure;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class AddContactActivity extends BasePicoActivity {

	public static final String TAG = "AddContactActivity";
	public static final int DIALOG_TYPE = 0;

	/**
	 * Boolean intent extra; onCreate reads it with a default of true, so a launch without it opens
	 * in add mode.
	 */
	public static final String IS_ADD = "IS_ADD";

	/**
	 * String intent extra holding the native contact id; initGUI parses it with Long.valueOf, and
	 * when it is absent in edit mode onCreate opens the contact picker instead.
	 */
	public static final String CONTACT_ID = "CONTACT_ID";

	/**
	 * Intent extra with a phone number; when non-empty, initGUI prepends it as the first phone
	 * row.
	 */
	public static final String NUMBER = "NUMBER";

	/**
	 * Boolean intent extra, default true; when false, or when saving to SIM, initGUI hides the
	 * picture section.
	 */
	public static final String CAMARA = "CAMARA";

	/**
	 * Request code for the crop activity, whose result carries the final bitmap in its "data"
	 * extra.
	 */
	private static final int PHOTO_PICKED_WITH_DATA = 118;

	private boolean isAdd;

	/**
	 * Set by the destination dialog before initGUI runs; when true it hides the last name, email
	 * and address sections and the phone minus buttons, and editContact writes nothing.
	 */
	private boolean isSim = false;

	/**
	 * Gates every use of accountPico; when false, accountPico stays null and account name and type
	 * are passed as null.
	 */
	private  final boolean isNewVersion;

	/**
	 * Kept as a string; an empty or non-numeric value fails to parse in initGUI, which then skips
	 * the database lookup.
	 */
	private String contactId = "";
	private NativeContactObject contact = null;

	/**
	 * JPEG bytes at quality 100 of the picked or captured photo; null until a photo arrives, and
	 * read later on the save threads.
	 */
	private byte[] pictureBytes;

	private ImageView pictueIm;

	/**
	 * Used both for the display resize of an existing photo and for the crop output, so both are
	 * 300 by 300 pixels.
	 */
	private final int PICTURE_SIZE = 300;

	private TextView accountTv;

	private String phoneNumberIntent ="";

	private AccountPico accountPico;

	/**
	 * Request code shared by gallery pick and camera capture; onActivityResult tells them apart by
	 * whether the result carries a URI.
	 */
	public static final int PIC_RESULT = 117;

	Uri uri;

	/**
	 * The final flag must be set here; it is true when DeviceUtils reports the platform version as
	 * above 4.
	 */
	public AddContactActivity() {
		isNewVersion = !DeviceUtils.isCurrentVersionLowerOrEqualTo(4);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Later calls use AndroidAdapter.getContext() for the telephony service and the platform
		// type arrays, so the adapter needs a context first.
		if (AndroidAdapter.getContext() == null) {
			AndroidAdapter.init(getApplicationContext(), false);
		}

		setContentView(R.layout.upc_add_contact);

		// AccountPico must exist before showPhoneSimDialog calls setAccounts and before initGUI
		// calls createAccount.
		if (isNewVersion) {
			accountPico = new AccountPico(this);
		}
		accountTv = (TextView) findViewById(R.id.account_tv);

		isAdd = getIntent().getBooleanExtra(IS_ADD, true);
		// In add mode initGUI runs only from the dialog click, so isSim and the chosen account are
		// known before the form is built.
		if (isAdd) {
			showPhoneSimDialog();
		} else {
			contactId = getIntent().getStringExtra(CONTACT_ID);

			// With no id, the empty string keeps initGUI from loading anything until the picker
			// returns an id under request code 233.
			if (contactId == null) {
				contactId = "";
				getPhoneNumberFromNativeContacts();
			} else {
				initGUI();
			}
		}

	}

	/**
	 * Builds the form around the field contact: it loads the contact by id or, in add mode,
	 * creates an empty one; it fills the fields and rows and wires the save, cancel, plus and
	 * photo listeners. It finishes the activity when editing and no contact with a display name is
	 * found.
	 */
	private void initGUI() {

		final EditText nameEt = (EditText) findViewById(R.id.contact_name_et);
		final EditText lastNameEt = (EditText) findViewById(R.id.contact_last_name_tv);
		final EditText companyEt = (EditText) findViewById(R.id.company_et);
		final EditText jobTitleEt = (EditText) findViewById(R.id.company_title_et);

		pictueIm = (ImageView) findViewById(R.id.contact_picture_iv);
		LinearLayout pictureLL = (LinearLayout) findViewById(R.id.contact_picture_ll);
		final Button saveBtn = (Button) findViewById(R.id.save_button);
		Button cancleBtn = (Button) findViewById(R.id.cancle_button);

		boolean isCamara = getIntent().getBooleanExtra(CAMARA, true);
		phoneNumberIntent = getIntent().getStringExtra(NUMBER);

		ImageView phoneBtnPlus = (ImageView) findViewById(R.id.phone_plus_btn);
		phoneBtnPlus.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				GUIUtils.closeKeyBoard(AddContactActivity.this,pictueIm);
				Log.d(TAG, "Phone btn clicked");
				// Inserts a blank phone of type 1 at index 0 so the new row appears on top, then
				// rebuilds every row; contact is read at click time, after initGUI has assigned
				// it.
				contact.getPhones().add(0, new NativePhoneNumber(1, ""));
				fillInPhones(contact.getPhones());
			}
		});

		if (isSim) {
			phoneBtnPlus.setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.email_header)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.address_header)).setVisibility(View.GONE);
		}

		ImageView emailBtnPlus = (ImageView) findViewById(R.id.email_plus_btn);
		emailBtnPlus.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				GUIUtils.closeKeyBoard(AddContactActivity.this, pictueIm);
				// A loaded contact may carry a null email list, so one is created before the first
				// insert.
				if (contact.getEmails() == null) {
					contact.setEmails(new ArrayList<NativeEmail>());
				}
				contact.getEmails().add(0, new NativeEmail(1, ""));
				fillInEmails(contact.getEmails());
			}
		});

		ImageView addressBtnPlus = (ImageView) findViewById(R.id.address_plus_btn);
		addressBtnPlus.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				GUIUtils.closeKeyBoard(AddContactActivity.this, pictueIm);
				if (contact.getAddresses() == null) {
					contact.setAddresses(new ArrayList<NativeAddress>());
				}
				contact.getAddresses().add(0, new NativeAddress(1, ""));
				fillInAddresses(contact.getAddresses());
			}
		});

		cancleBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				GUIUtils.closeKeyBoard(AddContactActivity.this, pictueIm);
				finish();
			}
		});
		// Sentinel -1 means no lookup; for example "42" parses to 42, while "" throws, the
		// throwable is swallowed, and _id stays -1.
		long _id=-1;
		try {
			_id = Long.valueOf(contactId);
		} catch (Throwable e) {
		}

		if (_id != -1) {
			contact = NativeContactUtils.getContactById(_id);
		}

		// Proceeds when adding, or when editing a found contact that has a display name; otherwise
		// the screen finishes below. In add mode the lookup found nothing, so a fresh contact with
		// ids of -1 and an empty display name is made.
		if (isAdd || (contact != null && contact.getDisplayName() != null)) {
			if (contact == null) {
				// contact is not exist
				contact = new NativeContactObject();
				contact.setContactId(-1);
				contact.setDisplayName("");
				contact.setPhotoId(-1);
			}

			for (NativeAddress add : contact.getAddresses()) {
				Log.d("aaa", "address: " + add);

			}


			Log.d(TAG, "native contact id " + contact.getContactId());
			Log.d(TAG, "native contact raw id " + contact.getRawId());

			saveBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {

					// Field values are read at click time; the row lists already hold their edits
					// through the text watchers.
					String name = nameEt.getText().toString();
					String lastName = lastNameEt.getText().toString();
					String company = companyEt.getText().toString();
					String jobTitle = jobTitleEt.getText().toString();

					// At least one of first or last name is required; with both empty a toast is
					// shown and nothing is saved.
					if (name.equals("") && lastName.equals("")) {
						GUIUtils.createToast(AddContactActivity.this, getString(R.string.upc_fields_error));
						return;
					}

					// Flags a name change when either typed part differs from the stored given or
					// family name.
					if (!name.equals(contact.getNameGiven()) || !lastName.equals(contact.getNameFamily())) {
						contact.nameEdited = true;
					}

					// Any row left with an empty number blocks saving, including rows flagged
					// deleted but still in the list; a null number passes this check.
					for (NativePhoneNumber phone : contact.getPhones()) {
						if (phone.getNumber() != null && phone.getNumber().equals("")) {
							GUIUtils.createToast(AddContactActivity.this, getString(R.string.upc_fields_error));
							return;
						}
					}

					for (NativeEmail email : contact.getEmails()) {
						if (email.getEmail() != null && email.getEmail().equals("")) {
							GUIUtils.createToast(AddContactActivity.this, getString(R.string.upc_fields_error));
							return;
						}
					}

					for (NativeAddress address : contact.getAddresses()) {
						if (address.getFullAddress() != null && address.getFullAddress().equals("")) {
							GUIUtils.createToast(AddContactActivity.this, getString(R.string.upc_fields_error));
							return;
						}
					}

					// Unless the cmms_phone_design flag is set, at least one phone must survive.
					// With two phones both flagged deleted, the count is 2 and equals the size 2,
					// so saving is refused; an empty list gives 0 equals 0 and is refused too.
					if (!PicoUtils.getStringBoolean(R.string.cmms_phone_design)) {
						int deleteCounter = 0;
						for (NativePhoneNumber phone : contact.getPhones()) {

							if (phone.deleted) {
								deleteCounter++;
							}
						}
						if (deleteCounter == contact.getPhones().size()) {
							GUIUtils.createToast(AddContactActivity.this, getString(R.string.upc_fields_error));
							return;
						}

					}

					if (isAdd) {

						// When the typed first name matches the contact's display name, the user
						// is asked first; Yes routes to editContact instead of inserting, and No
						// leaves the screen open.
						if (contact != null && contact.getDisplayName() != null && contact.getDisplayName().equals(name)) {
							// name exist
							GUIUtils.areYouSurePopup(AddContactActivity.this, getString(R.string.upc_contact_already_exist), getString(R.string.upc_add_contact_question),
									new ExecuteAreYouSure() {

								@Override
								public void executeOnYes() {
									editContact(contact);

								}

								@Override
								public void executeOnNo() {
								}

							}, getString(R.string.upc_yes), getString(R.string.upc_no));

							return;
						}

						// The insert runs off the UI thread, and the screen closes right after
						// start() without waiting for the thread.
						Thread thread = new Thread(new Runnable() {

							@Override
							public void run() {

								String accountName = null; 
								String accountType = null;

								// Without account support, name and type stay null for addContact.
								if (isNewVersion) {
									accountName = accountPico.getName();
									accountType = accountPico.getType();
								}


								if (isSim) {
									String phoneNumber = contact.getPhones().get(0).getNumber();
								} else {
									contact.setNameGiven(name);
									contact.setNameFamily(lastName);
									contact.setCompany(company);
									contact.setCompanytitle(jobTitle);
									// addContact returns the new id, which is stored on the
									// contact. The contact is then registered in
									// SyncContactsTable, and its sync record is looked up from
									// there and passed to CMMSAdderessBookRecords.
									long id = NativeContactInsertEdit.addContact(contact, pictureBytes, accountName, accountType);
									Log.d("aaa", "adding contactId " + id);
									contact.setContactId(id);
									SyncContactsTable.getInstance().setNewContact(contact, id);
									CMMSAdderessBookRecords.getInstance().addContact(SyncContactsTable.getInstance().getSyncByNative(contact));
								}

							}
						});

						thread.start();

						GUIUtils.closeKeyBoard(AddContactActivity.this, pictueIm);
						finish();
					} else {

						// In edit mode the display name is rebuilt as first name, a space and last
						// name; for example "Ann" and "Lee" give "Ann Lee".
						contact.setNameGiven(name);
						contact.setNameFamily(lastName);
						contact.setDisplayName(name + " " + lastName);
						contact.setCompany(company);
						contact.setCompanytitle(jobTitle);

						editContact(contact);
					}
				}
			});

			pictueIm.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					galleryDialog();
				}
			});

			// The picture section shows only when the camera extra is true and the target is not
			// the SIM.
			if (isCamara && !isSim) {
				pictureLL.setVisibility(View.VISIBLE);
			}

			else {
				pictureLL.setVisibility(View.GONE);
			}

			if (isSim) {
				lastNameEt.setVisibility(View.GONE);
			}

			if (contact != null) {
				nameEt.setText(contact.getNameGiven());

				lastNameEt.setText(contact.getNameFamily());
				companyEt.setText(contact.getCompany());
				jobTitleEt.setText(contact.getCompanytitle());

			}


			// A loaded contact may have no phone list, and the next step inserts into it.
			if (  contact.getPhones() == null) {
				contact.setPhones(new ArrayList<NativePhoneNumber>());
			}

			// Prepends a row holding the number from the intent, or in add mode a row that may
			// hold null when no number was passed.
			if ((phoneNumberIntent != null && !phoneNumberIntent.equals("")) || isAdd) {
				Log.d(TAG,  "Initgui adding new phone row");
				contact.getPhones().add(0, new NativePhoneNumber(1, phoneNumberIntent));
			}

			fillInPhones(contact.getPhones());
			fillInEmails(contact.getEmails());
			fillInAddresses(contact.getAddresses());

			if (contact != null) {

				// Hands the contact's own account name and type to accountPico.
				if (isNewVersion) {
					accountPico.createAccount(contact.getAccountName(), contact.getAccountType());
				}
				// A stored photo longer than one byte is decoded and scaled to PICTURE_SIZE square
				// for display.
				if (contact.getPhoto() != null && contact.getPhoto().length > 1) {
					// contact icon
					BitmapDrawable pic = GUIUtils.resizeBitmap(GUIUtils.bytesToBitmap(contact.getPhoto()), PICTURE_SIZE, PICTURE_SIZE);
					pictueIm.setBackgroundDrawable(pic);

				}

			}

			// Shows the contact's account name, falling back to the phone label when there is
			// none.
			if (contact != null && contact.getAccountName() != null) {

				accountTv.setText(contact.getAccountName());
			} else {
				accountTv.setText(getString(R.string.upc_phone));
			}

		} else {
			finish();
		}
	}

	/**
	 * Rebuilds the address section from scratch on every call: each entry not flagged deleted gets
	 * a row from the phone row layout. The row's listeners hold the entry object itself, so edits
	 * and deletes act on the list shared with contact.
	 */
	private void fillInAddresses(final List<NativeAddress> addresses) {
		LinearLayout addressesLL = (LinearLayout) findViewById(R.id.addresses_ll);
		addressesLL.removeAllViews();

		LayoutInflater inflater;
		for (int i = 0; i < addresses.size(); i++) {
			final NativeAddress address = addresses.get(i);
			if (!address.deleted) {
				inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View convertView = inflater.inflate(R.layout.upc_phone_row, null);
				final Button typeTv = (Button) convertView.findViewById(R.id.phone_type_tv);
				typeTv.setText(address.getAddressTypeStr());
				typeTv.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// The position is looked up at click time rather than using i, because
						// later inserts at index 0 and removals shift entries after the row was
						// built.
						showAddressesTypeDialog(typeTv, addresses.indexOf(address));
					}
				});

				final EditText numberTv = (EditText) convertView.findViewById(R.id.phone_number_tv);
				numberTv.setText(address.getFullAddress());
				numberTv.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				numberTv.addTextChangedListener(new TextWatcher() {
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Each keystroke writes straight into the entry and marks it edited, so
						// save sees the text without reading the views.
						address.setFullAddress(s.toString());
						address.edited = true;
					}

					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					public void afterTextChanged(Editable s) {
					}
				});

				if (i == addresses.size()) {
					numberTv.requestFocus();
				} else {
					numberTv.clearFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(numberTv.getWindowToken(), 0);
				}

				final ImageButton minusBtn = (ImageButton) convertView.findViewById(R.id.phone_minus_btn);
				minusBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						GUIUtils.closeKeyBoard(AddContactActivity.this,pictueIm);
						// Entries never stored (_id of -1) are removed from the list outright;
						// stored ones stay in it flagged deleted, hidden from view but still
						// passed to the save calls.
						address.deleted = true;
						if (address._id == -1) {
							addresses.remove(address);
						}
						fillInAddresses(contact.getAddresses());
					}
				});

				minusBtn.setVisibility(View.VISIBLE);
				addressesLL.addView(convertView);
			}
		}
	}

	/**
	 * Same rebuild scheme as fillInAddresses, applied to the email list and the email type dialog.
	 */
	private void fillInEmails(final List<NativeEmail> emails) {
		LinearLayout emailsLL = (LinearLayout) findViewById(R.id.emails_ll);
		emailsLL.removeAllViews();

		LayoutInflater inflater;
		for (int i = 0; i < emails.size(); i++) {

			final NativeEmail email = emails.get(i);
			if (!email.deleted) {

				inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View convertView = inflater.inflate(R.layout.upc_phone_row, null);
				final Button typeTv = (Button) convertView.findViewById(R.id.phone_type_tv);
				typeTv.setText(email.getEmailTypeStr());
				typeTv.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						showEmailTypeDialog(typeTv, emails.indexOf(email));
					}
				});

				final EditText numberTv = (EditText) convertView.findViewById(R.id.phone_number_tv);
				numberTv.setText(email.getEmail());
				numberTv.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				numberTv.addTextChangedListener(new TextWatcher() {
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						email.setEmail(s.toString());
						email.edited = true;
					}

					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					public void afterTextChanged(Editable s) {
					}
				});

				if (i == emails.size()) {
					numberTv.requestFocus();
				} else {
					numberTv.clearFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(numberTv.getWindowToken(), 0);
				}

				final ImageButton minusBtn = (ImageButton) convertView.findViewById(R.id.phone_minus_btn);
				minusBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						GUIUtils.closeKeyBoard(AddContactActivity.this,pictueIm);
						email.deleted = true;
						if (email._id == -1) {
							emails.remove(email);
						}
						fillInEmails(contact.getEmails());
					}
				});
				minusBtn.setVisibility(View.VISIBLE);
				emailsLL.addView(convertView);
			}
		}

	}

	/**
	 * Same rebuild scheme as fillInAddresses for phones, with a phone keypad input type and with
	 * minus buttons hidden when saving to SIM.
	 */
	private void fillInPhones(final List<NativePhoneNumber> phones) {
		LinearLayout phonesLL = (LinearLayout) findViewById(R.id.phones_ll);

		phonesLL.removeAllViews();

		LayoutInflater inflater;
		for (int i = 0; i < phones.size(); i++) {

			final NativePhoneNumber phone = phones.get(i);
			if (!phone.deleted) {
				inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

				// Unlike the email and address rows, the phone row layout goes through
				// getCorrectLayout from the base activity.
				LinearLayout convertView = (LinearLayout) inflater.inflate(getCorrectLayout(R.layout.upc_phone_row), null);

				final Button typeTv = (Button) convertView.findViewById(R.id.phone_type_tv);
				typeTv.setText(phone.getPhoneTypeStr());
				typeTv.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						showPhoneTypeDialog(typeTv, phones.indexOf(phone));
					}
				});

				final EditText numberTv = (EditText) convertView.findViewById(R.id.phone_number_tv);
				numberTv.setText(phone.getNumber());
				numberTv.setInputType(InputType.TYPE_CLASS_PHONE);
				numberTv.addTextChangedListener(new TextWatcher() {
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						phone.setNumber(s.toString());
						phone.edited = true;
					}

					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					public void afterTextChanged(Editable s) {
					}
				});

				if (i == phones.size()) {
					numberTv.requestFocus();
				} else {
					numberTv.clearFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(numberTv.getWindowToken(), 0);
				}

				final ImageButton minusBtn = (ImageButton) convertView.findViewById(R.id.phone_minus_btn);
				minusBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						GUIUtils.closeKeyBoard(AddContactActivity.this, pictueIm);
						phone.deleted = true;
						if (phone._id == -1) {
							phones.remove(phone);
						}
						fillInPhones(contact.getPhones());
					}
				});

				if (isSim) {
					minusBtn.setVisibility(View.GONE);
				} else {
					minusBtn.setVisibility(View.VISIBLE);
				}

				phonesLL.addView(convertView);
			}
		}
	}

	/**
	 * Writes the edited contact and photo bytes on a background thread, then re-reads the contact
	 * by id to check the result. If it is missing or has no display name, that id is marked
	 * deleted in SyncContactsTable; otherwise the sync table and the CMMS records are updated. The
	 * screen closes right after the thread starts.
	 */
	private void editContact(final NativeContactObject contact) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				if (!isSim) {
					NativeContactInsertEdit.editContact(contact, pictureBytes);
					NativeContactObject contactTest = NativeContactUtils.getContactById(contact.getContactId());

					if (contactTest == null || contactTest.getDisplayName() == null) {
						// failed
						Log.d(TAG, "creat new contact ID. old: " + contact.getContactId());
						SyncContactsTable.getInstance().markAsDeleted(contact.getContactId());
					} else {

						Log.d("aaa", "editContact photo id " + contact.getPhotoId());

						SyncContactsTable.getInstance().editContact(contact);
						CMMSAdderessBookRecords.getInstance().editContact(SyncContactsTable.getInstance().getSyncByNative(contact));
					}
				}
			}
		});

		thread.start();

		GUIUtils.closeKeyBoard(AddContactActivity.this, pictueIm);
		finish();
	}

	/**
	 * Asks where a new contact is saved. Item 0 is the phone, accounts follow from index dec, and
	 * Cancel is always the last item. The click sets isSim and the account, then calls initGUI.
	 */
	private void showPhoneSimDialog() {

		TelephonyManager telephonyManager = (TelephonyManager) AndroidAdapter.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String imsiSIM = telephonyManager.getSubscriberId();
		boolean isAddSim = false;
		if (imsiSIM == null || imsiSIM == "") {
			isAddSim = false;
		}

		// Three slots (Phone, SIM, Cancel) without account support, or two when no SIM is offered.
		// With accounts and no SIM, two accounts give 2 + 2 = 4 items: Phone, account 0, account 1,
		// Cancel.
		int listSize = isAddSim ? 3 : 2;
		// if sdk >4 calculate the account list size
		if (isNewVersion) {
			// The account list is loaded here, so getLength and getItem below reflect it.
			accountPico.setAccounts();

			if (isAddSim == false) {
				listSize = accountPico.getLength() + 2;
			} else {
				listSize = accountPico.getLength() + 3;
			}
		}

		// Without account support the list holds two items, the phone and Cancel.
		final CharSequence items[] = new CharSequence[listSize];
		items[0] = getString(R.string.upc_phone);

		int counter = 0;
		if (isAddSim) {
			items[1] = getString(R.string.upc_sim);
			counter = 1;
		}
		// counter ends as the index of the first account: 1 without the SIM row, 2 with it.
		counter++;

		// display account list in dialog
		final int dec = counter;
		final boolean isAddSimFlag = isAddSim;

		if (isNewVersion) {
			for (int i = 0; i < accountPico.getLength(); i++) {

				items[i + dec] = accountPico.getItem(i);

			}
		}
		// The last slot, reserved by the size formula, always holds Cancel.
		items[items.length - 1] = getString(R.string.upc_cancel);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.upc_save_contact_to));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				// Without the SIM row, index 1 is either Cancel (no accounts) or the first
				// account, so it is told apart by comparing the label text.
				switch (item) {

				case 0:
					// phone
					isSim = false;
					accountTv.setText(getString(R.string.upc_phone));
					break;

				case 1:

					if (isAddSimFlag == true) {
						isSim = true;
						accountTv.setText(getString(R.string.upc_sim));

					} else {
						if (items[item].equals(getString(R.string.upc_cancel))) {
							dialog.cancel();
							AddContactActivity.this.finish();
							break;
						}
						isSim = false;
						int accountID = item - dec;
						if (isNewVersion) {
							accountPico.setAccount(accountID);
							accountTv.setText(accountPico.getName());
						}
					}
					break;

				default:
					if (items[item].equals(getString(R.string.upc_cancel))) {
						dialog.cancel();
						AddContactActivity.this.finish();
						break;
					}
					isSim = false;

					// Maps the dialog position back to an account index; for example item 3 with
					// dec 1 selects account 2.
					int accountID = item - dec;
					if (isNewVersion) {
						accountPico.setAccount(accountID);
						accountTv.setText(accountPico.getName());
					}
					break;
				}

				dialog.cancel();

				initGUI();

			}
		});
		AlertDialog alert = builder.create();
		alert.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean stopPropagation = false;
				// the back key closes the dialog and the screen
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.cancel();
					AddContactActivity.this.finish();
					stopPropagation = true;
				}
				// Returning true consumes the back key so it is not handled again after the dialog
				// and screen are closed.
				return stopPropagation;
			}
		});
		alert.show();
	}

	/**
	 * Offers the platform phone type labels; the choice is stored as position + 1, so the first
	 * label becomes type 1, and it is written to the phone at the index captured when the row was
	 * clicked.
	 */
	private void showPhoneTypeDialog(final Button phoneTypeBtn, final int index) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.upc_phone));
		final String[] phoneTypeStrings = AndroidAdapter.getContext().getResources().getStringArray(android.R.array.phoneTypes);
		builder.setItems(phoneTypeStrings, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				contact.getPhones().get(index).setPhoneType(item + 1);
				phoneTypeBtn.setText(phoneTypeStrings[item]);
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Same scheme as the phone type dialog, using the platform email type labels.
	 */
	private void showEmailTypeDialog(final Button emailTypeBtn, final int index) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.upc_phone));
		final String[] emailTypeStrings = AndroidAdapter.getContext().getResources().getStringArray(android.R.array.emailAddressTypes);
		builder.setItems(emailTypeStrings, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				contact.getEmails().get(index).setType(item + 1);
				emailTypeBtn.setText(emailTypeStrings[item]);
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Same scheme as the phone type dialog, using the platform postal address type labels.
	 */
	private void showAddressesTypeDialog(final Button addressTypeBtn, final int index) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.upc_phone));
		final String[] addressTypeStrings = AndroidAdapter.getContext().getResources().getStringArray(android.R.array.postalAddressTypes);
		builder.setItems(addressTypeStrings, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				contact.getAddresses().get(index).setAddressType(item + 1);
				addressTypeBtn.setText(addressTypeStrings[item]);
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Opens the native contact list to return a contact id; onActivityResult handles request code
	 * 233 by loading that contact or finishing.
	 */
	private void getPhoneNumberFromNativeContacts() {

		Intent intent = new Intent(this, ContactListActivity.class);
		intent.putExtra("contact_result_type", ContactListActivity.ResultType.CONTACT_ID);
		intent.putExtra("screenType", ContactListActivity.ContactScreenType.NATIVE.toString());

		this.startActivityForResult(intent, 233);
	}

	// photo picking function
	private void takePicture() {
		// No output file is given, so the camera result may carry only a small bitmap in its
		// "data" extra, which onActivityResult uses when there is no URI.
		Intent t = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		startActivityForResult(t, AddContactActivity.PIC_RESULT);
	}

	/**
	 * Resizes the picked image through CSUtils off the UI thread, then on the UI thread hands the
	 * resulting URI to the crop step; a null URI skips cropping.
	 */
	private class ImageHandler extends AsyncTask<Void, Void, Void> {
		private Uri uri;

		public ImageHandler(Uri uril) {
			uri = uril;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (uri != null) {
				doCropPhoto(uri);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			uri = CSUtils.resizeImageUri(AddContactActivity.this, uri, true);

			return null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A null result intent, as on cancel, changes nothing except for the picker request, which
		// closes the screen.
		if (intent != null) {
			// The crop returns its bitmap in "data" because the crop intent asks for return-data;
			// it is shown at once and kept as JPEG bytes for saving.
			if (requestCode == PHOTO_PICKED_WITH_DATA) {
				Bitmap photo = intent.getParcelableExtra("data");

				pictueIm.setBackgroundDrawable(new BitmapDrawable(photo));
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				pictureBytes = stream.toByteArray(); // fill the picure
			}
			if (requestCode == PIC_RESULT) {
				// A gallery pick returns a URI and goes through resize and crop; a camera result
				// without a URI uses its bitmap directly, uncropped.
				Uri uril = intent.getData();

				if (uril != null) {
					new ImageHandler(uril).execute();
				} else {
					Bitmap photo = intent.getParcelableExtra("data");
					if (photo != null) {
						pictueIm.setBackgroundDrawable(new BitmapDrawable(photo));
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);
						pictureBytes = stream.toByteArray(); // fill the picure
					}

				}
			}

			if (requestCode == 233) {
				// The id arrives as a long with -1 as default and is kept as text for initGUI;
				// "-1" fails the lookup there and, outside add mode, the screen finishes.
				contactId = String.valueOf(intent.getLongExtra("contact_id", -1));
				if (contactId.equals(-1)) {
					finish();
				} else {
					initGUI();
				}

			}

		} else {
			if (requestCode == 233) {
				finish();
			}
		}

	}

	/**
	 * Photo handling
	 */
	protected void doCropPhoto(Uri photoUri) {
		try {
			// Launch gallery to crop the photo
			final Intent intent = getCropImageIntent(photoUri);
			// Failures to launch the crop activity, such as no app handling the action, are caught
			// and logged, and the picture stays unchanged.
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (Exception e) {
			Log.e(TAG, "Cannot crop image", e);
		}
	}

	/**
	 * Requests a 1:1 crop with 300 by 300 output, returned as a bitmap in the result extras rather
	 * than written to a file.
	 */
	public Intent getCropImageIntent(Uri photoUri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", PICTURE_SIZE);
		intent.putExtra("outputY", PICTURE_SIZE);
		intent.putExtra("return-data", true);
		return intent;
	}

	// dialog for picture
	private void galleryDialog() {
		// The order must match the switch below: 0 picks from the gallery and 1 opens the camera.
		final CharSequence[] items = { getString(R.string.contact_photo_image), getString(R.string.contact_photo_cam) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.contact_photo_title));
		builder.setIcon(getPopUpIcon());
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				switch (item) {

				case 0:
					getImage();
					break;

				case 1:
					takePicture();
					break;
				}

				dialog.cancel();
			}

		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void getImage() {

		// The pick result comes back under PIC_RESULT with the chosen image's URI.
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(photoPickerIntent, AddContactActivity.PIC_RESULT);
	}

}
