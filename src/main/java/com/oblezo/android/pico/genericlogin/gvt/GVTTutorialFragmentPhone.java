/*
 * A fragment that inflates the phone tutorial layout. It does not attach the layout to the
 * container, because the pager does that. It reports its zero-based page index, 1.
 */
package com.oblezo.android.pico.genericlogin.gvt;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oblezo.android.pico.R;

/**
 * Tutorial page 2 of 3 (the phone page); the pager moves on by swiping.
 */
public class GVTTutorialFragmentPhone extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.gvt_tutorial_fragment_phone, container, false);
	}

	/**
	 * Zero-based index: this page comes after the wifi page at 0.
	 */
	public int getPageNumber() {
		return 1;
	}
}
