/*
 * Lets the user pick contacts with no xmppJid and invite them by SMS or email, depending on the
 * INVITE_METHOD extra. A background task reads every contact from SyncContactsTable into
 * viralContactList, one InviteHolder per phone number or email address, while a non-cancelable
 * progress dialog is shown. When the task finishes, an InviteListAdapter is built over that list
 * and any search text typed so far is applied to it. Later typing updates the adapter's filter
 * directly. Send passes the adapter's selected entries to ViralDistributionHandler and closes the
 * screen, and the adapter's photo loader is paused, resumed and stopped with the activity.
 */
package com.oblezo.android.pico;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.oblezo.android.pico.distribution.ViralDistributionHandler;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.keypad.SyncEmailsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.listadapter.InviteListAdapter;

import java.util.ArrayList;
import java.util.List;

public class InviteActivity extends BasePicoActivity
{
    /**
     * The extra's value must be the exact name of an InviteMethod constant ("SMS" or "EMAIL"),
     * because initGUI parses it with InviteMethod.valueOf. A missing or different value makes
     * valueOf throw.
     */
    public static final String  INVITE_METHOD  = "INVITE_METHOD";                    // The
                                                                                   // intent
                                                                                   // key
                                                                                   // for
                                                                                   // invite
                                                                                   // method
    
    private static final String TAG            = "InviteActivity";
    
    private ListView            contactListView;
    /**
     * Filled on the worker thread in doInBackground and only handed to the adapter in
     * onPostExecute, after all the adds are done.
     */
    private List<InviteHolder>  viralContactList  = new ArrayList<InviteHolder>();
    /**
     * Null until the load task's onPostExecute runs, which is why the search watcher and the
     * lifecycle methods check for null before using it.
     */
    private InviteListAdapter               vcla           = null;
    /**
     * Kept so that text typed while the list is still loading can be applied once the adapter
     * exists.
     */
    private String              searchText     = "";
    private InviteMethod        method;
    private ProgressDialog             progressDialog;
    private GetContactsFromCms         loadTask;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.viral_distribution);
        
        initGUI();
        
        displayInformationBar();
    }
    
    /**
     * One selectable row: a contact together with one of its addresses. A contact with two numbers
     * yields two holders that share the same SyncContact. The constructor leaves enabled at false.
     */
    public class InviteHolder
    {
        public SyncContact contact;
        public String      phoneNumber;
        public boolean     enabled;
        
        public InviteHolder(final SyncContact contact, final String phoneNumber)
        {
            this.contact = contact;
            this.phoneNumber = phoneNumber;
            
        }
        
    }
    
    public enum InviteMethod
    {
        SMS, EMAIL
    }
    
    private void initGUI()
    {
        // The mode is read before refreshData because doInBackground branches on it.
        method = InviteMethod.valueOf(getIntent().getStringExtra(INVITE_METHOD));
        contactListView = (ListView) findViewById(R.id.viral_contact_list_lv);
        // Starts the asynchronous load. The adapter is only created later, in onPostExecute on the
        // UI thread, after initGUI has returned.
        refreshData();
        
        final EditText searchEditText = (EditText) findViewById(R.id.viral_contact_list_search_et);
        
        searchEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
            {
            }
            
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
            {
            }
            
            @Override
            public void afterTextChanged(final Editable s)
            {
                // The text is always stored. If the adapter is not ready yet, onPostExecute
                // applies the stored text instead.
                searchText = searchEditText.getText().toString();
                if (vcla != null)
                {
                    vcla.setSearchFilter(searchText);
                }
                
            }
        });
        
        final Button sendBtn = (Button) findViewById(R.id.viral_send_button);
        sendBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // The strings returned by the adapter go unchanged to sendSMS or sendEmail,
                // depending on the mode chosen at start.
                final ArrayList<String> contacts = vcla.getSelectedContacts();
                
                if (method == InviteMethod.SMS)
                {
                    ViralDistributionHandler.getInstance().sendSMS(contacts);
                }
                else
                {
                    ViralDistributionHandler.getInstance().sendEmail(contacts);
                }
                
                InviteActivity.this.finish();
            }
        });
        
        final Button cancelBtn = (Button) findViewById(R.id.viral_cancel_button);
        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                InviteActivity.this.finish();
            }
        });
        
    }
    
    @Override
    protected void onDestroy()
    {
        if (loadTask != null)
        {
            // cancel(true) may interrupt a running doInBackground. A cancelled AsyncTask does not
            // call onPostExecute, so no adapter is built for a destroyed activity.
            loadTask.cancel(true);
        }
        // Dismisses the dialog if the load was still running, so its window does not outlive the
        // activity.
        hideProgressDialog();
        super.onDestroy();
        // Tell the photo loader to stop it's thread.
        if (vcla != null)
        {
            vcla.getPhotoLoader().stop();
        }
    }
    
    @Override
    public void onPause()
    {
        // Tell the photo loader to pause its thread
        if (vcla != null)
        {
            // The loader thread stays paused while the screen is not in front, and onResume
            // restarts it.
            vcla.getPhotoLoader().pause();
        }
        
        super.onPause();
    }
    
    @Override
    public void onResume()
    {
        // Restart photo loader thread
        if (vcla != null)
        {
            vcla.getPhotoLoader().resume();
        }
        
        super.onResume();
        
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        // On Back the activity finishes itself, then still passes the key to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    private void refreshData()
    {
        loadTask = new GetContactsFromCms();
        loadTask.execute();
    }
    
    @Override
    public void showProgressDialog()
    {
        if (progressDialog == null)
        {
            // this makes sure we don't show 2 dialogs from bg threads
            progressDialog = new ProgressDialog(this);
            // The dialog cannot be dismissed by the user. Only hideProgressDialog removes it,
            // which happens when loading ends or the activity is destroyed.
            progressDialog.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
            progressDialog.setTitle(getResources().getString(R.string.progress_dialog_connection_title));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
    
    @Override
    public void hideProgressDialog()
    {
        if (progressDialog != null)
        {
            progressDialog.cancel();
            // Clearing the reference lets the next showProgressDialog call create a fresh dialog.
            progressDialog = null;
        }
    }
    
    private class GetContactsFromCms extends AsyncTask<Void, Void, Void>
    {
        
        @Override
        protected Void doInBackground(final Void... params)
        {
            
            // The SMS mode builds one row per phone number. For example, a contact with an empty
            // xmppJid and two phones adds two holders, while a contact with a non-empty xmppJid
            // adds none.
            if (method == InviteMethod.SMS)
            {
                final List<SyncContact> contacts = SyncContactsTable.getInstance().getContacts(false);
                for (final SyncContact contact : contacts)
                {
                    // Only contacts whose xmppJid is null or empty are offered for invitation.
                    if ((contact.xmppJid == null) || contact.xmppJid.equals(""))
                    {
                        final List<SyncPhonesTable.SyncPhone> phones = contact.getPhones();
                        for (final SyncPhonesTable.SyncPhone phone : phones)
                        {
                            viralContactList.add(new InviteHolder(contact, phone.getNumber()));
                        }
                    }
                }
            }
            else
            {
                // The email mode applies the same xmppJid filter but adds one row per email
                // address instead of per phone number.
                final List<SyncContact> contacts = SyncContactsTable.getInstance().getContacts(false);
                for (final SyncContact contact : contacts)
                {
                    if ((contact.xmppJid == null) || contact.xmppJid.equals(""))
                    {
                        final List<SyncEmailsTable.SyncEmail> emails = contact.getEmails();
                        for (final SyncEmailsTable.SyncEmail email : emails)
                        {
                            viralContactList.add(new InviteHolder(contact, email.email));
                        }
                    }
                }
            }
            
            return null;
        }
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            
            // Runs on the UI thread before doInBackground starts, so the dialog is up for the
            // whole load.
            showProgressDialog();
        }
        
        @Override
        protected void onPostExecute(final Void result)
        {
            // init the contacts list adapter
            vcla = new InviteListAdapter(InviteActivity.this, viralContactList, R.drawable.default_contact_list_picture);
            
            // set adapter for list view
            contactListView.setAdapter(vcla);
            
            // Applies whatever was typed while loading, which the watcher could not pass on while
            // vcla was null.
            vcla.setSearchFilter(searchText);
            
            // The dialog is removed only after the adapter is attached, so the list is ready when
            // it disappears.
            hideProgressDialog();
            
            super.onPostExecute(result);
        }
        
    }
}
