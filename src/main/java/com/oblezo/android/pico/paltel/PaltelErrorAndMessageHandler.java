package com.oblezo.android.pico.paltel;

import android.content.Context;
import android.content.DialogInterface;

import com.oblezo.android.pico.R;
import com.oblezo.mvutil.ui.GUIUtils;

public class PaltelErrorAndMessageHandler {
	/**
	 * Shows an error dialog with an OK button and, optionally, a retry button.
	 * @param justOk true to show only the OK button
	 */
	public static void handleConnectionError(final Context context, final ErrorButtonCallBack callBack, String errorMsg, String title, boolean justOk){
		DialogInterface.OnClickListener retryButton = null;
		// A retry button is only created when there is a callback to notify and justOk is false; a
		// null listener passed on leaves that button off.
		if (callBack != null && !justOk){
			retryButton = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					if (callBack != null){
						callBack.onRetryClick();
					}
				}
			};
		}
		//OK Button:
        final DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The callback is told before the dialog closes, and only when one was given.
                if (callBack != null){
                	callBack.onOkClick();
                }
                dialog.cancel();
            }
        };
    	GUIUtils.createAlertDialog(context,
    											//title
    											title,
    	                                         //msg
    	                                         errorMsg,
    	                                         //OK (eventually, does nothing but close the popup dialog)
    	                                         okButton,
    	                                         context.getString(R.string.ok_button),
    	                                         //retry
    	                                         retryButton,
    	                                         context.getString(R.string.upc_retry),
    	                                         //Icon
    	                                         android.R.drawable.ic_dialog_alert);
	}
	/**
	 * Callbacks for the OK and RETRY button click listeners
	 */
	public interface ErrorButtonCallBack{
		/**
		 * Called after the user presses OK, before the dialog is cancelled.
		 */
		public void onOkClick();
		/**
		 * Called after the dialog is cancelled, when the user presses retry.
		 */
		public void onRetryClick();
	}
	/**
	 * Shows OK and retry whenever a callback is given.
	 */
	public static void handleConnectionError(Context context, ErrorButtonCallBack callBack, String errorMsg, String title){
		handleConnectionError(context, callBack, errorMsg, title, false);
	}
}
