/*
 * Shows a popup menu as an item list in an AlertDialog with a cancel button; the anchor view is
 * ignored. addMenu appends each title to an adapter and stores its ACMenuItem under the list
 * position it takes. show's click handler uses that position to find the item and pass it to the
 * listener. The listener is read at click time, so it may be set after show.
 */
package com.oblezo.android.pico.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;

import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;

import java.util.HashMap;

public class ACPopupMenuV10 extends IACPopupMenu {

    protected static final String TAG = "ACPopupMenuV10";
    private AlertDialog.Builder builderSingle;
    private ArrayAdapter<String> arrayAdapter;

    /**
     * Keys are adapter positions 0..count-1 in insertion order.
     */
    private HashMap<Integer, ACMenuItem> map;

    private ACOnMenuClickListener listener;

    protected ACPopupMenuV10(Context context, View anchor) {
        builderSingle = new AlertDialog.Builder(context);
        builderSingle.setIcon(android.R.drawable.ic_dialog_info);
        arrayAdapter  = new ArrayAdapter<String>(context,
                android.R.layout.select_dialog_item);
        map = new HashMap<Integer, ACMenuItem>();
        builderSingle.setNegativeButton(R.string.cancel_button,  new DialogInterface.OnClickListener()  {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void setOnMenuItemClickListener(ACOnMenuClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        // The adapter is attached only when show runs, so items added before that call appear in
        // the dialog.
        builderSingle.setAdapter(arrayAdapter,  new DialogInterface.OnClickListener()  {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    Log.d(TAG, "item clicked = " + which);
                    ACMenuItem item =map.get(which);
                    Log.d(TAG, "item clicked = " + item.getTitle());
                    listener.onMenuItemClick(item);
                }
                // The dialog closes after any item click, with or without a listener, and the
                // listener's return value is ignored.
                dialog.dismiss();
            }
        });
        builderSingle.show();
    }

    @Override
    public void addMenu(int groupId, int id, int order, String title) {
        // groupId and order are ignored; adding "A" then "B" maps 0 to A and 1 to B.
        ACMenuItem menuItem = new ACMenuItem(id, title);
        Log.d(TAG, "item added = " + title + " : " +  arrayAdapter.getCount());
        // key is the adapter position the item is about to take
        map.put(arrayAdapter.getCount(), menuItem);
        arrayAdapter.add(title);
    }
}
