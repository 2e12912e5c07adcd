package com.oblezo.sip.stack.dialog;

import com.oblezo.mvutil.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

	/**
	 * Table for dialogs.
	 */
	public class DialogManager
	{
		private static final String TAG = "DlgManager";
		
		/**
		 * Maps DialogId to AbstractDialog; one dialog may appear under several ids. Must be
		 * initialized before any other call, otherwise synchronizing on null throws.
		 */
		public static Map dialogsTable = null;
		
		private static RemoveDialogCallback removeDialogCallback;
	
		public static void initialize()
		{
			// Initialization is allowed once; a second call fails rather than discarding
			// registered dialogs.
			if( dialogsTable != null )
				throw new IllegalStateException( "DialogManager is already initialized" );
			
			dialogsTable = new HashMap();
		}
	
		public static boolean isInitialized()
		{
			return dialogsTable != null;
		}
	
		/**
		 * Set {@link RemoveDialogCallback} to get notifications about the dialog remove events from a
		 * dialog table.
		 * 
		 * @param callback
		 *            dialog removal callback function (you can pass null to reset the handler)
		 */
		public static void setRemoveDialogCallback( RemoveDialogCallback callback )
		{
			removeDialogCallback = callback;
		}
	
		/**
		 * 
		 * @return Get/return removeDialog callback (previously set by
		 *         {@link #setRemoveDialogCallback(RemoveDialogCallback)}).
		 */
		public static RemoveDialogCallback getRemoveDialogCallback()
		{
			return removeDialogCallback;
		}
	
		/**
		 * Registers the dialog in the table under the given id.
		 * 
		 * @param dlg the dialog
		 * @param did the dialog identifier
		 * @return the dialog already registered under the id, or null
		 */
		public static AbstractDialog addDialog( AbstractDialog dlg, DialogId did )
		{
			AbstractDialog exdlg;
	
			synchronized( dialogsTable )
			{
				/* The dialog is already registered under this id */
				if( dlg.idsContains( did ) )
					return null;
				
				exdlg = (AbstractDialog) dialogsTable.get( did );
				// An existing entry is kept and returned; dlg is not registered, and the caller
				// decides how to resolve the conflict.
				if( exdlg == null )
				{
					dialogsTable.put( did, dlg );
					dlg.addIds( did );
				}
			}
			
			if( Log.isLoggable( TAG, Log.DEBUG ) )
			{
				StringBuffer sb = new StringBuffer();
				
				sb.append( "DialogManager.addDialog():" );
				if( exdlg == null )
					sb.append( " added" );
				else
					sb.append( " ALREADY EXIST" );
				sb.append( " did=" ).append( did );
				sb.append( " dlg=" ).append( dlg );
				sb.append( " thread=" ).append( Thread.currentThread().getName() );
				
				Log.d( TAG, sb.toString() );
			}
			
			return exdlg;
		}
		
		/**
		 * Remove from the mapping all temporary dialog IDs (with the pseudo local tag)
		 * from the given dialog.
		 * 
		 * @param dlg the dialog whose temporary ids are removed
		 */
		public static void removeTemporaryDialogId( AbstractDialog dlg )
		{
			StringBuilder sb = null;
			if(	Log.isLoggable( TAG, Log.DEBUG ) )
				sb = new StringBuilder();

			synchronized( dialogsTable )
			{
				Iterator<DialogId> itr = dlg.iteratorIds();
				while( itr.hasNext() )
				{
					DialogId did = itr.next();
					// hasLocalTag is false for both pseudo and empty local tags, so both kinds are
					// removed.
					if( !did.hasLocalTag() )
					{
						dialogsTable.remove( did );
						// Removing through the iterator keeps the dialog's own id list consistent
						// with the table.
						itr.remove();
						if( sb != null )
							sb.append( ' ' ).append( did ); 
					}
				}
			}
			
			if( sb != null )
				Log.d( TAG, "removeTemporaryDialogId: " + sb.toString() + " dlg=" + dlg ); 
		}
		
		/**
		 * Registers the dialog under the given id as its only table entry.
		 * 
		 * @param dlg the dialog
		 * @param did the dialog identifier
		 * @return the dialog already registered under the id, or null
		 */
		public static AbstractDialog addDialogEnsureSingleEntry( AbstractDialog dlg, DialogId did )
		{
			AbstractDialog exdlg;
		
			synchronized( dialogsTable )
			{
				/* The dialog is already registered under this id */
				if( dlg.idsContains( did ) )
					return null;
				
				exdlg = (AbstractDialog) dialogsTable.get( did );
				if( exdlg == null )
				{
					// The new id is put first, so if it equals an old id the loop below removes it
					// again while the list still records it.
					dialogsTable.put( did, dlg );
	
					/* Drop every id previously registered for this dialog */
					Iterator<DialogId> itr = dlg.iteratorIds();
					while( itr.hasNext() )
					{
						DialogId oldDid = itr.next();
						dialogsTable.remove( oldDid );
					}
					dlg.clearIds();
					dlg.addIds( did );
				}
			}
			
			if( Log.isLoggable( TAG, Log.DEBUG ) )
			{
				StringBuffer sb = new StringBuffer();
				
				sb.append( "DialogManager.addDialogEnsureSingleEntry():" );
				if( exdlg == null )
					sb.append( " added" );
				else
					sb.append( " ALREADY EXIST" );
				sb.append( " did=" ).append( did );
				sb.append( " dlg=" ).append( dlg );
				sb.append( " thread=" ).append( Thread.currentThread().getName() );
				
				Log.d( TAG, sb.toString() );
			}
			return exdlg;
		}
	
		/**
		 * Gets the dialog registered under the given id.
		 * 
		 * @param did the dialog identifier
		 * @return the dialog or null if not found
		 */
		public static AbstractDialog getDialog( DialogId did )
		{
			AbstractDialog dlg;
			synchronized( dialogsTable )
			{
				dlg = (AbstractDialog) dialogsTable.get( did );
			}

			if( Log.isLoggable( TAG, Log.DEBUG ) )
			{
				StringBuffer sb = new StringBuffer();
				
				sb.append( "DialogManager.getDialog():" );
				sb.append( " did=" ).append( did );
				sb.append( " dlg=" ).append( dlg );
				
				Log.d( TAG, sb.toString() );
			}
			
			return dlg;
		}
	
		/**
		 * Cleans the dialog and removes all its entries from the dialog table.
		 * 
		 * @param dlg the dialog to remove
		 */
		public static void removeDialog( AbstractDialog dlg )
		{
			// clean runs before the ids are dropped and outside the table lock.
			dlg.clean();
			
			boolean wasInTable = false;
			synchronized( dialogsTable )
			{
				Iterator<DialogId> itr = dlg.iteratorIds();
				while( itr.hasNext() )
				{
					DialogId did = itr.next();
					if( dialogsTable.remove( did ) != null )
						wasInTable = true;
				}
				dlg.clearIds();
			}
			
			// The callback fires only if something was actually removed, so repeat removals stay
			// silent.
			if( wasInTable )
			{
				if( removeDialogCallback != null )
				{
					// A failing callback is logged and swallowed so removal always completes.
					try
					{
						removeDialogCallback.removeDialog( dlg );
					}
					catch( Throwable e )
					{
						Log.e( TAG, "RemoveDialogCallback error", e );
					}
				}
			
				if( Log.isLoggable( TAG, Log.DEBUG ) )
					Log.d( TAG, "removeDialog(): " + dlg.toString() );
			}
		}
		
		/**
		 * Returns string contains all sections of the dialogs table.
		 * 
		 * @return dialog mapping table to string.
		 */
		public static String dialogsTableToString()
		{
			/*
			 * Copy the table under the lock so that it can be printed without
			 * holding it.
			 */
			Map<DialogId, AbstractDialog> copyMap = new HashMap<DialogId, AbstractDialog>();
			synchronized( dialogsTable )
			{
				Iterator section = dialogsTable.values().iterator();
				while( section.hasNext() )
				{
					AbstractDialog edlg = (AbstractDialog) section.next();
					// Keyed by each dialog's primary id, so a dialog under several ids is printed
					// once and the printed size can be smaller than the table.
					copyMap.put( edlg.getDialogId(), edlg );
				}
			}
			
			StringBuffer sb = new StringBuffer();
			sb.append( "~~~~~~~~~~~~~~~~~~~ dialogsTable size=" ).append( copyMap.size() ).append( "~~~~~~~~~~~~~~~~~~~~~\r\n" );
			for( AbstractDialog edlg : copyMap.values() )
			{
				sb.append( edlg.getDialogId() ).append( " --> " ).append( edlg ).append( '\r' ).append( '\n' );
			}
			sb.append( "~~~~~~~~~~~~~~~~~~~ end of dialogsTable ~~~~~~~~~~~~~~~~~~~~~~~\r\n" );
			
			return sb.toString();
		}
	}
