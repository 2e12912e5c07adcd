/*
 * A LinearLayout that inflates R.layout.acswitch into itself. It forwards click, checked-change,
 * checked-state and enabled calls to the CompoundButton with id myswitch. Every constructor calls
 * initGui, so mySwitch is set before any forwarding method can run.
 */
package com.oblezo.android.pico.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.oblezo.android.pico.R;

public class ACSwitch extends LinearLayout {
	
	private CompoundButton mySwitch;

	public ACSwitch(Context context) {
		super(context);
		
		initGui();
	}
	
	public ACSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initGui();
	}

	public ACSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		initGui();
	}

	private void initGui() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
			      Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot true adds the inflated views as children of this layout, so findViewById
		// below can find the switch.
		inflater.inflate(R.layout.acswitch, this, true);
		
		mySwitch =  (CompoundButton)findViewById(R.id.myswitch);
	}
	
	/**
	 * The listener goes to the inner switch instead of this layout.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		mySwitch.setOnClickListener(listener);
	}
	
	public void setOnCheckedChangeListener(
	        CompoundButton.OnCheckedChangeListener listener) {
		mySwitch.setOnCheckedChangeListener(listener);
	}
	
	public void setChecked(boolean checked) {
		mySwitch.setChecked(checked);
	}
	
	public boolean isChecked() {
		return mySwitch.isChecked();
	}
	
	/**
	 * Only the inner switch changes; the layout's own enabled state is left untouched because
	 * super is not called.
	 */
	public void setEnabled(boolean enabled) {
	    mySwitch.setEnabled(enabled);
	}
}
