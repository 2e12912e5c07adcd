package com.oblezo.android.pico;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.listadapter.ViralContactListAdapter;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.manager.CmsWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * This screen lists phone book numbers, flags the ones whose owners already have the app, and
 * sends an SMS invitation to the selected ones.
 */
public class ViralDistributionActivity extends BasePicoActivity
{

    private static final String TAG = "ViralDistribution";

    private ViralContactListAdapter vcla = null;

    private ListView contactListView;

    private ProgressDialog progressDialog;

    private GetContactsFromCms getContactsTask;

    private String searchText = "";

    private List<BNativeAddressBookEntry> viralContactList; // just info from

    // phone book wrapped with BNativeAddressBookEntry object
    private List<BNativeAddressBookEntry> cmsContactDetailsList; // info from

    // phone book
    // wrapped with
    // BNativeAddressBookEntry
    // object and info
    // from cms(is it
    // buvi user,etc)

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.viral_distribution);

        initGUI();
        displayInformationBar();

    }

    private void initGUI()
    {
    	contactListView = (ListView)findViewById(R.id.viral_contact_list_lv);
    	
    	// Init contacts.
    	refreshData();
        
        final EditText searchEditText = (EditText) findViewById(R.id.viral_contact_list_search_et);
        searchEditText.addTextChangedListener(new TextWatcher()
        {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }
            
            @Override
            public void afterTextChanged(Editable s)
            {
                searchText = searchEditText.getText().toString();
                vcla.setSearchFilter(searchText);
            }
        });

        Button sendBtn = (Button) findViewById(R.id.viral_send_button);
        sendBtn.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                ArrayList<String> selectedContacts = vcla.getSelectedContacts();

                // Start sms activity with custom message.
                Intent smsIntent = new Intent(ViralDistributionActivity.this, SmsComposeActivity.class);
                smsIntent.putExtra("TEXT", ViralDistributionActivity.this.getString(R.string.viral_message));
                // The selected contacts are passed as a String ArrayList under the key "LIST". The
                // message text goes under "TEXT".
                smsIntent.putExtra("LIST", selectedContacts);
                startActivity(smsIntent);
                // The activity finishes once the compose screen starts, so going back from the SMS
                // screen does not return here.
                finish();
            }
        });
        Button cancelBtn = (Button) findViewById(R.id.viral_cancel_button);
        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    private void refreshData()
    {
        getContactsTask = new GetContactsFromCms();
        getContactsTask.execute();
    }

    @Override
    public void showProgressDialog()
    {
        // On a retry the guard prevents a second dialog from being stacked over one that is
        // already showing.
        if (progressDialog == null)
        {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
            progressDialog.setTitle(getResources().getString(R.string.progress_dialog_connection_title));
            // The dialog is not cancelable, so the user cannot leave the loading state until
            // onPostExecute hides it.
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
            // Clearing the reference lets the next showProgressDialog build a new dialog.
            progressDialog = null;
        }

    }

    public void handleConnectionError()
    {
        // retry btn
        DialogInterface.OnClickListener retryButton = new DialogInterface.OnClickListener()
        {
            
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // A retry reruns the whole task, so the address book is read again as well as
                // queried on the server.
                refreshData();
                
            }
        };
        
        // cancel btn
        DialogInterface.OnClickListener cancelButton = new DialogInterface.OnClickListener()
        {
            
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Cancel closes the dialog and then the activity, because this screen has nothing
                // to fall back to without contact data.
                if (dialog != null)
                    dialog.cancel();
                
                // There is no cancel for viral screen so we just close the
                // screen on cancel.
                finish();
            }
        };
        
        String title = AndroidAdapter.getContext().getString(R.string.connection_error_title);
        String text = AndroidAdapter.getContext().getString(R.string.connection_error_message);
        GUIUtils.createAlertDialog(this, title, text, cancelButton,
                AndroidAdapter.getContext().getString(R.string.cancel_button), retryButton,
                AndroidAdapter.getContext().getString(R.string.upc_retry), android.R.drawable.ic_dialog_alert);
    }

    /**
     * This task loads phone book numbers in the background, asks the server which of them belong
     * to app users, and fills the list.
     */
    private class GetContactsFromCms extends AsyncTask<Void, Void, Void>
    {
        
        private BApplicationUsersQueryResultWrapper auqrw;
        
        @Override
        protected Void doInBackground(Void... params)
        {
            // This field is assigned on the background thread and read later in onPostExecute on
            // the UI thread. Each run, including a retry, replaces the list with a fresh one whose
            // hasApp flags are all false.
            viralContactList = nativeAddressBookEntries();
            
            // get json wrapper object from cms.
            auqrw = CmsWrapper.queryApplicationUsers("IL", viralContactList, false);
            return null;
        }
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            
            // show progress dialog
            showProgressDialog();
            
        }
        
        @Override
        protected void onPostExecute(Void result)
        {
            boolean success = true;
            // check if we got buvi users list from cms
            if (auqrw != null)
            {
                // Only a failure reason carrying code 200 counts as success. A wrapper with no
                // failure reason at all falls to the else branch and is treated as a connection
                // error.
                if (auqrw.getFailureReason() != null
                        && auqrw.getFailureReason().getCode() == 200)
                {
                    // get the contacts list of phone and cms contacts with their
                    // details
                    cmsContactDetailsList = auqrw.getApplicationUsers();
                    // When the server returns no user list, success stays true. The screen still
                    // shows every contact, with hasApp left false.
                    if (cmsContactDetailsList != null)
                    {
                        // mark every phone book entry whose number belongs to
                        // a cms user as having the app
                        Log.d(TAG, "queryApplicationUsers returned " + cmsContactDetailsList.size() + " users");
                        
                        for (BNativeAddressBookEntry addressBookEntry : cmsContactDetailsList)
                        {
                            // Cms entries without a number are skipped, since they cannot match
                            // any phone book entry.
                            if (addressBookEntry.getPhoneNumber() != null)
                            {
                                Log.d(TAG, "cms user entry available " + addressBookEntry.getPhoneNumber());
                                // Every phone book entry with a matching number is marked, not
                                // just the first one. If two contacts share a number, both get
                                // hasApp. The cost is cms users times phone entries comparisons,
                                // e.g. 50 users against 400 numbers is 20000 equals calls.
                                for (BNativeAddressBookEntry entry : viralContactList)
                                {
                                    if (entry.getPhoneNumber() != null
                                            && entry.getPhoneNumber().equals(addressBookEntry.getPhoneNumber()))
                                    {
                                        entry.setHasApp(true);
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    if (auqrw.getFailureReason() != null)
                    {
                        Log.d(TAG,
                                "cannot get queryApplicationUsers list from cms reason code: " + auqrw.getFailureReason().getCode() + " reason code msg: "
                                		+ auqrw.getFailureReason().getMessage());
                    }
                    else
                    {
                        Log.d(TAG, "cannot get queryApplicationUsers list from cms");
                    }
                    success = false;
                }
                
            }
            else
            {
                Log.d(TAG, "cannot get queryApplicationUsers list from cms");
                success = false;
            }
                     
            // The progress dialog is hidden before the error dialog is shown, so the two never
            // overlap.
            hideProgressDialog();
            
            // The adapter is only created after a successful query. On failure the list view keeps
            // whatever adapter it had, and the user gets the retry/cancel dialog.
            if (!success){
            	handleConnectionError();
            }
            else{
            	Log.d(TAG, " viralContactList entries: " + viralContactList.size());
                vcla = new ViralContactListAdapter(ViralDistributionActivity.this,
                                                   viralContactList,
                                                   R.drawable.default_contact_list_picture);
                contactListView.setAdapter(vcla);
                // Any text typed while the query was running is stored in searchText, so it is
                // applied to the new adapter here.
                vcla.setSearchFilter(searchText);
            }
           
           
            
            super.onPostExecute(result);
        }
    }
    
    /**
     * This builds one entry per phone number, not per contact. A contact with three numbers yields
     * three entries that share the same display name, photo id and contact id. The number is used
     * as both uid and phone number.
     */
    private static List<BNativeAddressBookEntry> nativeAddressBookEntries()
    {
    	List<SyncContact> contactDetailsList = SyncContactsTable.getInstance().getContacts(false);
        List<BNativeAddressBookEntry> res = new ArrayList<BNativeAddressBookEntry>();

        for (SyncContact phoneContactDetails : contactDetailsList)
        {
            List<SyncPhonesTable.SyncPhone> phones = phoneContactDetails.getPhones();
            for (SyncPhonesTable.SyncPhone phoneNumber : phones)
            {
                BNativeAddressBookEntry nativeAddressBookEntry = new BNativeAddressBookEntry();
                nativeAddressBookEntry.setUid(phoneNumber.getNumber());
                nativeAddressBookEntry.setPhoneNumber(phoneNumber.getNumber());
                nativeAddressBookEntry.setHasApp(false); // (isBuviUser)
                nativeAddressBookEntry.setDisplayName(phoneContactDetails.displayName);
                nativeAddressBookEntry.setPhotoId(phoneContactDetails.photoId);
                nativeAddressBookEntry.setContactId(phoneContactDetails.id);
                res.add(nativeAddressBookEntry);

            }
        }

        return res;
    }

    @Override
    protected void onDestroy()
    {
        if (getContactsTask != null)
        {
            getContactsTask.cancel(false);
        }
        hideProgressDialog();
        super.onDestroy();
        if (vcla != null)
        {
            // The photo loader is stopped when the activity is destroyed. If loading never
            // succeeded there is no adapter and nothing to stop.
            vcla.getPhotoLoader().stop();
        }
    }

    @Override
    public void onPause()
    {
        // The photo loader is paused before super.onPause and resumed before super.onResume. These
        // calls run only once the adapter exists.
        if (vcla != null)
        {
            vcla.getPhotoLoader().pause();
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        if (vcla != null)
        {
            vcla.getPhotoLoader().resume();
        }
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back finishes the activity explicitly, and the event is still passed on to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }
}
