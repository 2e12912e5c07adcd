/*
 * Shows an about screen with an app-name line built from string resources and an underlined link
 * that opens in a browser when its URL is http or https. Tapping the logo feeds a tap counter that
 * the UI thread and a short-lived timer thread share. Enough taps inside the timer's window set
 * showBuildNumber and redraw the name line with the build number appended. After that, further
 * taps are ignored.
 */
package com.oblezo.android.pico;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class UPCAboutContentActivity extends BasePicoActivity  {

    /**
     * Taps counted after the first must exceed this value, so six taps are needed in total: the
     * first starts the timer and the next five raise the counter from 1 to 5.
     */
    protected static final int MAX_CLICKS = 4;
    protected static final int CLICK_TIME = 4000;
    private int counter = 0;
    private volatile Boolean counterThreadRunning = false;
    private boolean showBuildNumber = false;
    private Thread counterThread = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upc_about);
        
        setAppNameText();

       
    	TextView upcLink = (TextView) findViewById(R.id.upc_about_link);
    	String url = getString(R.string.url_about);
    	// Only http and https URLs are underlined and made clickable; any other value leaves the
    	// link view as laid out.
    	if( checkUrl(url) ){
    		SpannableString content = new SpannableString(url);
    		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
    		upcLink.setText(content);
    		upcLink.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				try {
    					Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.url_about)));
    					startActivity(browserIntent);
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    			}
    		});
    	}

        ImageView imageView = (ImageView) findViewById(R.id.gvt_new_user_logo_imageview);

        imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                if(!showBuildNumber)
                    updateCounterThread();

			}
		});


    }

    private void setAppNameText() {
        TextView appName = (TextView) findViewById(R.id.upc_about_app_name);
        String build = "";
        // The ".build" suffix is added after the tap sequence or whenever the tda_ui_flag resource
        // is true; a null or empty build string gives no suffix, so no lone dot appears.
        if (showBuildNumber || PicoUtils.getStringBoolean(R.string.tda_ui_flag)) {
            build = getString(R.string.build_number);
            if (build != null && !build.equals("")) {
                build = "." + build;
            } else
                build = "";
        }

        // The ${V} token is left for PicoUtils.replaceKeyPhrasesWithAppInfo below; a build of
        // "123" gives "<app name> v${V}.123" before that call.
        String appNameString = getString(R.string.app_name) + " v" + "${V}" + build;
        if( PicoUtils.getStringBoolean(R.string.show_only_version_in_about_screen) ){
            appNameString = " v${V}" + build;
            ((TextView) findViewById(R.id.upc_about_copyright)).setVisibility(View.GONE);
        }

        appNameString = PicoUtils.replaceKeyPhrasesWithAppInfo(appNameString);
        appName.setText(appNameString);

    }


	private boolean checkUrl(String url){
		return ( url.startsWith("http://") || url.startsWith("https://") );
	}

    /**
     * A tap while no timer runs only starts the timer and leaves the counter unchanged; each later
     * tap in the window increments it. Passing MAX_CLICKS early interrupts the timer and reveals
     * the build at once. Otherwise the timer wakes and either reveals the build or resets the
     * counter to 0.
     */
    private void updateCounterThread(){
        synchronized (counterThreadRunning){
            if( !counterThreadRunning ){
                try {
                    counterThread = new Thread(new Runnable(){
                        public void run() {
                            try {
                                Thread.sleep(CLICK_TIME);
                                if( counter > MAX_CLICKS ){
                                    maxClickReached();
                                } else
                                    counter = 0;
                            } catch (InterruptedException e1) {}
                            synchronized (counterThreadRunning){
                                counterThreadRunning = false;
                            }
                        }
                    });
                    counterThreadRunning = true;
                    counterThread.start();
                } catch (Throwable t) {
                    // If creating or starting the thread throws, the flag is cleared so a later
                    // tap can try again.
                    counterThreadRunning = false;
                }
            } else {
                counter++;
                if( counter > MAX_CLICKS && counterThread != null){
                    counterThread.interrupt();
                    maxClickReached();
                }
            }
        }
    }

    private void maxClickReached() {
        showBuildNumber = true;
        // Posting through the inherited handler keeps setAppNameText off the timer thread, which
        // can call this method.
        handler.post(new Runnable(){
            public void run() {
                setAppNameText();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

}
