/*
 * Wraps the platform PopupMenu anchored to a view. It adds items to that menu and forwards each
 * click as a new ACMenuItem built from the clicked item's id and title.
 */
package com.oblezo.android.pico.ui;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

public class ACPopupMenuV11 extends IACPopupMenu {

    private PopupMenu popupMenu;
    private ACOnMenuClickListener listener;

    protected ACPopupMenuV11(Context context, View anchor) {
        popupMenu = new PopupMenu(context, anchor);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // With no listener set, the click is reported as not handled.
                if (listener != null) {
                    ACMenuItem menuItem =  new ACMenuItem(item.getItemId(), item.getTitle().toString());
                    return listener.onMenuItemClick(menuItem);
                }
                return false;
            }
        });
    }

    @Override
    public void setOnMenuItemClickListener(
            ACOnMenuClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        if (popupMenu != null) {
            popupMenu.show();
        }
    }

    @Override
    public void addMenu(int groupId, int id, int order, String title) {
        if (popupMenu != null) {
            // groupId, id and order pass straight through, so the PopupMenu orders items by the
            // order value.
            popupMenu.getMenu().add(groupId, id, order, title);
        }
    }
}
