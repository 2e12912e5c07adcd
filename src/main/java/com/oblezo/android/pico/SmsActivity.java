/*
 * Shows the stored SMS list from SmsTable, with a placeholder image when it is empty, and opens
 * SmsComposeActivity from the compose button. A listener registered in onCreate and removed in
 * onDestroy reloads the list whenever SmsTable reports a change, and the adapter's photo loader is
 * paused, resumed and stopped along with the screen.
 */
package com.oblezo.android.pico;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.oblezo.android.pico.keypad.SmsEntry;
import com.oblezo.android.pico.keypad.SmsTable;
import com.oblezo.android.pico.listadapter.SmsListAdapter;

import java.util.List;

public class SmsActivity extends BasePicoActivity {

	private SmsListAdapter sml;
	private ImageView iv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_layout);

		ListView lv = (ListView) findViewById(R.id.sms_lv);

		List<SmsEntry> smsList;
		smsList = SmsTable.getInstance().getSMSs();

		sml = new SmsListAdapter(this, smsList);
		lv.setAdapter(sml);

		iv = (ImageView) findViewById(R.id.iv_no_list);
		if (smsList.isEmpty()) {
			iv.setVisibility(View.VISIBLE);
		}
		else{
			iv.setVisibility(View.GONE);
		}

		SmsTable.registerSmsChangedListener(listener);

		Button compose = (Button) findViewById(R.id.sms_compose_btn);
		compose.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				startActivity(new Intent(SmsActivity.this, SmsComposeActivity.class));
			}
		});
	}

	@Override
	public void onDestroy() {
		sml.getPhotoLoader().stop();
		// Pairs with the registration in onCreate so change callbacks stop reaching this destroyed
		// screen.
		SmsTable.unregisterSmsChangedListener(listener);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		sml.getPhotoLoader().pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		sml.getPhotoLoader().resume();
		super.onResume();
	}

	/**
	 * The callback only posts the reload through handler; the photo loader is stopped before the
	 * items are replaced, and the placeholder is toggled to match the new list.
	 */
	SmsTable.SmsChangedListener listener = new SmsTable.SmsChangedListener() {

		public void contactsChanged() {

			handler.post(new Runnable() {

				public void run() {
					sml.getPhotoLoader().stop();
					List<SmsEntry> smsList = SmsTable.getInstance().getSMSs();

					sml.setListItems(smsList);

					if (smsList.isEmpty()) {
						iv.setVisibility(View.VISIBLE);
					}
					else{
						iv.setVisibility(View.GONE);
					}
				}
			});

		}
	};

}
