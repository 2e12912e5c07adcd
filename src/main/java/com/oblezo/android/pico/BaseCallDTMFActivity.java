/*
 * Adds an in-call DTMF keypad to an activity. createDtmfView swaps the calling layout (and the
 * call list, if present) for the dial pad and binds every key button to one shared listener;
 * closeDtmfView swaps them back. Each accepted press inserts the key's symbol into a read-only
 * number field, plays a local tone and sends a DTMF code to the active session, or to every
 * session during a conference. Subclasses must assign callingLayout and dialNumbersLayout before
 * either method runs, since both dereference them.
 */
package com.oblezo.android.pico;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.keypad.SyncContactManager;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.ui.StyledText;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;

public class BaseCallDTMFActivity extends BasePicoActivity
{

	private static final String TAG = "BaseCallDTMFActivity";
	
	
	protected View back;
	protected ImageButton dialnumber_backbutton;

	protected ImageButton buttonAsterisk, button0, buttonPound;
	protected ImageButton button1, button2, button3, button4, button5,
			button6, button7, button8, button9;

	/**
	 * When false, the shared listener ignores every key press.
	 */
	protected boolean dialNumbersLayoutEnable = true;
	protected EditText callToET;
	/**
	 * Set to true by createDtmfView and to false by closeDtmfView, so subclasses can tell which
	 * layout is showing.
	 */
	protected boolean dtmfVisible= false;
	
	protected View dialNumbersLayout,callingLayout;
	private final String SECONDERY_DIALPAD_IMAGE_BASE_NAME = "dialpad_button_";

	/**
	 * Keys are told apart by reference comparison with the button fields, so createDtmfView must
	 * have filled them first; a click from any other view matches no branch.
	 */
	View.OnClickListener dtmfListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			if (dialNumbersLayoutEnable)
			{
				int numberPressed = -1;
				GeneralUtils.setToneGenerator(BaseCallDTMFActivity.this, -1, 0);
				if (v == button1)
				{
					dtmfButtonPressed("1", 1, 1);
				} else if (v == button2)
				{
					dtmfButtonPressed("2", 2, 2);
				} else if (v == button3)
				{
					dtmfButtonPressed("3", 3, 3);
				} else if (v == button4)
				{
					dtmfButtonPressed("4", 4, 4);
				} else if (v == button5)
				{
					dtmfButtonPressed("5", 5, 5);
				} else if (v == button6)
				{
					dtmfButtonPressed("6", 6, 6);
				} else if (v == button7)
				{
					dtmfButtonPressed("7", 7, 7);
				} else if (v == button8)
				{
					dtmfButtonPressed("8", 8, 8);
				} else if (v == button9)
				{
					dtmfButtonPressed("9", 9, 9);
				} else if (v == buttonAsterisk)
				{
					// Star and pound play local tone 0 but send codes 10 and 11; each digit uses
					// its own value for both, e.g. "*" gives playTone(0) and sendDtmf(id, 10).
					dtmfButtonPressed("*", 0, 10);
				} else if (v == button0)
				{
					dtmfButtonPressed("0", 0, 0);
				} else if (v == buttonPound)
				{
					dtmfButtonPressed("#", 0, 11);
				}
				if (numberPressed != -1)
				{
					callToET.append("" + numberPressed);
				}
			}
		}
	};

	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		Log.i(TAG,"onCreate");
		

	}
	
	/**
	 * linearlayout_call_list is optional and null-checked, but the number field and all twelve key
	 * ids must exist, or the following calls throw NullPointerException.
	 */
	protected void createDtmfView()
	{
		dtmfVisible=true;
		callingLayout.setVisibility(View.GONE);
		LinearLayout callListLayout = (LinearLayout)findViewById(R.id.linearlayout_call_list);
		if(callListLayout!=null)
		{
			callListLayout.setVisibility(View.GONE);
		}
		dialNumbersLayout.setVisibility(View.VISIBLE);
		callToET = (EditText)findViewById(R.id.dialnumber_number_et);
		callToET.setVisibility(View.VISIBLE);
		// Disabled so the user cannot type into it; digits arrive only through editTextAppend.
		callToET.setEnabled(false);

		button1 = initdtmfButtons(R.id.dialnumber_1_number_ib, "1");
		button2 = initdtmfButtons(R.id.dialnumber_2_number_ib, "2");
		button3 = initdtmfButtons(R.id.dialnumber_3_number_ib, "3");
		button4 = initdtmfButtons(R.id.dialnumber_4_number_ib, "4");
		button5 = initdtmfButtons(R.id.dialnumber_5_number_ib, "5");
		button6 = initdtmfButtons(R.id.dialnumber_6_number_ib, "6");
		button7 = initdtmfButtons(R.id.dialnumber_7_number_ib, "7");
		button8 = initdtmfButtons(R.id.dialnumber_8_number_ib, "8");
		button9 = initdtmfButtons(R.id.dialnumber_9_number_ib, "9");

		buttonAsterisk = (ImageButton)findViewById(R.id.dialnumber_asterix_number_ib);
		buttonAsterisk.setOnClickListener(dtmfListener);
		button0 = (ImageButton)findViewById(R.id.dialnumber_0_number_ib);
		button0.setOnClickListener(dtmfListener);
		buttonPound = (ImageButton)findViewById(R.id.dialnumber_hash_number_ib);
		buttonPound.setOnClickListener(dtmfListener);
	}
	
	private void setDialerButtonText(View button, String strNumber)
	{
		if(PicoUtils.getStringBoolean(R.string.enable_dialpad_letters))
		{
			int number = 0;
			try
			{
				number = Integer.parseInt(strNumber);
			} catch (NumberFormatException e)
			{
				e.printStackTrace();
				return;
			}
			String text = SyncContactManager.getInstance()
					.getStringFromNumber(number);
			if (text == null)
				text = "";
			if (button != null)
				((TextView) button).setText(getStyledText(
						String.valueOf(number), text));
		}
	}

	private void setDialerButtonText(TextView textView, int number)
	{
		if(PicoUtils.getStringBoolean(R.string.enable_dialpad_letters))
		{
			String text = SyncContactManager.getInstance()
					.getStringFromNumber(number);
			if (text == null)
				text = "";
			textView.setText(text);
		}
	}

	private Spanned getStyledText(String mainText, String secondaryText)
	{
		StyledText span = new StyledText();
		span.addStyledText(mainText, 40);
		span.addStyledText("  " + secondaryText, 18, Color.GRAY);
		return span.getSpanned();
	}

	/**
	 * The symbol is shown first, then the tone is played locally, then the code is sent; the two
	 * int parameters carry the local tone and the sent code separately.
	 */
	private void dtmfButtonPressed(String stringToDisplay, int ifoneTone,
			int ifHeadsetTone)
	{
		editTextAppend(stringToDisplay);
		GeneralUtils.playTone(ifoneTone);
		// in a conference the tone goes to every session
		if (MVPhoneCommands.isInConference())
		{
			// Each session returned by getSessions receives the same code, so all parties in the
			// conference hear the key.
			for (String activeSessionId : MVPhoneCommands.getSessions())
			{
				MVPhoneCommands.sendDtmf(activeSessionId, ifHeadsetTone);
			}
		} else
		{
			MVPhoneCommands.sendDtmf(MVPhoneCommands.getActiveSessionID(),
					ifHeadsetTone);
		}
	}

	private ImageButton initdtmfButtons(int refButton, String name)
	{
		ImageButton view = (ImageButton) findViewById(refButton);
		view.setOnClickListener(dtmfListener);
		return view;
	}

	private void changeToSeconderyLayout(LinearLayout layout, String name)
	{
		Log.d(TAG, "changeToSeconderyLayout: " + name);
		// set all views in layout to gone
		for (int i = 0; i < layout.getChildCount(); i++)
		{
			layout.getChildAt(i).setVisibility(View.GONE);
		}

		layout.setBackgroundDrawable(getResources().getDrawable(
				ResourceManager.getInstance().getRDrawableValue(
						SECONDERY_DIALPAD_IMAGE_BASE_NAME + name)));

	}

	/**
	 * Inserts at the cursor: with "12" and the cursor at 1, pressing "5" gives "152". With no
	 * cursor (-1) it appends at the end. If a range is selected, nothing is inserted and the call
	 * only logs.
	 */
	private void editTextAppend(String ch)
	{
		Editable ed = callToET.getEditableText();
		int ix;
		int selStart = callToET.getSelectionStart();
		int selEnd = callToET.getSelectionEnd();
		int len = ed.length();

		if (selStart != selEnd)
		{
			Log.d(TAG, "append error, something selected " + selStart + ".."
					+ selEnd);
			return;
		}

		if (selEnd == -1)
		{
			ix = len;
		} else
		{
			ix = selEnd;
		}

		// Any failure from replace is logged and swallowed, so a bad index never propagates out of
		// the click handler.
		try
		{
			Log.d(TAG, "replace ix=" + ix);
			ed.replace(ix, ix, ch);
		} catch (Throwable t)
		{
			Log.e(TAG, "append error", t);
		}
	}

	/**
	 * Neither this nor createDtmfView clears callToET, so digits entered earlier are still shown
	 * when the pad is opened again.
	 */
	protected void closeDtmfView()
	{
		dtmfVisible=false;
		callingLayout.setVisibility(View.VISIBLE);
		dialNumbersLayout.setVisibility(View.GONE);
	}

}
