/*
 * Lets the user pick the sound for incoming calls or, when the XMPP_RING extra is true, for
 * incoming XMPP messages, and saves the choice to Prefs2. onCreate fills a RingtonesListAdapter
 * with default entries, the system tones from getRingtones and the files the user added earlier,
 * which loadHolders reads back from preferences. The add button opens an audio picker, and
 * onActivityResult turns the picked file into a PATH holder, appends it to the stored list and
 * adds it to the adapter. Save writes the adapter's selection and finishes, and finish and onPause
 * both stop any tone the adapter is playing.
 */
package com.oblezo.android.pico;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.oblezo.android.pico.contentsharing.CSUtils;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.listadapter.RingtonesListAdapter;
import com.oblezo.android.pico.preferences.Prefs2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RingtoneActivity extends BasePicoActivity {

	/**
	 * Boolean intent extra: true selects message notification sounds, false or absent selects call
	 * ringtones.
	 */
	public static final String XMPP_RING = "XMPP_RING";
	/**
	 * Stored in SIP_CALL_SOUND instead of a uri when the customer entry is saved in call mode.
	 */
	public static final String SPECIFIC_RINGTONE = "SPECIFIC_RINGTONE";
	/**
	 * Request code for the audio picker, checked in onActivityResult.
	 */
	public static final int RINGTONE_ID = 123;

	private boolean isXMPP;
	private RingtonesListAdapter rla;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ringtone_layout);
		isXMPP = getIntent().getBooleanExtra(XMPP_RING, false);

		List<RingtoneHolder> ringtones = getRingtones(isXMPP);

		ListView lv = (ListView) findViewById(R.id.ringtones_lv);
		// The sound saved for the chosen mode is handed to the adapter together with the list.
		String lastUri;
		if (isXMPP) {
			lastUri = Prefs2.getString(Prefs2.PF.XMPP_INCOMING_MESSAGE_SOUND);
		} else {
			lastUri = Prefs2.getString(Prefs2.PF.SIP_CALL_SOUND);
		}
		// The default entries are put before the system tones. A null uri marks the default entry.
		if(PicoUtils.getStringBoolean(R.string.enable_specific_ring_option)){
			
			ringtones.add(0, new RingtoneHolder(getString(R.string.ringtone_default_customer), null, RigntoneType.CUSTOMER));
			ringtones.add(1, new RingtoneHolder(getString(R.string.ringtone_default), null, RigntoneType.DEFAULT));
			
		}else{
			ringtones.add(0, new RingtoneHolder(getString(R.string.ringtone_default), null));
		}
		rla = new RingtonesListAdapter(this, ringtones, lastUri, isXMPP);
		// Runs after rla is created because it adds the stored user files straight into the
		// adapter, so they come after the default entries and system tones.
		loadHolders(isXMPP);
		lv.setAdapter(rla);

		Button add = (Button) findViewById(R.id.ringtone_add);
		add.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				openPicker();
			}
		});

		Button save = (Button) findViewById(R.id.ringtone_save);
		save.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String uri = null;
				// When the adapter reports no uri, null is written as the sound.
				if (rla.getUri() != null) {
					uri = rla.getUri().toString();
				}
				Enums.BooleanExtended state;
				if(rla.isCustomerRingtone()){
					state = Enums.BooleanExtended.TRUE;
				}
				else{
					state = Enums.BooleanExtended.FALSE;
				}
				// The specific-ringtone flag is written in both modes, but only call mode replaces
				// the sound with SPECIFIC_RINGTONE; message mode keeps the plain uri.
				Prefs2.setEnum(Prefs2.PEF.USE_SPECIFIC_RINGTONE, state);
				if (isXMPP) {
					Prefs2.setString(Prefs2.PF.XMPP_INCOMING_MESSAGE_SOUND, uri);
				} else {
					if(rla.isCustomerRingtone()){
						Prefs2.setString(Prefs2.PF.SIP_CALL_SOUND, SPECIFIC_RINGTONE);
					}
					else{
						Prefs2.setString(Prefs2.PF.SIP_CALL_SOUND, uri);
					}
				}
				finish();
			}
		});

	}

	/**
	 * Builds one holder per system tone of the matching type; the list is empty when there are
	 * none.
	 */
	public List<RingtoneHolder> getRingtones(boolean isXMPP) {

		RingtoneManager rm = new RingtoneManager(this);

		// Message mode lists notification sounds, call mode lists ringtones.
		if (isXMPP) {
			rm.setType(RingtoneManager.TYPE_NOTIFICATION);
		} else {
			rm.setType(RingtoneManager.TYPE_RINGTONE);
		}
		Cursor cur = rm.getCursor();

		int alarmsCount = cur.getCount();
		List<RingtoneHolder> ringtones = new ArrayList<RingtoneHolder>();

		if (alarmsCount == 0) {
			// With no rows moveToFirst fails and the empty list is returned at once.
			if (!cur.moveToFirst()) {
				return ringtones;
			}
		}

		String title;

		// The cursor starts before the first row, so moveToNext lands on row 0 first; column 1 is
		// the title column of the RingtoneManager cursor, and the row position gives the tone's
		// uri.
		while (!cur.isAfterLast() && cur.moveToNext()) {

			Uri uri;
			title = cur.getString(1);
			int currentPosition = cur.getPosition();
			uri = rm.getRingtoneUri(currentPosition);
			ringtones.add(new RingtoneHolder(title, uri));
		}
		return ringtones;
	}

	/**
	 * One list entry: system tones are SIMPLE, the default entries CUSTOMER or DEFAULT with a null
	 * uri, and user-picked files PATH with fullPath set.
	 */
	public class RingtoneHolder {
		public Uri uri;
		public String title;
		public RigntoneType type;
		public String fullPath;

		public RingtoneHolder(String title, Uri uri) {
			this.title = title;
			this.uri = uri;
			this.type = RigntoneType.SIMPLE;
		}

		public RingtoneHolder(String title, Uri uri, RigntoneType type) {
			this.title = title;
			this.uri = uri;
			this.type = type;
		}

		public void setFullPath(String path) {
			this.fullPath = path;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops any tone the adapter is playing when the screen leaves the foreground.
		rla.stopRingtone();
		
	}

	@Override
	public void finish() {
		super.finish();
		rla.stopRingtone();
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back goes through finish so the playing tone is stopped; returning true consumes the
			// key.
			finish();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	private void openPicker() {

		Intent intent = new Intent();

		intent.setAction(Intent.ACTION_PICK);
		intent.setType("vnd.android.cursor.dir/audio");
		intent.setData(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);

		// The result comes back to onActivityResult under RINGTONE_ID.
		startActivityForResult(Intent.createChooser(intent, getString(R.string.add_ringtone_title)), RINGTONE_ID);
	}

	public enum RigntoneType {
		SIMPLE, CUSTOMER, DEFAULT, PATH;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Cancelled picks, missing data and other request codes are ignored.
		if (intent != null && resultCode == Activity.RESULT_OK && requestCode == RINGTONE_ID) {
			Uri uri = intent.getData();
			if (uri != null) {
				// The path's last segment becomes the title, and the path is kept so the entry can
				// be rebuilt from preferences later.
				String path = CSUtils.getRealPathFromURI(RingtoneActivity.this, uri);
				RingtoneHolder holder = new RingtoneHolder(getNameFromPath(path), uri, RigntoneType.PATH);
				holder.setFullPath(path);
				// The holder is persisted before it is shown so it reappears on the next visit;
				// addItem gets true here but false for entries loaded in onCreate.
				saveHolder(isXMPP, holder);
				rla.addItem(holder, true);
			}

		}
	}

	private void saveHolder(boolean isXMPP, RingtoneHolder holder) {

		// Call and message modes keep separate lists of added files.
		Prefs2.PF type;
		if (isXMPP) {
			type = Prefs2.PF.ADDED_RINGTONES_XMPP;
		} else {
			type = Prefs2.PF.ADDED_RINGTONES_CALL;
		}
		// entries are kept as one string separated by "@"
		String saved = Prefs2.getString(type);
		// Example: stored "A" plus new entry "B" gives "A@B"; a null or empty value gives just
		// "B".
		if (saved == null || saved.equals("")) {
			saved = "";
		} else {
			saved += "@";
		}

		saved += holderToString(holder);

		Prefs2.setString(type, saved);
	}

	private void loadHolders(boolean isXMPP) {
		Prefs2.PF type;
		if (isXMPP) {
			type = Prefs2.PF.ADDED_RINGTONES_XMPP;
		} else {
			type = Prefs2.PF.ADDED_RINGTONES_CALL;
		}
		String saved = Prefs2.getString(type);
		// An empty string means nothing has been added. Each entry starts with a uri scheme after
		// the "@" that separates it, so an "@" inside a path does not split the entry.
		if (!saved.equalsIgnoreCase("")) {
			String values[] = saved.split("@(?=\\w+://)");

			for (String s : values) {
				rla.addItem(stringToholder(s), false);
			}
		}
	}

	/**
	 * Format: content uri, then "&", then the file path. The parser splits at the first "&",
	 * so the path may contain "&" itself.
	 */
	private String holderToString(RingtoneHolder holder) {

		// Both parts come from the holder built in onActivityResult: the picked content uri and
		// the path set on it there.
		return holder.uri.toString() + "&" + holder.fullPath;
	}

	private RingtoneHolder stringToholder(String input) {

		String[] array = input.split("&", 2);
		RingtoneHolder holder = new RingtoneHolder(getNameFromPath(array[1]), Uri.parse(array[0]), RigntoneType.PATH);
		holder.setFullPath(array[1]);
		return holder;
	}

	private String getNameFromPath(String path) {

		// Only the last path segment is kept, e.g. "/sdcard/Music/song.mp3" gives "song.mp3".
		File file = new File(path);
		return file.getName();
	}

}
