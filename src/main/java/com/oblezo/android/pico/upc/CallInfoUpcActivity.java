/*
 * Shows the call history and contact details for one phone number passed in the PHONE_NUMBER
 * intent extra, with buttons to call, video call, free call or chat. initGui rebuilds the screen
 * from the calls table and the contact lookups. It runs in onCreate, on every onResume and
 * whenever the contacts listener fires, so its branches restore visibilities that an earlier pass
 * may have hidden. The listener is registered in onCreate and removed in onDestroy. The options
 * menu offers to add the number to contacts.
 */
package com.oblezo.android.pico.upc;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.social.SocialContactDB;
import com.oblezo.android.pico.social.SocialContactsTable;
import com.oblezo.android.pico.xmpp.XMPPConversationActivity;

import java.util.List;

public class CallInfoUpcActivity extends BasePicoActivity {

	private static final int ADD = 1115;
	private static final int ADD_NATIVE_CONTACT = 1116;
	private static final int CREATE = 1114;
	/**
	 * Replaced with the intent's number on every initGui pass; the click listeners read it at
	 * click time.
	 */
	private String number = "";
	/**
	 * May be null, which hides the communication layout and lets the menu offer the add-contact
	 * items.
	 */
	private SyncContact contact;
	
	@Override
	public void onResume() {
        // Rebuilding on each resume picks up calls or contacts that changed while the screen was
        // hidden.
        initGui();		
		super.onResume();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		BaseSyncContacts.registerContactsChangedListener(contactChangedListener);
		setContentView(R.layout.upc_call_details);
        displayInformationBar();

        initGui();
	}
	
	private void initGui(){
		String phoneNumber = getIntent().getStringExtra("PHONE_NUMBER");
		
		List<CallEntry> calls = CallsTable.getInstance().getCallsByPhoneNumber(phoneNumber);
		CallInfoAdapter cia = new CallInfoAdapter(this, calls);
		// Assign PhoneNumber
		number = phoneNumber;

		TextView numberTv = (TextView) findViewById(R.id.number_tv);
		numberTv.setText(number);

        // A social contact takes priority: its name, photo and XMPP user name are copied onto a
        // dummy native contact, so the rest of the screen treats both sources alike.
        SocialContactDB socialcontact = SocialContactsTable.getInstance().getContactByPhoneNumber(phoneNumber);
        if(socialcontact != null){
            contact = PicoUtils.getDummyNativeContact(socialcontact.getName(), phoneNumber);
            contact.setPhoto(socialcontact.getPhoto());
            contact.xmppJid = socialcontact.xmppUsername;
        }else {
        	contact = AddressBookUtils.getContactsByPhoneNumber(number);
        }
        
		String name = null;
		if (contact != null) {
			name = contact.displayName;
		}
		
		// Names flagged as unknown numbers are shown as the anonymous label instead.
		if (name != null && AddressBookUtils.isUnknownNumber(name)) {
			name = AndroidAdapter.getContext().getString(R.string.contact__name_anonymous);
		}
		
		TextView nameTv = (TextView) findViewById(R.id.name_tv);
		TextView dummy = (TextView) findViewById(R.id.dummy_tv);		
		// The name is shown only when it differs from the number; otherwise a placeholder view is
		// shown in its place.
		if (name != null && !number.equals(name)) {
			nameTv.setText(name);
			nameTv.setVisibility(View.VISIBLE);
			dummy.setVisibility(View.GONE);			
		} else {
			nameTv.setVisibility(View.GONE);
			dummy.setVisibility(View.VISIBLE);
		}

		ListView listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(cia);

		Button callBtn = (Button) findViewById(R.id.call_btn);
		callBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PicoUtils.startCalling(CallInfoUpcActivity.this, number);
			}
		});
		
        final Button videoCallBtn = (Button) findViewById(R.id.video_call_btn);
        // Only the button's visibility depends on the preference; its click listener is set in
        // both cases.
        if (!Prefs2.getBoolean(Prefs2.PF.VIDEO_ENABLED)) {
            videoCallBtn.setVisibility(View.GONE);
        }
        videoCallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PicoUtils.startCalling(CallInfoUpcActivity.this, number, null, true, false, true);
            }
        });
         
        LinearLayout layout = (LinearLayout) findViewById(R.id.recents_cmms_layout);
        final boolean phoneDesign = PicoUtils.getStringBoolean(R.string.cmms_phone_design);	
        if (contact != null) {  
            final String jid = contact.xmppJid;
            // The communication layout appears only when XMPP is enabled and either the contact
            // has a non-empty JID or the phone design is on. Example: with XMPP enabled, the phone
            // design off and an empty JID, the layout is hidden and the plain call button is
            // shown.
            if (PicoUtils.getStringBoolean(R.string.xmpp_enable) && ((jid != null && !jid.equals("")) || phoneDesign)) {
            	layout.setVisibility(View.VISIBLE);        
                Button freeCallBtn = (Button) findViewById(R.id.free_call_btn);
                freeCallBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PicoUtils.startCalling(CallInfoUpcActivity.this, number);
                    }
                });
                // Exactly one of the two call buttons stays visible: the phone design keeps the
                // normal call button, and otherwise the free-call button replaces it. Both dial
                // the same number.
                if(phoneDesign){
                	freeCallBtn.setVisibility(View.GONE);
                }else{
                	callBtn.setVisibility(View.GONE);
                }
                Button chatBtn = (Button) findViewById(R.id.contact_details_chat);
                chatBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CallInfoUpcActivity.this, XMPPConversationActivity.class);
                        Bundle b = new Bundle();
                        // In the phone design the JID is looked up from the number at click time
                        // instead of being taken from the contact.
                        if(phoneDesign){
                        	b.putString(JID,  BaseSyncContacts.getJidForPhoneNumber(number));
                        }else{
                        	b.putString(JID, contact.xmppJid);
                        }
                        
                        intent.putExtras(b);
                        startActivity(intent);
                    }
                });         
            } else {       
            	// Restores the call button in case an earlier initGui pass hid it.
            	layout.setVisibility(View.GONE);
            	callBtn.setVisibility(View.VISIBLE);
            }
        }else {        	
        	layout.setVisibility(View.GONE);
        	callBtn.setVisibility(View.VISIBLE);
		}
 
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
        // With the native add flag on, only the native add item is offered. Otherwise the two
        // AddContactActivity items appear only for a number that has no contact or whose contact
        // has no display name.
        if (PicoUtils.getStringBoolean(R.string.enable_native_add_caontact)) {
        	menu.add(Menu.NONE, ADD_NATIVE_CONTACT, Menu.NONE, R.string.upc_add_contact_title).setIcon(android.R.drawable.ic_delete);
        } else {
    		if (contact == null || contact.displayName == null) {    		    
    			menu.add(Menu.NONE, ADD, Menu.NONE, R.string.upc_edit_contact_title).setIcon(R.drawable.ic_menu_create_contact_mdpi);
    			menu.add(Menu.NONE, CREATE, Menu.NONE, R.string.upc_add_contact_title).setIcon(R.drawable.ic_menu_save_to_contacts_mdpi);
    		}
        }
		
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		// Only the CREATE and ADD selections start AddContactActivity with this intent.
		Intent intent = new Intent(this, AddContactActivity.class);
		intent.putExtra("CAMARA", true);
		
		switch (item.getItemId()) {
		// Open Add Activity for CREATE view
		case CREATE:
			intent.putExtra("NUMBER", number);
			intent.putExtra("IS_ADD", true);
			break;
		// Open Add Activity for ADD to multiple view
		case ADD:
			intent.putExtra("NUMBER", number);
			intent.putExtra("IS_ADD", false);
			break;
		// Open Add contact client
		case ADD_NATIVE_CONTACT:
			// The native path returns before startActivity, so the prepared intent is left unused.
			AddressBookUtils.addContactToContactList(this, number);
			return super.onMenuItemSelected(featureId, item);
		default:
			return super.onMenuItemSelected(featureId, item);
		}
		
		startActivity(intent);
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseSyncContacts.unregisterContactsChangedListener(contactChangedListener);
	}
	
    BaseSyncContacts.SyncContactsChangedListener contactChangedListener = new BaseSyncContacts.SyncContactsChangedListener() {
    	@Override
    	public void contactsChanged() {
			// The rebuild is posted to the activity's handler, so initGui runs on that handler's
			// thread rather than on the thread that reported the change. With no handler, the
			// change is ignored.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						initGui();
					}
				});
			}
    	}
    };
    
}
