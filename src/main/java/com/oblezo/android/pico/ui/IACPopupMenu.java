package com.oblezo.android.pico.ui;

import android.content.Context;
import android.os.Build;
import android.view.View;

/**
 * Menu class to be inherited by specific menu implementations 
 */
public  abstract class IACPopupMenu {	
	
	/**
	 * Simple id and title pair. It is an inner class, so each item is created through an instance
	 * of a concrete menu.
	 */
	public class ACMenuItem{
		private int itemId;
		private String title;		
	
		
		public ACMenuItem( int id,String title ){
			this.setItemId(id);
			this.setTitle(title);		
		}

    	
        public int getItemId() {
			return itemId;
		}
		public void setItemId(int id) {
			this.itemId = id;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
	}

	/**
	 * Menu item selection listener
	 *
	 */
	public interface ACOnMenuClickListener{
		/**
		 * Returns true when the click was handled.
		 */
		boolean onMenuItemClick(ACMenuItem item);
	}
	
	/**
	 * Calls the various implementations of Popup menu based on versions.
	 * @param context - the current context
	 * @param anchor - the view to be anchored by the Popup Menu
	 *  
	 */
	public static IACPopupMenu createPopMenu(Context context,final View anchor){
    	// The first test is implied by the second, so only SDK 11 and above take the V11 menu; SDK
    	// 10 and below take the V10 menu.
    	if ( (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) )
    	{
    		return new ACPopupMenuV11(context,anchor);
    	}else{
    		return new ACPopupMenuV10(context,anchor);
    	}
    }
	
	/**
	 * To show the popup menu view.
	 * 
	 */
	public abstract void show();

	/**
	 * To add items to the menu.
	 * @param groupId to be represented by an integer value
	 * @param itemId to be represented by an integer value
	 * @param order or priority 
	 * @param title to be displayed to the user
	 * 
	 */
	public abstract void addMenu(int groupId,int itemId, int order, String title);
	
	/**
	 * To set the listener for selection change
	 * @param listener to the menu click action
	 * 
	 */
	public abstract void setOnMenuItemClickListener(ACOnMenuClickListener listener);
}
