/*
 * The adapter creates this page for position 2; its view comes from its own layout, and its button
 * starts GVTLoginActivity in a new task.
 */
package com.oblezo.android.pico.genericlogin.gvt;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;

/**
 * The last tutorial page; its button opens the login screen.
 */
public class GVTTutorialFragmentComputer extends Fragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {

            // attachToRoot is false because the pager adds the returned view to the container
            // itself.
            ViewGroup rootView = (ViewGroup) inflater.inflate(
                    R.layout.gvt_tutorial_fragment_computer, container, false);
                       
            Button nextBtn = (Button)rootView.findViewById(R.id.gvt_tutorial_computer_next_btn);
            
            nextBtn.setOnClickListener(new View.OnClickListener() {				
    			@Override
    			public void onClick(View v) {
    				// The tutorial activity is not finished here, so it stays below the login
    				// screen.
    				Intent intent = new Intent(AndroidAdapter.getContext(),GVTLoginActivity.class);
		        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	startActivity(intent);  
    			}
    		});
			return rootView;
            
        }

        /**
         * Returns the same value as COMPUTER_PAGE_NUMBER and the position the adapter uses for
         * this page.
         */
        public int getPageNumber() {
            return 2;
        }
    }
