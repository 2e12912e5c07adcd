/*
 * Builds the row list for a sectioned, searchable contact list: subclasses supply getName, and
 * setSearchFilter turns the full contectList into currentContectList, where a null entry stands
 * for a first-letter header placed before the contacts that match. The constructor runs
 * setSearchFilter("") so currentContectList exists before getCount is asked, and each later filter
 * change rebuilds it and notifies the list. getView only records the first visible row in the
 * static listPosition, shared by every instance, and returns convertView as given. showPopup
 * offers a delete that removes the contact natively and, on success, from BaseSyncContacts.
 */
package com.oblezo.android.pico.listadapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;
import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.keypad.SyncContact;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseContactListAdapter extends BaseAdapter implements SectionIndexer {

	public static interface ListOnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id);
	}

	public static interface ListContextMenuListener {
		public void onCreateContextMenu(ContextMenu menu, View v, int position);
	}

	public static interface CallButtonClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id);
	}

	private Context context;
	protected LayoutInflater mInflater;
	/**
	 * Full, unfiltered source list; currentContectList is the filtered view with null headers, and
	 * it is what getCount and getContectList expose.
	 */
	protected List contectList;
	protected List currentContectList;
	protected ContactPhotoLoader mPhotoLoader;
	protected String filter = "";
	/**
	 * One first letter per matching contact, in list order, so a letter repeats once for each
	 * contact under it.
	 */
	protected String section[];

	protected ListContextMenuListener onCreateContextMenuListener;
	protected ListOnItemClickListener callButtonClickListener;
	protected ListOnItemClickListener onCreateItemClickListener;

	private boolean highlightTextEnable;

	/**
	 * Static, so it is shared by all instances; it becomes -1 after resetListPosition.
	 */
	public static int listPosition;
	protected ListView contactListView;

	public BaseContactListAdapter(Context context, List contectList, int defaultPicture, ContactPhotoLoader.PhotoLoader photoLoader, ListView contactListView) {
		this.context = context;
		this.contactListView = contactListView;
		highlightTextEnable  = PicoUtils.getStringBoolean(R.string.highlight_text_in_search_contact);
		mInflater = LayoutInflater.from(context);
		this.contectList = contectList;
		mPhotoLoader = new ContactPhotoLoader(context.getApplicationContext(), defaultPicture, photoLoader);
		setSearchFilter("");
	}

	@Override
	public int getCount() {
		return currentContectList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the contact; entries are read through getContectList
		// instead.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if ( contactListView != null)
			listPosition = contactListView.getFirstVisiblePosition();
		return convertView;
	}

	public ContactPhotoLoader getPhotoLoader() {
		return mPhotoLoader;
	}

	/**
	 * Example with names Adam, Bob, Ben and filter "b": Adam opens section A with a null but does
	 * not match, Bob opens B with a null and matches, and Ben shares B, giving [null, null, Bob,
	 * Ben] and sections [B, B]; removeUnusedHeaderrs then leaves [null, Bob, Ben].
	 */
	public void setSearchFilter(String filter) {
		this.filter = filter;
		currentContectList = new ArrayList();
		List<String> sctionList = new ArrayList<String>();
		int index = 0;
		for (Object contactDetails : contectList) {
			String currentFirstLetter = getFirstLetter(index);
			String prevFirstLetter = getFirstLetter(index - 1);
			// a null entry marks the header of a new first-letter section
			if (prevFirstLetter == null || !prevFirstLetter.equals(currentFirstLetter)) {
				currentContectList.add(null);
			}
			// Case-insensitive substring match; an empty filter matches every non-null name, which
			// is how the constructor fills the whole list.
			if (getName(contactDetails).toLowerCase().contains(filter.toLowerCase())) {
				currentContectList.add(contactDetails);
				sctionList.add(currentFirstLetter);
			}
			index++;
		}
		section = new String[sctionList.size()];
		sctionList.toArray(section);
		removeUnusedHeaderrs();
		notifyDataSetChanged();
	}

	private void removeUnusedHeaderrs() {
		// A header followed directly by another header has no contacts under it, so it is dropped
		// and i is stepped back to recheck the same slot.
		for (int i = 0; i < currentContectList.size(); i++) {
			if ((i + 1 < currentContectList.size()) && currentContectList.get(i) == null && currentContectList.get(i + 1) == null) {
				currentContectList.remove(i--);
			}
		}
		// A header left at the end has nothing after it, so it is dropped too.
		if (currentContectList.size() > 0 && currentContectList.get(currentContectList.size() - 1) == null) {
			currentContectList.remove(currentContectList.size() - 1);
		}
	}

	private String getFirstLetter(int index) {
		// Out-of-range indexes, null entries and null names give null, which is why index -1 for
		// the first contact always opens a section.
		return (index >= 0 && index < contectList.size() && contectList.get(index) != null && getName(contectList.get(index)) != null) ? (getName(contectList.get(index)).substring(0, 1).toUpperCase()) : null;
	}

	public abstract String getName(Object contact);

	public List<Object> getContectList() {
		return currentContectList;
	}

	public void setOnCreateContextMenuListener(ListContextMenuListener onCreateContextMenuListener) {
		this.onCreateContextMenuListener = onCreateContextMenuListener;
	}

	public void setCallButtonClickListener(ListOnItemClickListener callButtonClickListener) {
		this.callButtonClickListener = callButtonClickListener;
	}

	public void setonCreateItemClickListener(ListOnItemClickListener listener) {
		this.onCreateItemClickListener = listener;
	}

	protected void highLlightText(String displayName, TextView tv) {
		PicoUtils.highLlightText(context, displayName, displayName, tv, filter, highlightTextEnable, R.color.contacts_list_search_forground_color, R.color.contacts_list_search_background_color );
	}

	public static void resetListPosition() {
		listPosition = -1;
	}

	protected void showPopup(final SyncContact contact) {
		if ( contact != null ) {
			final CharSequence[] items = {context.getString(R.string.delete)};

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(contact.displayName);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch ( item ) {
					case 0:
						// BaseSyncContacts is updated only when the native delete reports success;
						// the dialog closes either way.
						if ( NativeContactAdapter.getInstance().deleteContact(contact.id) ) {
							BaseSyncContacts.deleteContact(contact.id);
						}
						break;
					}
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();	
		}
	}

	@Override
	public Object[] getSections() {
		return section;
	}

	@Override
	public int getPositionForSection(int i) {
		return i;
	}

	@Override
	public int getSectionForPosition(int i) {
		return 1;
	}
}
