/*
 * Edits the audio engine's TOS, VAD, NS, AGC and EC options, sends them to the engine service and
 * keeps them in the default shared preferences. onCreate binds the widgets and their listeners
 * before it reads stored values, so a restored value that changes a checkbox or spinner also runs
 * the listener that shows or hides its section. Each enable checkbox toggles its own section, the
 * EC mode and AES mode spinners together decide whether the AES rows appear, and each seek bar
 * echoes its progress into a label. Save pushes the values to the service first and writes
 * preferences only if every call returns, then closes the activity.
 */
package com.oblezo.android.pico;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.oblezo.android.media.AudioEngine;
import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.media.service.AudioEngineService;
import com.oblezo.android.media.service.IAudioEngineService;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

public class AudioEngineSettingsActivity extends BasePicoActivity {

	/**
	 * Widgets bound once in initGUIParams; every later method reads them, so none of those methods
	 * may run before that binding.
	 */
	private CheckBox setTosEnable;
	private SeekBar  setTosDscp;
	private CheckBox setVADStatusEnable;
	private Spinner  setVADStatusVadmode;
	private CheckBox setVADStatusDisableDTX;
	private CheckBox setNSStatusEnable;
	private Spinner  setNSStatusNsmode;
	private CheckBox setAGCStatusEnable;
	private Spinner  setAGCStatusAgcmode;
	private CheckBox setECStatusEnable;
	private Spinner  setECStatusEcmode;
	private Spinner  setECStatusAesmode;
	private SeekBar  setECStatusAesattn;
	
	private static final String TAG = "AudioEngineSetting";
	/**
	 * Preference key for the DSCP, which is stored as an int, unlike the other settings, which are
	 * strings keyed by resource entry name.
	 */
	private static final String TOS_DSCP = "setTos_dscp";

	/**
	 * Called when the activity is first created.
	 * 
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_engine_settings);
		// Must run before readFromSharedPreferences, because the fields are null until bound and
		// the listeners must already be attached for restored values to update section visibility.
		initGUIParams();
		readFromSharedPreferences();

		Button saveButton = (Button) findViewById(R.id.save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only this button applies settings; leaving with back discards any edits.
				setEngineModes();
			}
		});
	}

	private void initGUIParams() {
		setTosEnable = (CheckBox) findViewById(R.id.EditText_setTos_enable);
		setTosDscp = (SeekBar) findViewById(R.id.EditText_setTos_dscp);
		setVADStatusEnable = (CheckBox) findViewById(R.id.EditText_setVADStatus_enable);
		setVADStatusVadmode = (Spinner) findViewById(R.id.EditText_setVADStatus_vadmode);
		setVADStatusDisableDTX = (CheckBox) findViewById(R.id.EditText_setVADStatus_disableDTX);
		setNSStatusEnable = (CheckBox) findViewById(R.id.EditText_setNSStatus_enable);
		setNSStatusNsmode = (Spinner) findViewById(R.id.EditText_setNSStatus_nsmode);
		setAGCStatusEnable = (CheckBox) findViewById(R.id.EditText_setAGCStatus_enable);
		setAGCStatusAgcmode = (Spinner) findViewById(R.id.EditText_setAGCStatus_agcmode);
		setECStatusEnable = (CheckBox) findViewById(R.id.EditText_setECStatus_enable);
		setECStatusEcmode = (Spinner) findViewById(R.id.EditText_setECStatus_ecmode);
		setECStatusAesmode = (Spinner) findViewById(R.id.EditText_setECStatus_aesmode);
		setECStatusAesattn = (SeekBar) findViewById(R.id.EditText_setECStatus_aesattn);

		// Listener to AES spinners - including visibility of AES modes and
		// attenuation in
		// accordance with EC AES mode
		AdapterView.OnItemSelectedListener ItemSelectedListener = new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Both spinners share this listener, so changing either one re-evaluates both AES
				// rows.
				setAESMode();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		};
		// Set the spinner listener
		setECStatusEcmode.setOnItemSelectedListener(ItemSelectedListener);
		setECStatusAesmode.setOnItemSelectedListener(ItemSelectedListener);

		// Listener to the Audio engine check boxes
		CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The cast holds because this listener is attached only to the five enable
				// checkboxes below.
				setLayoutListener((CheckBox) buttonView);
			}

		};
		setTosEnable.setOnCheckedChangeListener(onCheckedChangeListener);
		setVADStatusEnable.setOnCheckedChangeListener(onCheckedChangeListener);
		setNSStatusEnable.setOnCheckedChangeListener(onCheckedChangeListener);
		setAGCStatusEnable.setOnCheckedChangeListener(onCheckedChangeListener);
		setECStatusEnable.setOnCheckedChangeListener(onCheckedChangeListener);

		// Listener to TOS Dscp seek bar
		setTosDscp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The label is looked up on every change and shows the raw progress, e.g. progress
				// 46 gives the label text followed by ": 46".
				TextView setTosDscpTextView = (TextView) findViewById(R.id.TextView_setTos_dscp);
				setTosDscpTextView.setText(getString(R.string.label_setTos_dscp) + ": " + progress);
			}
		});

		// Listener to AES attenuation seek bar
		setECStatusAesattn.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				TextView setECStatusAesattnTextView = (TextView) findViewById(R.id.TextView_setECStatus_aesattn);
				setECStatusAesattnTextView.setText(getString(R.string.label_setECStatus_aesattn) + ": " + progress);
			}
		});
	}

	/**
	 * Sends TOS, NS, AGC and EC to the service in that order, then saves; the VAD controls are
	 * saved but not sent here. If any call throws, the earlier calls have already reached the
	 * service but nothing is saved, an error toast appears and the activity stays open.
	 */
	private void setEngineModes() {

		try {
			IAudioEngineService service = AudioEngineConnection.getService();

			boolean enabled;
			int tos;
			enabled = setTosEnable.isChecked();
			tos = setTosDscp.getProgress();
			service.setTOS(enabled, tos);

			int nsmode;
			enabled = setNSStatusEnable.isChecked();
			// Spinner positions go through getItemPosition's string and back to an int; with
			// nothing selected the position is -1.
			nsmode = Integer.parseInt(getItemPosition(setNSStatusNsmode));
			service.setNSStatus(enabled, nsmode);

			int agcmode;
			enabled = setAGCStatusEnable.isChecked();
			agcmode = Integer.parseInt(getItemPosition(setAGCStatusAgcmode));
			service.setAGCStatus(enabled, agcmode);

			int ec, aes,attn;
			enabled = setECStatusEnable.isChecked();
			ec = Integer.parseInt(getItemPosition(setECStatusEcmode));
			aes = Integer.parseInt(getItemPosition(setECStatusAesmode));
			attn = setECStatusAesattn.getProgress();
			service.setECStatus(enabled, ec, aes, attn);

			// Reached only when every service call returned, so the stored values match what the
			// engine was given.
			saveToSharedPreferences();
		} catch (java.lang.NumberFormatException e) {
		    Log.w(TAG, "oops " + e);
			GUIUtils.createToast(this, getString(R.string.audio_engine_settings_saved_data_error));
			return;
		} catch (RemoteException e) {
		    Log.w(TAG, "oops " + e);
		    GUIUtils.createToast(this, getString(R.string.audio_engine_settings_saved_data_error));
		    return;
		}
		
		GUIUtils.createToast(this, getString(R.string.audio_engine_settings_saved_data));
		
		// Finishing only on success lets the user correct the values after an error.
		finish();
	}

	/**
	 * Returns the selected position as text for both the service calls and the string preferences;
	 * with nothing selected, AdapterView.INVALID_POSITION gives "-1".
	 */
	private String getItemPosition(Spinner spinner) {
		String str;
		
		try {
			int num = spinner.getSelectedItemPosition();
			str = String.valueOf(num);
		} catch (java.lang.NumberFormatException e) {
		    Log.w(TAG, "oops " + e);
			str = "";
		}

		return str;
	}
	
	/**
	 * Example: EC position 4 with AES position 6 shows both rows, while EC position 2 hides both
	 * whatever the AES position. Hidden rows keep their values, and setEngineModes still sends
	 * them.
	 */
	private void setAESMode(){
		// If the EC mode is 4 then show AES modes otherwise don't show it
		boolean aesModes = false, aesAttn = false;

		if(setECStatusEcmode.getSelectedItemPosition() == 4){
			aesModes = true;
			// If the AES mode is 3 or 6 then show atten otherwise don't show it
			if(setECStatusAesmode.getSelectedItemPosition() == 3 || setECStatusAesmode.getSelectedItemPosition() == 6){
				aesAttn = true;
			}
		}
		// Get the layout
		LinearLayout linearLayoutAesModes = (LinearLayout) findViewById(R.id.LinearLayout_label_setECStatus_aesmode);
		LinearLayout linearLayoutAesAttn = (LinearLayout) findViewById(R.id.LinearLayout_label_setECStatus_aesattn);
		// Set visibility
		changeLayoutVisibility(linearLayoutAesModes,aesModes);
		changeLayoutVisibility(linearLayoutAesAttn,aesAttn);
	}
	
	/**
	 * Matches the checkbox by identity to pick its section, and shows that section only while the
	 * box is checked.
	 */
	private void setLayoutListener (CheckBox checkBox){
		
		if(checkBox == setTosEnable) {
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.LinearLayout_setTos);
			changeLayoutVisibility(linearLayout, setTosEnable.isChecked());
		} 
		else if(checkBox == setVADStatusEnable) {
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.LinearLayout_setVADStatus);
			changeLayoutVisibility(linearLayout, setVADStatusEnable.isChecked());
		}
		else if(checkBox == setNSStatusEnable) {
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.LinearLayout_setNSStatus);
			changeLayoutVisibility(linearLayout, setNSStatusEnable.isChecked());
		}
		else if(checkBox == setAGCStatusEnable) {
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.LinearLayout_setAGCStatus);
			changeLayoutVisibility(linearLayout, setAGCStatusEnable.isChecked());
		}
		else if(checkBox == setECStatusEnable) {
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.LinearLayout_setECStatus);
			changeLayoutVisibility(linearLayout, setECStatusEnable.isChecked());
		}
		// For the AC engine type, the VAD, NS, AGC and EC sections are forced hidden after every
		// checkbox change, undoing any show above, so only the TOS section can appear.
		if (PhApp.veType == AudioEngine.VeType.AC) {
			((LinearLayout) findViewById(R.id.LinearLayout_setVADStatus))
					.setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.LinearLayout_label_setNSStatus_enable))
					.setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.LinearLayout_setNSStatus))
					.setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.LinearLayout_setAGCStatus))
					.setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.LinearLayout_setECStatus))
					.setVisibility(View.GONE);

		}
	}


	private void changeLayoutVisibility(LinearLayout linearLayout,boolean value){
		// GONE rather than INVISIBLE, so a hidden section takes no room in the layout.
		if(value) {
			linearLayout.setVisibility(View.VISIBLE);
		}
		else{
			linearLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the settings saved here, or where none is saved yet the values the engine service starts
	 * with (AudioEngineService.getSetting). The DSCP is 0 until saved.
	 */
	private void readFromSharedPreferences() {
		// A checkbox is checked only for the exact string "1", matching what putSetting writes.
		// Mode and attenuation strings go through Integer.parseInt, so each stored value must be
		// an integer string or onCreate throws NumberFormatException.
		setTosEnable.setChecked(getSetting(R.string.setTos_enable).equals("1"));
		setTosDscp.setProgress(PreferenceManager.getDefaultSharedPreferences(this).getInt(TOS_DSCP, 0));
		setVADStatusEnable.setChecked(getSetting(R.string.setVADStatus_enable).equals("1"));
		setVADStatusVadmode.setSelection(Integer.parseInt(getSetting(R.string.setVADStatus_vadmode)));
		setVADStatusDisableDTX.setChecked(getSetting(R.string.setVADStatus_disableDTX).equals("1"));
		setNSStatusEnable.setChecked(getSetting(R.string.setNSStatus_enable).equals("1"));
		setNSStatusNsmode.setSelection(Integer.parseInt(getSetting(R.string.setNSStatus_nsmode)));
		setAGCStatusEnable.setChecked(getSetting(R.string.setAGCStatus_enable).equals("1"));
		setAGCStatusAgcmode.setSelection(Integer.parseInt(getSetting(R.string.setAGCStatus_agcmode)));
		setECStatusEnable.setChecked(getSetting(R.string.setECStatus_enable).equals("1"));
		setECStatusEcmode.setSelection(Integer.parseInt(getSetting(R.string.setECStatus_ecmode)));
		setECStatusAesmode.setSelection(Integer.parseInt(getSetting(R.string.setECStatus_aesmode)));
		setECStatusAesattn.setProgress(Integer.parseInt(getSetting(R.string.setECStatus_aesattn)));
	}

	private String getSetting(int id) {
		return AudioEngineService.getSetting(this, id);
	}

	/*
	 * Called on 'save' click
	 */
	private void saveToSharedPreferences() {
		// Booleans are written as "1" or "0", and positions and attenuation as decimal strings,
		// which are the forms readFromSharedPreferences parses back.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		putSetting(editor, R.string.setTos_enable, setTosEnable.isChecked());
		editor.putInt(TOS_DSCP, setTosDscp.getProgress());
		putSetting(editor, R.string.setVADStatus_enable, setVADStatusEnable.isChecked());
		putSetting(editor, R.string.setVADStatus_vadmode, getItemPosition(setVADStatusVadmode));
		putSetting(editor, R.string.setVADStatus_disableDTX, setVADStatusDisableDTX.isChecked());
		putSetting(editor, R.string.setNSStatus_enable, setNSStatusEnable.isChecked());
		putSetting(editor, R.string.setNSStatus_nsmode, getItemPosition(setNSStatusNsmode));
		putSetting(editor, R.string.setAGCStatus_enable, setAGCStatusEnable.isChecked());
		putSetting(editor, R.string.setAGCStatus_agcmode, getItemPosition(setAGCStatusAgcmode));
		putSetting(editor, R.string.setECStatus_enable, setECStatusEnable.isChecked());
		putSetting(editor, R.string.setECStatus_ecmode, getItemPosition(setECStatusEcmode));
		putSetting(editor, R.string.setECStatus_aesmode, getItemPosition(setECStatusAesmode));
		putSetting(editor, R.string.setECStatus_aesattn, String.valueOf(setECStatusAesattn.getProgress()));
		// commit writes all keys together and synchronously before the success toast is shown.
		editor.commit();
	}

	private void putSetting(SharedPreferences.Editor editor, int id, boolean checked) {
		putSetting(editor, id, checked ? "1" : "0");
	}

	private void putSetting(SharedPreferences.Editor editor, int id, String value) {
		// The key is the resource's entry name, not its string value; e.g.
		// R.string.setNSStatus_nsmode is stored under "setNSStatus_nsmode".
		editor.putString(getResources().getResourceEntryName(id), value);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes without saving, and super still receives the key afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
