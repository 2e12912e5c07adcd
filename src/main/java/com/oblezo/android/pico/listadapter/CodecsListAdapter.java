/*
 * Lists codecs as rows with a checkbox that enables or disables each codec and a field for its
 * payload type. Each edit changes the CodecManager.CodecRow in place, then calls
 * MVPhoneCommands.setCodecsForCms(false) and CodecManager.saveCodecs, in that order. Listeners are
 * set on every getView call and capture that row's codec, so reused views act on the row they
 * show.
 */
package com.oblezo.android.pico.listadapter;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.codec.CodecManager;

import java.util.ArrayList;
import java.util.List;

public class CodecsListAdapter extends BaseAdapter {
		
	private final Context context;
	private List<CodecManager.CodecRow> codecs = new ArrayList<CodecManager.CodecRow>();
	
	public CodecsListAdapter(Context context, List<CodecManager.CodecRow> codecs) {
		this.context = context;
		this.codecs = codecs;
	}
	
	@Override
	public int getCount() {
		return codecs.size();
	}

	@Override
	public Object getItem(int position) {
		return codecs.get(position);
	}

	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CodecManager.CodecRow codec = codecs.get(position);
		if (convertView == null) { 
			LayoutInflater vi;
			vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(BasePicoActivity.getCorrectLayout(R.layout.codec_row), null);
		}

		final CheckBox cb = (CheckBox)convertView.findViewById(R.id.codec_cb);
		String fullMime = codec.codec.getCdc();
		cb.setText(fullMime);
		cb.setChecked(codec.isEnabled());
		cb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reads the state after the click has toggled the box.
				codec.setEnable(cb.isChecked());
				MVPhoneCommands.setCodecsForCms(false);
				CodecManager.getInstance().saveCodecs();
			}
		});
		

		final EditText pt = (EditText)convertView.findViewById(R.id.pt_et);
		pt.setText(String.valueOf(codec.codec.getPt()));
		pt.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Only Enter on key-down applies the value; other keys are left to the field.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					try {
						codec.codec.setPt(Integer.parseInt(pt.getText().toString()));
						MVPhoneCommands.setCodecsForCms(false);
						CodecManager.getInstance().saveCodecs();
					} catch ( Throwable t ) {}
					handled = true;
				}
				return handled;
			}
		});
		return convertView;
	}
}
