/*
 * Shows codec rows from the CodecManager singleton in a ListView, starting with the default set.
 * Three buttons swap the adapter and title among the default, Wi-Fi and 3G lists. The reset button
 * calls CodecManager.reset and then closes the application through
 * PicoStartTab.closeApplication(true).
 */
package com.oblezo.android.pico;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.pico.codec.CodecManager;
import com.oblezo.android.pico.listadapter.CodecsListAdapter;
import com.oblezo.android.pico.login.PicoStartTab;

import java.util.List;

public class CodecActivity extends BasePicoActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.codecs_layout);
		final TextView title = (TextView)findViewById(R.id.codec_title);
		List<CodecManager.CodecRow> codecs = CodecManager.getInstance().codecsDefalut;
		// A null default list finishes the screen before any view or button is wired.
		if (codecs == null) 
		{ 
			finish(); 
		}else{
		
			final ListView lv = (ListView)findViewById(R.id.codecs_list);
			CodecsListAdapter cla = new CodecsListAdapter(CodecActivity.this,codecs);
			lv.setAdapter(cla);
			title.setText(R.string.codec_default);
			Button reset = (Button)findViewById(R.id.reset_button);
			reset.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					CodecManager.getInstance().reset();
					// The application closes right after the reset, from this click handler.
					PicoStartTab.closeApplication(true);
				}
			});
			Button defaultBtn = (Button)findViewById(R.id.codec_default);
			defaultBtn.setOnClickListener(new View.OnClickListener()
			{
				
				public void onClick(View v)
				{

					// Each click builds a fresh adapter from the list CodecManager holds at that
					// moment, instead of reusing the adapter from onCreate.
					List<CodecManager.CodecRow> codecs = CodecManager.getInstance().codecsDefalut;
					CodecsListAdapter cla = new CodecsListAdapter(CodecActivity.this,codecs);
					lv.setAdapter(cla);
					title.setText(R.string.codec_default);
				}
			});
			
			Button wifiBtn = (Button)findViewById(R.id.codec_wifi);
			wifiBtn.setOnClickListener(new View.OnClickListener()
			{
				
				public void onClick(View v)
				{

					List<CodecManager.CodecRow> codecs = CodecManager.getInstance().codecsWifi;
					CodecsListAdapter cla = new CodecsListAdapter(CodecActivity.this,codecs);
					lv.setAdapter(cla);
					title.setText(R.string.codec_wifi);
				}
			});
			
			Button gbtn = (Button)findViewById(R.id.codec_3g);
			gbtn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{

					List<CodecManager.CodecRow> codecs = CodecManager.getInstance().codecs3g;
					CodecsListAdapter cla = new CodecsListAdapter(CodecActivity.this,codecs);
					lv.setAdapter(cla);
					title.setText(R.string.codec_3g);
				}
			});
		}
	}
	
	
	
}
