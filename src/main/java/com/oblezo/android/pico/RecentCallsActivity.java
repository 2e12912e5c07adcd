/*
 * Lists the call history from CallsTable in a ListView and lets the user filter it to all, missed,
 * outgoing or incoming calls, either with buttons or with a view-by dialog in the options menu.
 * Every refresh goes through updateCallHistoryList, which builds a new CallListAdapter, marks the
 * pressed filter button, toggles the empty-list image and derives selectedSort, the index that the
 * view-by dialog and delete-all rely on. Two CallBackHandler callbacks, registered in onCreate and
 * removed in onDestroy, reload the list or stop photo loading. The lifecycle methods pause, resume
 * and stop the adapter's photo loader and clear missed-call notifications and read flags.
 */
package com.oblezo.android.pico;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.listadapter.CallListAdapter;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.android.pico.upc.CallInfoUpcActivity;
import com.oblezo.mvutil.Log;

import java.util.List;

/**
 * Class that displays the Recent calls to PICO Tracked calls are
 * All,incoming,outgoing and missed.
 */

public class RecentCallsActivity extends BasePicoActivity {

  private static final String TAG = "RecentCalls";
  public static final String PHONE_NUMBER = "PHONE_NUMBER";
  /**
   * Ids for the options menu and for the long-press context menu built in onCreate.
   */
  private static final int MENU_DELETE_ALL = 1050;
  private static final int MENU_CALL = 1051;
  private static final int MENU_SEND_SMS = 1052;
  private static final int MENU_ADD_TO_CONTACTS = 1053;
  private static final int MENU_REMOVE_FROM_CALL_LOG = 1054;
  private static final int MENU_VIEW_BY = 1055;
  /**
   * True when the recent_calls_mode string resource equals "0". The view-by dialog then offers
   * five entries instead of only all and missed.
   */
  private boolean isFullMode;
  private ListView lv;
  private Button allCallsButton;
  private int selectedSort = 0; // 0 - all calls, 1 - missed, 2 - outgoing, 3 - incoming

  /**
   * Replaced on every refresh, so the photo loader is always reached through the adapter that is
   * current at that moment.
   */
  private CallListAdapter cla;

  /**
   * When isClearCashCards is true, the current adapter's photo loader is stopped and any exception
   * is only printed. Otherwise the list is reloaded with all calls and the All button selected.
   */
  CallBackHandler.RecentCallListAction recentCallListAction = new CallBackHandler.RecentCallListAction() {
    @Override
    public void recentCallListEcexuteAction(boolean isClearCashCards) {
      if (isClearCashCards) {
        try {
          cla.getPhotoLoader().stop();
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        updateCallHistoryList(PhApp.CALLTYPEALL, allCallsButton);
      }
    }
  };

  CallBackHandler.CallLogsChangeCallBack callLogsChangeCallBack = new CallBackHandler.CallLogsChangeCallBack() {
    @Override
    public void callLogChange() {
      // The reload is posted through the inherited handler so the adapter is swapped on that
      // handler's thread. With no handler, the change is ignored.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            updateCallHistoryList(PhApp.CALLTYPEALL, allCallsButton);
          }
        });

      }
    }
  };

  /** Called when the activity is first created. */

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.recentcalls);
    isFullMode = getString(R.string.recent_calls_mode).equals("0");

    // Both callbacks stay registered until onDestroy, so reloads also happen while the activity is
    // paused.
    CallBackHandler.registerCallLogsChangeCallBack(callLogsChangeCallBack);
    CallBackHandler.registerRecentCallListActionCallback(recentCallListAction);
    // Opening the screen clears the missed-call notification.
    NotificationUtils.getInstance().removeNotificationMissedCall();
    displayInformationBar();

    // Add click listener
    lv = (ListView) findViewById(R.id.recentcalls_listview);
    // Tapping a row opens CallInfoUpcActivity, passing that entry's number under the PHONE_NUMBER
    // extra.
    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView parent, View arg1, int position, long arg3) {

        // Get the selected item
        CallEntry callrow = (CallEntry) parent.getItemAtPosition(position);

        Intent intent = new Intent();
        intent.setClass(RecentCallsActivity.this, CallInfoUpcActivity.class);
        intent.putExtra(PHONE_NUMBER, callrow.phoneNumber);
        startActivity(intent);

      }
    });

    lv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        CallEntry callrow = (CallEntry) lv.getItemAtPosition(info.position);
        if (!AddressBookUtils.isUnknownNumber(callrow.phoneNumber)) { // no context menu for unknown numbers

          menu.setHeaderTitle(callrow.getContactName());
          // The only item offered; its id is handled in onContextItemSelected.
          menu.add(0, MENU_REMOVE_FROM_CALL_LOG, 0, getResources().getString(R.string.recent_delete_call));

        }
      }
    });

    // setFilterButtons has already loaded all calls once, and this call loads them again with the
    // same arguments.
    setFilterButtons();
    updateCallHistoryList(PhApp.CALLTYPEALL, allCallsButton);

  }

  /**
   * Fetches the calls for callType, recomputes selectedSort, swaps in a new adapter, clears all
   * four filter buttons, selects selectedView if one is given, and shows the empty-list image when
   * no calls match. It is synchronized on the activity, so the callbacks and UI handlers run it
   * one at a time.
   */
  private synchronized void updateCallHistoryList(int callType, View selectedView) {

    // Create child views
    List<CallEntry> calls = CallsTable.getInstance().getCalls(callType);
    // Keep the sort index in step with the shown call type (0->0, 3->1, 2->2, 1->3).
    selectedSort = callType == 0 ? 0 : 4 - callType;

    // Create our own adapter
    cla = new CallListAdapter(this, calls);
    lv.setAdapter(cla);

    // Update button state
    clearSelectedButtons();
    // The menu and sort-dialog paths pass null, so after them no filter button appears selected.
    if (selectedView != null) {
      selectedView.setSelected(true);
    }
    // Update empty call log message visibility
    ImageView iv = (ImageView) findViewById(R.id.iv_no_list);

    if (calls.isEmpty()) {
      iv.setVisibility(View.VISIBLE);
    } else {
      iv.setVisibility(View.GONE);
    }

  }


  // Call context menu

    @Override
    public boolean onContextItemSelected(MenuItem aItem)
    {
       // info.position is the long-pressed row. It is resolved before the switch, so every case
       // acts on that entry.
       ContextMenu.ContextMenuInfo menuInfo = aItem.getMenuInfo();
       AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
       CallEntry callrow = (CallEntry) lv.getItemAtPosition(info.position);

       switch (aItem.getItemId())
       {
          case MENU_CALL:
          {
           
            PicoUtils.startCalling(this, callrow.phoneNumber);
            return true;
          }
          
          // Consumed without any action.
          case MENU_SEND_SMS:
          {
            return true;
          }
          
          case MENU_ADD_TO_CONTACTS:
          {
            
            PhApp.setCurrentActivity(this);
            // A string resource read as a boolean chooses between the native contacts editor and
            // the inherited addEditContact.
            if(PicoUtils.getStringBoolean(R.string.enable_native_add_caontact)){
              AddressBookUtils.addContactToContactList(this,callrow.phoneNumber);
            }else{
              addEditContact(callrow.phoneNumber);
            }
            return true;
          }

          case MENU_REMOVE_FROM_CALL_LOG:
            
                        
            // When remove_last_recent_call is enabled, the entry removed is the last one
            // CallsTable returns for this number rather than the pressed row. For example, with
            // three calls from the number, calls.get(2) is removed.
            if(PicoUtils.getStringBoolean(R.string.remove_last_recent_call)){
              List<CallEntry> calls=CallsTable.getInstance().getCallsByPhoneNumber(callrow.phoneNumber);
              callrow = calls.get(calls.size() - 1);
            }
            
            CallsTable.getInstance().removeCall(callrow);
            // This case has no return, so after the removal it falls out of the switch and returns
            // false. The list is reset to all calls with no button selected.
            updateCallHistoryList(PhApp.CALLTYPEALL, null);
       }

       return false;
    }

  // ---- Main Menu ----


  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
     super.onCreateOptionsMenu(menu);

     MenuItem logViewBy = menu.add(0, MENU_VIEW_BY, 0, R.string.upc_view_by);
     logViewBy.setIcon(android.R.drawable.ic_menu_view);

     MenuItem menuClearAll = menu.add(0, MENU_DELETE_ALL, 0, R.string.recent_delete_all);
     menuClearAll.setIcon(R.drawable.ic_menu_clear_mdpi);

     return true;
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item)
  {
     switch (item.getItemId())
     {

        case MENU_DELETE_ALL:
        {
          // Only sort indexes 0 and 1 delete anything. Index 0 passes type 0 to removeCalls. Index
          // 1 passes 3, the call type that updateCallHistoryList maps to index 1, and then resets
          // the index to 0. In the outgoing or incoming views nothing is removed, but the list is
          // still reset to all calls.
          if(selectedSort==0){
            CallsTable.getInstance().removeCalls(null,0);
          } else if(selectedSort==1){
            CallsTable.getInstance().removeCalls(null,3);
            selectedSort = 0;
          }
          updateCallHistoryList(PhApp.CALLTYPEALL, null);
          break;
        }

        case MENU_VIEW_BY:
        {
          showSortDialog();
          break;
        }


     }

      // Handled items are still passed to the superclass, and its result is what gets returned.
      return super.onMenuItemSelected(featureId, item);

  }

  private void showSortDialog() {

    // Five entries in full mode, where the last one, cancel, falls to the default branch below.
    // Otherwise only all and missed are offered.
    int itemsNum=isFullMode?5:2;
    String[] sortOptions = new String[itemsNum];
    sortOptions[0] = getString(R.string.recent_view_all_calls);
    sortOptions[1] = getString(R.string.recent_view_missed_calls);
    if(isFullMode){
      sortOptions[2] = getString(R.string.recent_view_outgoing_calls);
      sortOptions[3] = getString(R.string.recent_view_incoming_calls);
      sortOptions[4] = getString(R.string.upc_cancel);

    }


    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    // selectedSort is passed as the checked index, so the dialog opens on the current view.
    builder.setSingleChoiceItems(sortOptions, selectedSort, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        }
    });
    builder.setIcon(getPopUpIcon());
    builder.setTitle(getString(R.string.upc_view_by));
    builder.setItems(sortOptions, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
           // updateCallHistoryList sets selectedSort from the call type, and each case then
           // overwrites it with the dialog index. Choosing item 1 therefore always leaves
           // selectedSort at 1, so the next dialog checks the row that was picked.
           switch(item){
           case 0: {
             updateCallHistoryList(PhApp.CALLTYPEALL, null);
             selectedSort = 0;
             break;
           }
           case 1: {
             updateCallHistoryList(PhApp.CALLTYPEMISSED, null);
             selectedSort = 1;
             break;
           }
           case 2: {
             updateCallHistoryList(PhApp.CALLTYPEOUTGOING, null);
             selectedSort = 2;
             break;
           }
           case 3: {
             updateCallHistoryList(PhApp.CALLTYPEINCOMING, null);
             selectedSort = 3;
             break;
           }
           default:{
             break;
           }
           }
            // Runs after every choice, including cancel, so the dialog always closes.
            dialog.cancel();
       }
    });
    AlertDialog alert = builder.create();
    alert.show();


  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Undoes the registrations made in onCreate, then stops the current adapter's photo loader.
    CallBackHandler.unregisterCallLogsChangeCallBack(callLogsChangeCallBack);
    CallBackHandler.unregisterRecentCallListActionCallback(recentCallListAction);

    if (cla != null) {
      cla.getPhotoLoader().stop();
    }

  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    Log.d(TAG, "onNewIntent");
    // Only when the activity is hosted in a parent activity are missed calls marked read and the
    // parent's intent cleared.
    if (getParent() != null) {
      CallsTable.getInstance().resetReadMissedCalls();
      getParent().setIntent(null);
    }

  }

  @Override
  public void onPause() {
    super.onPause();
    Log.d(TAG, "onPause");
    if (cla != null) {
      // Photo loading is paused while the screen is hidden and resumed in onResume.
      cla.getPhotoLoader().pause();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.d(TAG, "onResume");
    // Outside PicoStartTab, the notification is cleared on every resume. Inside it, the
    // notification is cleared, and missed calls marked read, only when this activity's tab is the
    // current one.
    if (!(getParent() instanceof PicoStartTab)) {
      NotificationUtils.getInstance().removeNotificationMissedCall();
    }
    if (cla != null) {
      cla.getPhotoLoader().resume();
    }
    // Because we might have switched to other tab
    updateCallHistoryList(PhApp.CALLTYPEALL, allCallsButton);
    if (getParent() instanceof PicoStartTab) {
      PicoStartTab picoStartTab = (PicoStartTab) getParent();
      if (picoStartTab.isCurrentTab(RecentCallsActivity.class)) {
        CallsTable.getInstance().resetReadMissedCalls();
        NotificationUtils.getInstance().removeNotificationMissedCall();
      }
    }
  }

  // Calls all.incoming,outgoing,missed
  private void setFilterButtons() {
    // Set All button functionality
    allCallsButton = (Button) findViewById(R.id.recentcalls_all_button);
    // Set default view to ALL, as is the button
    updateCallHistoryList(PhApp.CALLTYPEALL, allCallsButton);
    // Each filter button reloads the list with its call type and passes itself so it is marked as
    // selected.
    allCallsButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        updateCallHistoryList(PhApp.CALLTYPEALL, v);
      }
    });

    ImageButton incomingCalls_button = (ImageButton) findViewById(R.id.recentcalls_incoming_sort_button);
    incomingCalls_button.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Create child views
        updateCallHistoryList(PhApp.CALLTYPEINCOMING, v);
      }
    });

    ImageButton outgoingCalls_button = (ImageButton) findViewById(R.id.recentcalls_outgoing_sort_button);
    outgoingCalls_button.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        // Create child views
        updateCallHistoryList(PhApp.CALLTYPEOUTGOING, v);
      }
    });

    ImageButton missedCalls_button = (ImageButton) findViewById(R.id.recentcalls_missed_sort_button);
    missedCalls_button.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        // Create child views

        updateCallHistoryList(PhApp.CALLTYPEMISSED, v);
      }
    });

    // In tab mode the whole filter button row is hidden, and the view-by dialog in the options
    // menu still filters the list.
    if (PicoUtils.getStringBoolean(R.string.enable_tab_mode)) {
      findViewById(R.id.buttonlayout).setVisibility(View.GONE);
    }
  }

  /**
   * Looks up the four filter buttons by id and clears their selected state. It runs on every
   * refresh, before the new selection is applied.
   */
  private void clearSelectedButtons() {
    Button allCalls_button = (Button) findViewById(R.id.recentcalls_all_button);
    allCalls_button.setSelected(false);

    ImageButton incomingCalls_button = (ImageButton) findViewById(R.id.recentcalls_incoming_sort_button);
    incomingCalls_button.setSelected(false);

    ImageButton outgoingCalls_button = (ImageButton) findViewById(R.id.recentcalls_outgoing_sort_button);
    outgoingCalls_button.setSelected(false);

    ImageButton missedCalls_button = (ImageButton) findViewById(R.id.recentcalls_missed_sort_button);
    missedCalls_button.setSelected(false);
  }

}
