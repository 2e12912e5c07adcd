/*
 * selectedPosition is the only record of the choice. The constructor sets it to the first entry
 * matching the saved value, addItem can move it to a new entry, and a tap moves it and plays the
 * tone. getUri and isCustomerRingtone read it. Tones play through either the framework Ringtone
 * kept in playing or RingManager's media player. stopRingtone halts both, so the caller should
 * call it when leaving the screen.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.oblezo.android.infra.RingManager;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.RingtoneActivity;

import java.util.List;

/**
 * Single-choice list of ringtones. Tapping a row chooses it and plays it once; the chosen entry's
 * uri is what RingtoneActivity saves. An added file (PATH) is saved as its file path, which
 * IncomingCallActivity plays with the media player; the customer's own tone is saved as
 * RingtoneActivity.SPECIFIC_RINGTONE.
 */
public class RingtonesListAdapter extends BaseAdapter {

	private final Context context;
	private final List<RingtoneActivity.RingtoneHolder> ringtones;
	/**
	 * Decides whether an entry without a uri plays the default notification sound or the default
	 * ringtone.
	 */
	private final boolean isXMPP;
	/**
	 * -1 means nothing is chosen and no row is drawn checked.
	 */
	private int selectedPosition = -1;
	private Ringtone playing;

	public RingtonesListAdapter(Context context, List<RingtoneActivity.RingtoneHolder> ringtones, String lastUri, boolean isXMPP) {
		this.context = context;
		this.ringtones = ringtones;
		this.isXMPP = isXMPP;
		// Stops at the first match, so among equal entries the earliest is chosen. With no match
		// it stays -1.
		for (int i = 0; i < ringtones.size() && selectedPosition == -1; i++) {
			if (isSaved(ringtones.get(i), lastUri)) {
				selectedPosition = i;
			}
		}
	}

	private boolean isSaved(RingtoneActivity.RingtoneHolder holder, String savedUri) {
		if (holder.type == RingtoneActivity.RigntoneType.CUSTOMER) {
			// The customer entry matches the marker value, not a uri.
			return RingtoneActivity.SPECIFIC_RINGTONE.equals(savedUri);
		}
		if (holder.type == RingtoneActivity.RigntoneType.PATH) {
			return holder.fullPath != null && holder.fullPath.equals(savedUri);
		}
		// An entry with no uri is the default tone; it matches a null or empty saved value.
		if (holder.uri == null) {
			return savedUri == null || savedUri.equals("");
		}
		return holder.uri.toString().equals(savedUri);
	}

	/**
	 * Adds an entry; when select is true it becomes the chosen one.
	 */
	public void addItem(RingtoneActivity.RingtoneHolder holder, boolean select) {
		ringtones.add(holder);
		if (select) {
			// The new last index. For example, with 5 entries the added one is at index 5.
			selectedPosition = ringtones.size() - 1;
		}
		notifyDataSetChanged();
	}

	/**
	 * The chosen entry's uri (an added file as a path uri), or null for the default tone or when
	 * nothing is chosen.
	 */
	public Uri getUri() {
		// Guards against -1 and against positions past the end of the list.
		if (selectedPosition < 0 || selectedPosition >= ringtones.size()) {
			return null;
		}
		RingtoneActivity.RingtoneHolder holder = ringtones.get(selectedPosition);
		if (holder.type == RingtoneActivity.RigntoneType.PATH) {
			return Uri.parse(holder.fullPath);
		}
		return holder.uri;
	}

	public boolean isCustomerRingtone() {
		return selectedPosition >= 0 && selectedPosition < ringtones.size()
				&& ringtones.get(selectedPosition).type == RingtoneActivity.RigntoneType.CUSTOMER;
	}

	public void stopRingtone() {
		if (playing != null) {
			playing.stop();
			playing = null;
		}
		// RingManager is always stopped too, because the previous tone may have played through
		// either path.
		RingManager.stopRingingMP();
	}

	private void play(RingtoneActivity.RingtoneHolder holder) {
		// Stopping first ensures only one tone plays at a time.
		stopRingtone();
		if (holder.type == RingtoneActivity.RigntoneType.CUSTOMER) {
			// The customer tone plays the file named by the standard_call_ring_file resource.
			RingManager.startRingingMP(context.getString(R.string.standard_call_ring_file), false, true);
		} else if (holder.type == RingtoneActivity.RigntoneType.PATH) {
			RingManager.startRingingMP(holder.fullPath, false, true);
		} else {
			Uri uri = holder.uri != null ? holder.uri
					: RingtoneManager.getDefaultUri(isXMPP ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_RINGTONE);
			playing = RingtoneManager.getRingtone(context, uri);
			// RingtoneManager.getRingtone can return null, in which case nothing plays.
			if (playing != null) {
				playing.play();
			}
		}
	}

	@Override
	public int getCount() {
		return ringtones.size();
	}

	@Override
	public Object getItem(int position) {
		return ringtones.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The framework single-choice layout, whose text1 is a CheckedTextView.
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
		}
		CheckedTextView tv = (CheckedTextView) convertView.findViewById(android.R.id.text1);
		final RingtoneActivity.RingtoneHolder holder = ringtones.get(position);
		tv.setText(holder.title);
		tv.setChecked(position == selectedPosition);
		// The listener is set again on every bind so it captures this row's position and holder.
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectedPosition = position;
				// Redraws every row, so only the newly chosen one stays checked.
				notifyDataSetChanged();
				play(holder);
			}
		});
		return convertView;
	}
}
