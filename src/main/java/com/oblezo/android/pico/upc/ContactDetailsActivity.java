/*
 * Shows the details screen for one contact, built from up to three records: a synced native
 * address-book contact, an XMPP roster contact and a social contact. onCreate reads the JID,
 * contact id and social id extras, then initGUI resolves whichever records exist and shows or
 * hides each button and section. The null tests in nativeEnable, xmppEnable and socialEnable drive
 * almost every visibility choice. initGUI runs again from onResume and from two change listeners;
 * those listeners are registered in onCreate and removed in onDestroy. Calls, SMS and email
 * invites, the edit screen and roster requests are handed to other helpers through buttons,
 * dialogs and menu items.
 */
package com.oblezo.android.pico.upc;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.contact.XMPPContactRoster;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.distribution.ViralDistributionHandler;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.keypad.SyncAddressesTable;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactManager;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.keypad.SyncEmailsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.login.BasePicoStart;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.social.SocialContactDB;
import com.oblezo.android.pico.social.SocialContactsTable;
import com.oblezo.android.pico.xmpp.XMPPConversationActivity;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactDetailsActivity extends BasePicoActivity
{

	/**
	 * Intent extra keys; CAMARA, CONTACT_ID and IS_ADD are also the extras this screen sends to
	 * AddContactActivity from the edit menu item.
	 */
	public static final String CAMARA				= "CAMARA";
	public static final String CONTACT_ID			= "CONTACT_ID";
	public static final String CONTACT_SOCIAL_ID	= "CONTACT_SOCIAL_ID";
	public static final String IS_ADD				= "IS_ADD";
	public static final int PIC_RESULT				= 117;
	public static final String TAG					= "AddContactActivity";

	/**
	 * Any of these three records may be null; which ones are non-null decides the screen layout,
	 * and the native record wins when several are present.
	 */
	private SyncContact contact;
	private XMPPContact xmppContact;
	private SocialContactDB socialContact;
	private LocationManager mlocManager;

	/**
	 * Starts empty and is overwritten from the intent in onCreate; on the native path initGUI
	 * replaces it with the JID stored for the contact id, and the roster listener and XMPP menu
	 * actions use it.
	 */
	private String jid				= "";
	private String contactId		= "";
	private String socialId;
	/**
	 * Contact photos are resized to this width and height in pixels before display.
	 */
	private final int PICTURE_SIZE	= 80;
	/**
	 * Options-menu item ids, checked in onMenuItemSelected.
	 */
	private static final int EDIT = 1115;

	private static final int XMPP_REQUEST = 1116;
    private static final int XMPP_UNSUBSCRIBE = 1117;
	public static final int DIALOG_TYPE	= 0;
	/**
	 * Dialog ids passed to showDialog and dispatched in onCreateDialog; one selects calling, the
	 * other SMS.
	 */
	private static final int DIALOG_SELECT_PHONE_NUMBER_CALL	= 10;
	private static final int DIALOG_SELECT_PHONE_NUMBER_SMS	= 20;
	private ImageView favoriteBtn;

	/**
	 * Filled only when invite buttons apply to this contact; it stays null otherwise, and the
	 * email invite button is then hidden.
	 */
	private List<SyncEmailsTable.SyncEmail> emails = null;
	
	public static final String NUMBER			= "NUMBER";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Later code, such as the email row action, starts activities through
		// AndroidAdapter.getContext(), so it is set up here with the application context when
		// still unset.
		if (AndroidAdapter.getContext() == null)
		{
			AndroidAdapter.init(getApplicationContext(), false);
		}

		setContentView(R.layout.upc_contact_details);

		// The extras must be read before initGUI, which picks the data source from them.
		jid = getIntent().getStringExtra(JID);
		contactId = getIntent().getStringExtra(CONTACT_ID);
		socialId = getIntent().getStringExtra(CONTACT_SOCIAL_ID);
		initGUI();
		// Both listeners call initGUI again when contact data changes; onDestroy removes them.
		XMPPAdapter.getInstance().getContactRoster().registerOnContactChangedListener(xmppContactChange);
		BaseSyncContacts.registerContactsChangedListener(contactChangedListener);
	}

	/**
	 * Re-resolves the contact records and rebuilds the whole screen. It runs from onCreate,
	 * onResume and both change listeners, so the dynamic row lists are cleared before they are
	 * refilled.
	 */
	private void initGUI()
	{
		if (socialId == null)
		{
			// Stays -1 when contactId is null or not a number, because Long.valueOf throws and the
			// error is swallowed; for example "42" gives 42, "abc" gives -1.
			long idL = -1;
			try
			{
				idL = Long.valueOf(contactId);
			}
			catch (Throwable t)
			{
			}
			// (in xmpp)
			String intentJid = getIntent().getStringExtra(JID);
			// Without a JID extra, the native row is found by id, and the JID stored on that row
			// is then used for the roster lookup.
			if (intentJid == null || intentJid.equals(""))
			{
				// get xmpp contact from contact id
                contact = SyncContactsTable.getInstance().getContactById(idL);
                jid = SyncContactsTable.getInstance().getJid(idL);
                xmppContact = XMPPAdapter.getInstance().getContactRoster().getContact(jid);
			}
			else
			{
				// get contacts from jid
                xmppContact = XMPPAdapter.getInstance().getContactRoster().getContact(jid);
				// The roster no longer holds this JID, so the screen is closed and nothing else is
				// built.
				if (xmppContact == null)// deleted from you
				{
					finish();
					return;
				}
				contact = SyncContactsTable.getInstance().getContactByJid(jid);
			}
		}
		else
		// (in social without xmpp view)
		{
			// A social id selects only the social record; contact and xmppContact are not assigned
			// in this branch.
			socialContact = SocialContactsTable.getInstance().getContactBysocialId(socialId);
		}
		
		
		TextView companyTv = (TextView) findViewById(R.id.company_tv);
		TextView nameEt = (TextView) findViewById(R.id.contact_name_et);
		ImageView pictueIm = (ImageView) findViewById(R.id.contact_picture_iv);
		
		Button freeCallBtn = (Button) findViewById(R.id.free_call_btn);
		freeCallBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Call target: the roster contact's SIP user name, or, when that is null or empty,
                // the name derived from its JID; for a social contact, its SIP user name.
                String phone = null;
                if(!socialEnable()){
                    phone = xmppContact.cmmsData.sipUserName;
                    if(phone == null || phone.equals(""))
                        phone = XMPPAdapter.getInstance().getNameFromJid(xmppContact.jid);
                }else{
                    phone = socialContact.sipUsername;
                }
                PicoUtils.startCalling(ContactDetailsActivity.this, phone);
            }
        });
		
		Button chatBtn = (Button) findViewById(R.id.contact_details_chat);
		chatBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens a conversation with the roster contact's JID, or with the social contact's
                // XMPP user name.
                Intent intent = new Intent(ContactDetailsActivity.this, XMPPConversationActivity.class);
                Bundle b = new Bundle();
                if(!socialEnable()){
                    b.putString(JID, xmppContact.getJID());
                }else{
                    b.putString(JID, socialContact.xmppUsername);
                }
                intent.putExtras(b);
                startActivity(intent);
            }
        });

        // Invites apply only to a native contact with neither a roster nor a social record, and
        // only when the invite flag resource is true.
        if (PicoUtils.getStringBoolean(R.string.enable_invite_contact_details) && nativeEnable() && !xmppEnable() && !socialEnable()){
            this.emails = contact.getEmails();
        }


		Button inviteByEmail = (Button) findViewById(R.id.email_btn);
		inviteByEmail.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                List<String> contacts = new ArrayList<String>();
                // Invites only the first stored email address.
                contacts.add(emails.get(0).email);
                ViralDistributionHandler.getInstance().sendEmail(contacts );
            }
        });

		Button inviteBySms = (Button) findViewById(R.id.sms_btn);
		inviteBySms.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With exactly one number the SMS invite goes straight out; otherwise the number
                // chooser dialog is shown, and with zero numbers it lists no rows.
                if (contact.getPhones().size() == 1) {
                    List<String> list = new ArrayList<String>();
                    list.add(contact.getPhones().get(0).getNumber());
                    ViralDistributionHandler.getInstance().sendSMS(list);
                }else
                    showDialog(DIALOG_SELECT_PHONE_NUMBER_SMS);
            }
        });

        if (PicoUtils.getStringBoolean(R.string.enable_invite_contact_details) && nativeEnable() && !xmppEnable() && !socialEnable()){
            // The email invite button shows only when at least one address was loaded.
            if (emails == null || emails.isEmpty()) {
                inviteByEmail.setVisibility(View.GONE);
            } else {
                inviteByEmail.setVisibility(View.VISIBLE);
            }
            inviteBySms.setVisibility(View.VISIBLE);
        }else{
            inviteByEmail.setVisibility(View.GONE);
            inviteBySms.setVisibility(View.GONE);
        }

		
		
		favoriteBtn = (ImageView) findViewById(R.id.favorite_btn);
		favoriteBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Flips the favorite flag, writes it to the native address book and to the
                // synced-contact manager, then redraws the star.
                contact.favorite = !contact.favorite;
                NativeContactAdapter.getInstance().setFavoriteEnabled(contact.id, contact.favorite);
                SyncContactManager.getInstance().setFavorite(contact.id, contact.favorite);
                setFavoriteImage();
            }
        });

		LinearLayout disterbutionLayout = (LinearLayout) findViewById(R.id.distrebution_layout);

		// Read once here and reused for the video button, the distribution layout and the free
		// call button.
		final boolean cmmsEnable = PicoUtils.getStringBoolean(R.string.cmms_enable);
		
		Button videoCallBtn = (Button) findViewById(R.id.video_call_btn);
		// Video calling needs the video preference, the cmms flag, and either a social record or a
		// roster contact with a SIP user name; a roster contact whose sipUserName is null hides
		// the button.
		if( Prefs2.getBoolean(Prefs2.PF.VIDEO_ENABLED) && cmmsEnable && (socialEnable() || (xmppEnable() &&  xmppContact.cmmsData.sipUserName!=null))){
			videoCallBtn.setVisibility(View.VISIBLE);
		}else{
			videoCallBtn.setVisibility(View.GONE);
		}
		videoCallBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				String phone = null;
                if(!socialEnable()){
                    phone = xmppContact.cmmsData.sipUserName;
                    if(phone == null || phone.equals(""))
                        phone = XMPPAdapter.getInstance().getNameFromJid(xmppContact.jid);
                }else{
                    phone = socialContact.sipUsername;
                }
                // Same extra arguments as the video path in onPhoneClick.
                PicoUtils.startCalling(ContactDetailsActivity.this, phone,null,true,false,true);
            }
        });
        
        
		// Chat is hidden without a roster or social record, when XMPP UI is disabled, or in phone
		// design mode.
		if(!(socialEnable() || xmppEnable()) || !BasePicoStart.xmppUIEnabled() || isPhoneMode()){
            chatBtn.setVisibility(View.GONE);
        }else{
            chatBtn.setVisibility(View.VISIBLE);
        }

		
		// The distribution layout appears only for a plain native contact in cmms builds.
		if(cmmsEnable && !xmppEnable() && nativeEnable() && !socialEnable()){
			disterbutionLayout.setVisibility(View.VISIBLE);
		}else{
			disterbutionLayout.setVisibility(View.GONE);
		}

		// Same contact test as video calling, without the video preference, and hidden in phone
		// design mode.
		if (cmmsEnable && (socialEnable() || (xmppEnable() &&  xmppContact.cmmsData.sipUserName!=null)) && !isPhoneMode()){
			freeCallBtn.setVisibility(View.VISIBLE);
		}else{
			freeCallBtn.setVisibility(View.GONE);
		}
		setFavoriteImage();
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.phone_title_layout);
		// Only a native contact with at least one phone shows the phone title; fillInPhones
		// applies the same empty test again.
		if(nativeEnable() && contact.getPhones().size()>0){
			layout.setVisibility(View.VISIBLE);
		}
		else{
			layout.setVisibility(View.GONE);
		}
		
		// Name and photo come from the native record first, then the roster, then the social
		// record, so a contact with both native and roster data shows the native name and photo.
		if (nativeEnable())
		{
			nameEt.setText(contact.displayName);

			// Photo arrays of zero or one byte count as no photo, and the view keeps its current
			// background.
			if (contact.getPhoto() != null && contact.getPhoto().length > 1)
			{
				BitmapDrawable pic = GUIUtils.resizeBitmap(GUIUtils.bytesToBitmap(contact.getPhoto()), PICTURE_SIZE,
						PICTURE_SIZE);
				pictueIm.setBackgroundDrawable(pic);
			}

			fillInPhones(contact.getPhones());
			fillInEmails(contact.getEmails());
			fillInAddresses(contact.getAddresses());
			
			
			
            // The company line shows "job, company" and is hidden when company is null or empty.
            if(contact.company == null || contact.company.equals("")){
                companyTv.setVisibility(View.GONE);	
 	        }else{	
 	        	companyTv.setVisibility(View.VISIBLE);
 	        	companyTv.setText(contact.job+", "+contact.company);
 	        }	

		}
		else if (xmppEnable())
		{
			nameEt.setText(xmppContact.getName());

			byte[] image = xmppContact.getImageByte();
			if (image != null && image.length > 1)
			{
				BitmapDrawable pic = GUIUtils.resizeBitmap(GUIUtils.bytesToBitmap(image), PICTURE_SIZE, PICTURE_SIZE);
				pictueIm.setBackgroundDrawable(pic);
			}
		}
		else if (socialEnable())
		{
			nameEt.setText(socialContact.getName());

			byte[] image = socialContact.getPhoto();
			if (image != null && image.length > 1)
			{
				BitmapDrawable pic = GUIUtils.resizeBitmap(GUIUtils.bytesToBitmap(image), PICTURE_SIZE, PICTURE_SIZE);
				pictueIm.setBackgroundDrawable(pic);
			}
		}
	}

	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Builds the phone chooser for calling or SMS; any other id yields no dialog. Managed
        // dialogs are created once per id and reused by later showDialog calls.
        switch (id) {
        case DIALOG_SELECT_PHONE_NUMBER_CALL:
            dialog = makeDialog(R.string.upc_call_title);
            createSelectPhoneNrDialog(dialog, true);
            break;
	    case DIALOG_SELECT_PHONE_NUMBER_SMS:
            dialog = makeDialog(R.string.invite_friend_sms);
            createSelectPhoneNrDialog(dialog, false);
            break;
        default:
            dialog = null;
        }
        return dialog;
    }
	    
	/**
	 * Creates a dialog with the given title resource and a cancel button that dismisses it.
	 */
	private Dialog makeDialog(int title){
		final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.contact_details_dialog);
        dialog.setTitle(title);
        
        Button cancelBtn = (Button) dialog.findViewById(R.id.cancle_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.cancel();
            }
        });
        return dialog;
	}
	
	/**
	 * Adds one tappable row per phone of the native contact; a tap calls or sends an SMS invite to
	 * that number, then closes the dialog.
	 */
	private void createSelectPhoneNrDialog(final Dialog dialog, final boolean isCall){
		LinearLayout numbersLayout = (LinearLayout) dialog.findViewById(R.id.phones_layout);
        // Clears existing rows so numbers are not added twice into the same layout.
        numbersLayout.removeAllViews();
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (final SyncPhonesTable.SyncPhone phone : contact.getPhones()) {

            LinearLayout homeLayout = (LinearLayout) vi.inflate(R.layout.contact_details_dialog_row, null);
            TextView type = (TextView) homeLayout.findViewById(R.id.phone_type_tv);
            type.setText(phone.getType());
            TextView numberTv = (TextView) homeLayout.findViewById(R.id.phone_number_tv);
            numberTv.setText(phone.getNumber());

            final View.OnClickListener homeListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(isCall){
                    	PicoUtils.startCalling(ContactDetailsActivity.this, phone.getNumber());
                    }else{
                        List<String> list = new ArrayList<String>();
                        list.add(phone.getNumber());
                        ViralDistributionHandler.getInstance().sendSMS(list );
                    }
                    dialog.cancel();
                }
            };
            homeLayout.setOnClickListener(homeListener);

            numbersLayout.addView(homeLayout);
        }
	}

	
	/**
	 * True when a roster record was resolved.
	 */
	private boolean xmppEnable(){
		return xmppContact!=null;
	}
	
	/**
	 * True when a social record was resolved.
	 */
	private boolean socialEnable(){
		return socialContact!=null;
	}
	
	/**
	 * True when a native synced record was resolved.
	 */
	private boolean nativeEnable(){
		return contact!=null;
	}
	
	/**
	 * Redraws only when this screen shows a roster contact and its JID is among the changed JIDs;
	 * the work is posted to the activity handler so initGUI runs there.
	 */
	private final XMPPContactRoster.ContactChangedListener xmppContactChange = new XMPPContactRoster.ContactChangedListener()
    {
        @Override
        public void contactsChanged(final java.util.List<String> changedJids)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (xmppEnable() && changedJids.contains(jid))
                    {
                        initGUI();
                    }
                }
            });
        }
    };

    @Override
    protected void onDestroy()
    {
        // Removes both listeners so no redraw is posted after the activity is destroyed.
        XMPPAdapter.getInstance().getContactRoster().unregisterOnContactChangedListener(xmppContactChange);
        BaseSyncContacts.unregisterContactsChangedListener(contactChangedListener);
        super.onDestroy();
    }

    /**
     * Redraws on any synced-contact change, skipped when the handler is null.
     */
    BaseSyncContacts.SyncContactsChangedListener contactChangedListener = new BaseSyncContacts.SyncContactsChangedListener()
    {
        @Override
        public void contactsChanged()
        {
            if (ContactDetailsActivity.this.handler != null)
            {
                ContactDetailsActivity.this.handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        initGUI();
                    }
                });
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Edit appears for native contacts; request and unsubscribe appear for roster contacts
        // only in builds where cmms is off.
        super.onCreateOptionsMenu(menu);
        
        boolean cmmsEnable = PicoUtils.getStringBoolean(R.string.cmms_enable);

        if(nativeEnable()){
	        MenuItem editMenu = menu.add(0, EDIT, 0, R.string.upc_edit_contact_title);
	        editMenu.setIcon(R.drawable.ic_menu_edit);
        }
        if(xmppEnable() && !cmmsEnable){
            MenuItem menuItem = menu.add(0, XMPP_REQUEST, 0, R.string.xmpp_request);
            menuItem.setIcon(R.drawable.ic_menu_edit);
            
            MenuItem eraseMenu = menu.add(0, XMPP_UNSUBSCRIBE, 0, R.string.unsubscribe_contact_title);
            eraseMenu.setIcon(R.drawable.ic_menu_edit);
        }
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
    	// The edit item is ignored without a native contact. The XMPP items still run for an
    	// XMPP-only contact.
    	if (contact== null && item.getItemId() == EDIT){
    		return super.onMenuItemSelected(featureId, item);
    	}
    	
        switch (item.getItemId())
        {
        case EDIT:
            // Opens AddContactActivity in edit mode for this native contact, passing its id as a
            // string.
            Intent intent = new Intent(this, AddContactActivity.class);
            intent.putExtra(CAMARA, true);
            intent.putExtra(CONTACT_ID, String.valueOf(contact.id));
            intent.putExtra(IS_ADD, false);
            startActivity(intent);
            break;
        case XMPP_REQUEST:
            rerequest();
            break;
        case XMPP_UNSUBSCRIBE:
            unsubscribe();
            break;
        }
        
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onResume(){
    	// Rebuilds the screen so it matches records changed while the activity was not in front.
    	initGUI();
    	super.onResume();
    }
    
    private void setFavoriteImage(){
    	
    	// The star shows only for a native contact, with the favorite_native flag on and no social
    	// record; otherwise it is hidden.
    	if(nativeEnable() &&  PicoUtils.getStringBoolean(R.string.favorite_native) && !socialEnable()){
	        if(contact.favorite){
	        	favoriteBtn.setImageResource(R.drawable.star);
	        }else{
	        	favoriteBtn.setImageResource(R.drawable.darkstar);
	        }
    	}else{
    		favoriteBtn.setVisibility(View.GONE);
    	}
	}
    
    private void rerequest()
    {
        // Re-adds the roster contact on a worker thread and reports a connection error through
        // showXmppError based on the result.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                boolean result = XMPPAdapter.getInstance().addUser(jid, xmppContact.getName());
                showXmppError(result, R.string.connection_error_message);
            }
        }).start();
    }

    private void unsubscribe()
    {
        // Asks for confirmation first; only the yes branch does any work.
        GUIUtils.areYouSurePopup(this, getString(R.string.unsubscribe_contact_title),
                getString(R.string.are_you_sure_you_want_to_unsubscribe_this_user), new GUIUtils.ExecuteAreYouSure()
                {
                    @Override
                    public void executeOnYes()
                    {
                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // A contact flagged as unknown is only removed from the local
                                // store and the screen is redrawn; otherwise the server
                                // unsubscribe runs, removeUser runs only if it succeeded, and any
                                // failure shows the connection error.
                                if (XMPPAdapter.getInstance().getContactRoster().getContact(jid).unknownContact)
                                {
                                    XMPPAdapter.getInstance().getContactRoster().removeContactFromDB(jid);
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            initGUI();
                                        }
                                    });
                                } else
                                {
                                    boolean result = XMPPAdapter.getInstance().unsubscribeContact(jid);
                                    if (result)
                                    {
                                        result = XMPPAdapter.getInstance().removeUser(jid);
                                    }
                                    showXmppError(result, R.string.connection_error_message);
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void executeOnNo()
                    {
                    }
                }, getString(R.string.yes), getString(R.string.no));
    }
    
    /**
     * True when the phone design flag resource is set; it hides the free call and chat buttons.
     */
    private boolean isPhoneMode()
    {
        return PicoUtils.getStringBoolean(R.string.cmms_phone_design);
    }
    
    /**
	 * Fills in the given phone numbers to the appropriate GUI fields.
	 * 
	 * @param phoneNumbers
	 *            List of phone numbers to be filled in
	 */
	private void fillInPhones(final List<SyncPhonesTable.SyncPhone> phoneNumbers)
	{
		// The title is hidden for an empty list; rows are cleared before refilling because initGUI
		// runs many times.
		if (phoneNumbers.isEmpty())
		{
			((LinearLayout) findViewById(R.id.phone_title_layout)).setVisibility(View.GONE);
		}
		else
		{
			((LinearLayout) findViewById(R.id.phone_title_layout)).setVisibility(View.VISIBLE);
		}
		LinearLayout phonesLL = (LinearLayout) this.findViewById(R.id.phones_layout);
		phonesLL.removeAllViews();

		for (final SyncPhonesTable.SyncPhone phoneNumber : phoneNumbers)
		{
			// Each row offers a voice call button, a video button shown only with the video
			// preference, and a chat button shown only in phone design mode.
			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout convertView = (LinearLayout) vi.inflate(
					BasePicoActivity.getCorrectLayout(R.layout.upc_phone_row_details), null);
			TextView typeTv = (TextView) convertView.findViewById(R.id.phone_type_tv);
			typeTv.setText(phoneNumber.getType());
			TextView numberTv = (TextView) convertView.findViewById(R.id.phone_number_tv);
			numberTv.setText(phoneNumber.getNumber());
			ImageView btn = (ImageView) convertView.findViewById(R.id.phone_row_btn);
			
			btn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					onPhoneClick(phoneNumber, false);
					
				}
			});
			
			ImageView videoCallBtn = (ImageView) convertView.findViewById(R.id.video_call_btn);
			LinearLayout videoCallLayout = (LinearLayout) convertView.findViewById(R.id.phone_row_video_layout);
	        if(!Prefs2.getBoolean(Prefs2.PF.VIDEO_ENABLED)){
	        	videoCallBtn.setVisibility(View.GONE);
	        	videoCallLayout.setVisibility(View.GONE);
	        }else{
	        	videoCallBtn.setVisibility(View.VISIBLE);
	        	videoCallLayout.setVisibility(View.VISIBLE);
	        }
	        videoCallBtn.setOnClickListener(new View.OnClickListener(){
	                @Override
	                public void onClick(View v)
	                {
	                	onPhoneClick(phoneNumber, true);
	                }
	            });

	        ImageView chatBtn = (ImageView) convertView.findViewById(R.id.chat_btn);
			LinearLayout chatLayout = (LinearLayout) convertView.findViewById(R.id.phone_row_chat_layout);
	        chatBtn.setOnClickListener(new View.OnClickListener(){
	                @Override
	                public void onClick(View v)
	                {
	                	Intent intent = new Intent(ContactDetailsActivity.this, XMPPConversationActivity.class);
	                    Bundle b = new Bundle();
                        // The chat target JID is looked up from the row's phone number.
                        b.putString(JID, BaseSyncContacts.getJidForPhoneNumber(phoneNumber.getNumber()));
	                    intent.putExtras(b);
	                    startActivity(intent);
	                }
	            });
	        
	        if(PicoUtils.getStringBoolean(R.string.cmms_phone_design)){
	        	chatBtn.setVisibility(View.VISIBLE);
	        	chatLayout.setVisibility(View.VISIBLE);
			}
			else{
	        	chatBtn.setVisibility(View.GONE);
	        	chatLayout.setVisibility(View.GONE);
	        }
	        
			phonesLL.addView(convertView);
		}
	}

	/**
	 * Fills in the given email addresses to the appropriate GUI fields.
	 * 
	 * @param emails
	 *            List of email addresses to be filled in
	 */
	private void fillInEmails(final List<SyncEmailsTable.SyncEmail> emails)
	{
		if (emails.isEmpty())
		{
			((LinearLayout) findViewById(R.id.email_title_layout)).setVisibility(View.GONE);
		}
		else
		{
			((LinearLayout) findViewById(R.id.email_title_layout)).setVisibility(View.VISIBLE);
		}
		LinearLayout emailsLL = (LinearLayout) this.findViewById(R.id.emails_layout);
		emailsLL.removeAllViews();
		for (final SyncEmailsTable.SyncEmail email : emails)
		{
			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout convertView = (LinearLayout) vi.inflate(
					BasePicoActivity.getCorrectLayout(R.layout.upc_email_row_details), null);
			TextView typeTv = (TextView) convertView.findViewById(R.id.phone_type_tv);
			typeTv.setText(email.getType());
			TextView emailTv = (TextView) convertView.findViewById(R.id.phone_number_tv);
			emailTv.setText(email.email);
			ImageView btn = (ImageView) convertView.findViewById(R.id.email_row_btn);
			
			btn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					// Opens a send chooser addressed to this email through the AndroidAdapter
					// context; starting an activity from a non-activity context needs
					// FLAG_ACTIVITY_NEW_TASK.
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					
					List<String> contacts = new ArrayList<String>();
					contacts.add(email.email);
					
					emailIntent.putExtra(Intent.EXTRA_EMAIL, contacts.toArray(new String[contacts.size()]));
					emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					AndroidAdapter.getContext().startActivity(emailIntent);
				}
			});
			emailsLL.addView(convertView);
		}
	}

	/**
	 * Fills in the given postal addresses to the appropriate GUI fields.
	 * 
	 * @param addresses
	 *            List of postal addresses to be filled in
	 */
	private void fillInAddresses(final List<SyncAddressesTable.SyncAddress> addresses)
	{
		// Address rows are display only, with no click action.
		if (addresses.isEmpty())
		{
			((LinearLayout) findViewById(R.id.address_title_layout)).setVisibility(View.GONE);
		}
		else
		{
			((LinearLayout) findViewById(R.id.address_title_layout)).setVisibility(View.VISIBLE);
		}
		LinearLayout addressesLL = (LinearLayout) this.findViewById(R.id.addresses_layout);
		addressesLL.removeAllViews();
		for (final SyncAddressesTable.SyncAddress address : addresses)
		{
			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout convertView = (LinearLayout) vi.inflate(
					BasePicoActivity.getCorrectLayout(R.layout.upc_addresses_row_details), null);
			TextView typeTv = (TextView) convertView.findViewById(R.id.phone_type_tv);
			typeTv.setText(address.getType());
			TextView addressTv = (TextView) convertView.findViewById(R.id.phone_number_tv);
			addressTv.setText(address.address);

			addressesLL.addView(convertView);
		}
	}

	/**
	 * Starts a video call with the same extra arguments as the header video button, or a plain
	 * call with the number alone.
	 */
	private void onPhoneClick(SyncPhonesTable.SyncPhone number, boolean isVideo){
		if(isVideo)
			PicoUtils.startCalling(ContactDetailsActivity.this, number.getNumber(),null,true,false,true);
		else
			PicoUtils.startCalling(ContactDetailsActivity.this, number.getNumber());
	}
}
