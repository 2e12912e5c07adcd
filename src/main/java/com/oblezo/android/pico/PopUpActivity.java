/*
 * Shows one popup, chosen by the PopupType extra under POPUP_OPTION, and finishes itself once the
 * user answers or cancels. onCreate stores the type in currentPopupType. The MAC address types
 * show a toast and a notification and finish at once. Every other type goes through showDialog(0),
 * whose onCreateDialog builds the dialog by switching on currentPopupType rather than on the id.
 * Depending on the type and answer, the popup then places a native call, starts DialerService,
 * closes the application or sends a remote SIP response through RemoteClientManager.
 */
package com.oblezo.android.pico;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.oblezo.android.infra.intentservice.WakefulIntentService;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.intentservice.DialerService;
import com.oblezo.android.pico.login.BasePicoStart;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.remote.RemoteClientManager;
import com.oblezo.android.pico.remote.RemoteSipMessageObject;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

public class PopUpActivity extends Activity {
  
  /**
   * Number to dial. It is set in onCreate only for DIALOG_ASK_GSM_OR_VOIP and again in the OK
   * handler of the GSM confirmation, and it is used as the dialog title and in the tel: URI.
   */
  private String phoneNumber;

  /**
   * Intent extra keys read in onCreate: PHONE_NUMBER carries a String and POPUP_OPTION carries a
   * PopupType.
   */
  public static final String PHONE_NUMBER = "phone_number";
  public static final String POPUP_OPTION = "popup_option";

  /**
   * NONE has a case in neither switch, so it reaches showDialog(0) and onCreateDialog returns null
   * for it.
   */
  public enum PopupType {
    DIALOG_APP_CLOSED, DIALOG_ASK_GSM_OR_VOIP, DIALOG_ASK_CALL_WITH_GSM, DIALOG_LANGUAGE_CHANGE, REMOTE_SIP_MESSAGE_INCOMING_CALL, REMOTE_SIP_MESSAGE_INCOMING_CALL_WITH_VIDEO, 
    MAC_ADDRESS_OK,MAC_ADDRESS_FAILED, NONE
  }

  /**
   * Assigned in onCreate and read later by onCreateDialog, so it has to be set before showDialog
   * is called.
   */
  private PopupType currentPopupType;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    try {
      // If the extra is missing or not a PopupType, this cast or the switch below throws, and the
      // catch only prints the stack trace.
      currentPopupType = (PopupType) getIntent().getSerializableExtra(POPUP_OPTION);
      switch (currentPopupType) {
      case DIALOG_ASK_GSM_OR_VOIP: {
        phoneNumber = getIntent().getStringExtra(PHONE_NUMBER);
        // onCreateDialog ignores the id and picks the dialog from currentPopupType, so phoneNumber
        // must already be set when this runs.
        showDialog(0);
        break;
      }
      case MAC_ADDRESS_OK:{
        // The toast is shown and finish() is requested inside createMacAddressMessage, but
        // execution continues, so the notification below is still posted.
        createMacAddressMessage(true);
        NotificationUtils.getInstance().showMacNotification(true);
        break;
      }
      case MAC_ADDRESS_FAILED:{
        createMacAddressMessage(false);
        NotificationUtils.getInstance().showMacNotification(false);
        break;
      }
      default: {
        showDialog(0);
        break;
      }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {

    // Stays null for any type without a case below, and that null is what gets returned.
    Dialog dialog = null;
    switch (currentPopupType) {
    case DIALOG_APP_CLOSED: {
      dialog = new AlertDialog.Builder(PopUpActivity.this).setTitle(R.string.app_name).setMessage(R.string.app_closed_popup_msg).setPositiveButton(
          R.string.ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              // OK closes the whole application before ending this popup, while cancelling only
              // ends the popup.
              BasePicoStart.closeApplication();
              finish();
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          finish();

        }

      }).create();
      break;
    }
    case DIALOG_ASK_GSM_OR_VOIP: {
      dialog = new AlertDialog.Builder(PopUpActivity.this).setTitle(phoneNumber).setItems(R.array.gsm_or_voip, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {

          // The chosen label is shown as a toast. Index 0 starts a native call; any other index
          // starts a call through DialerService.
          String[] callTypes = getResources().getStringArray(R.array.gsm_or_voip);

          GUIUtils.createToast(PopUpActivity.this, callTypes[which]);

          if (which == 0) {
            // ACTION_CALL with a tel: URI places the call directly, and the GSM flag is set in
            // Prefs before the call activity starts.
            Intent it = new Intent("android.intent.action.CALL", (Uri.parse("tel:" + phoneNumber)));
            Prefs.setSPNextCallToGsm(true);
            startActivity(it);
          } else {
            // The number reaches DialerService through this static field. The static wake lock is
            // taken before the service starts so the device stays awake until the service runs.
            PhApp.natvieCallPhoneNumber = phoneNumber;
            WakefulIntentService.acquireStaticLock(PopUpActivity.this);
            startService(new Intent(PopUpActivity.this, DialerService.class));

          }
          // Runs after both choices, so the popup closes as soon as a call has been started.
          finish();
        }

      }).setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          finish();
        }
      }).create();
      break;
    }
    case DIALOG_ASK_CALL_WITH_GSM: {
      dialog = new AlertDialog.Builder(PopUpActivity.this).setTitle(R.string.app_name).setMessage(R.string.call_interception_with_no_register).setPositiveButton(
          R.string.ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              // phoneNumber is only read in onCreate for DIALOG_ASK_GSM_OR_VOIP, so it is read
              // from the intent here.
              phoneNumber = getIntent().getStringExtra(PHONE_NUMBER);
              Intent it = new Intent("android.intent.action.CALL", (Uri.parse("tel:" + phoneNumber)));
              Prefs.setSPNextCallToGsm(true);
              startActivity(it);
              finish();
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          finish();
        }
      }).create();
      break;
    }
    case DIALOG_LANGUAGE_CHANGE: {
      // Only acknowledges the language error; OK finishes the popup and changes nothing else.
      dialog = new AlertDialog.Builder(this).setTitle(R.string.change_language_error_title).setIcon(android.R.drawable.ic_dialog_alert).setMessage(
          R.string.change_language_error_message).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          finish();
        }
      }).create();
      break;
    }
    
    case REMOTE_SIP_MESSAGE_INCOMING_CALL:{
      // Both remote SIP cases share one builder method, and the flag only controls whether the
      // accept-with-video button is visible.
      dialog=createRemoteSipMessageIncomingCallDialog(false);
      break;
    }
    
    case REMOTE_SIP_MESSAGE_INCOMING_CALL_WITH_VIDEO:{
      dialog=createRemoteSipMessageIncomingCallDialog(true);
      break;
    }
    

    default: {
      break;
    }
    }

    return dialog;
  }
  
  /**
   * Shows the success or failure text as a long toast and finishes at once, so no dialog is ever
   * built for the MAC address types.
   */
  private void createMacAddressMessage(boolean isSuccess){
    Log.d("BBB","Showing createMacAddressMessage");
    String message=isSuccess ? getString(R.string.mac_address_msg_success): getString(R.string.mac_address_msg_fail);
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    finish();
  }
  
  /**
   * Inflates R.layout.remote_incoming_call_layout as the dialog's view and wires its accept,
   * decline and accept-with-video buttons. Each button sends the matching RemoteSipResponseType
   * through RemoteClientManager, dismisses and finishes. Cancelling finishes without sending any
   * response.
   */
  private Dialog createRemoteSipMessageIncomingCallDialog(boolean enableVideo) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);  
    LayoutInflater inflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
    View layout=inflater.inflate(R.layout.remote_incoming_call_layout,null);
    builder.setView(layout);
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        finish();
      }
    });
    
    final AlertDialog dialog=builder.create();
    
    Button accept=(Button)layout.findViewById(R.id.remote_call_buttons_accept);
    accept.setOnClickListener(new View.OnClickListener() {
      
      public void onClick(View v) {
        RemoteClientManager.sendIncomingResultRemoteSipMessage(RemoteSipMessageObject.RemoteSipResponseType.ACCEPT);
        dialog.dismiss();
        finish();
      }
    });
    
    Button reject=(Button)layout.findViewById(R.id.remote_call_buttons_decline);
    reject.setOnClickListener(new View.OnClickListener() {
      
      public void onClick(View v) {
        RemoteClientManager.sendIncomingResultRemoteSipMessage(RemoteSipMessageObject.RemoteSipResponseType.REJECT);
        dialog.dismiss();
        finish();
        
      }
      
     
    });
    
    
    final Button acceptWithVideo=(Button)layout.findViewById(R.id.remote_call_buttons_accept_with_video);
    // do we show accept with video button?
    if(!enableVideo){
      // INVISIBLE hides the button but keeps its space in the layout, and the click listener below
      // is still attached to it.
      acceptWithVideo.setVisibility(Button.INVISIBLE);
    }
    
    acceptWithVideo.setOnClickListener(new View.OnClickListener() {
      
      public void onClick(View v) {
        RemoteClientManager.sendIncomingResultRemoteSipMessage(RemoteSipMessageObject.RemoteSipResponseType.ACCEPT_WITH_VIDEO);
        dialog.dismiss();
        finish();

      }
    });
   
    return builder.create();
    
  }
  
  
}
