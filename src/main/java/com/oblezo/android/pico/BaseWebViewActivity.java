/*
 * Shows a help or about page in a WebView. A subclass supplies a content page type and a fallback
 * string-array resource through the constructor. onCreate asks PicoUtils.getHelpAbout for text of
 * that type and splits it into lines at each newline. If that returns null, it uses the string
 * array instead. Either way, GeneralUtils.convertStringArrayToHtml turns the lines into HTML.
 */
package com.oblezo.android.pico;

import android.os.Bundle;
import android.text.Spanned;
import android.webkit.WebView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;

public class BaseWebViewActivity extends BasePicoActivity {
    
    protected final DistributionEnums.ContentPageType pageType;
    protected final int arrayResId;
    protected static final int MENU_EXIT = 1091;
    
    protected BaseWebViewActivity(final DistributionEnums.ContentPageType pageType,final int arrayResId){
    	this.pageType = pageType;
    	this.arrayResId = arrayResId;
    }

	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        String typeToGet =pageType.name();
        WebView wv= (WebView) findViewById(R.id.unique_help_tv);
        Spanned text = PicoUtils.getHelpAbout(typeToGet);
        String[] data;
        String htmlToShow;
        if (text != null){
        	data= text.toString().split("\n");
        	htmlToShow = GeneralUtils.convertStringArrayToHtml(this, data);
        }else{
        	data = AndroidAdapter.getContext().getResources().getStringArray(arrayResId);        
            htmlToShow = GeneralUtils.convertStringArrayToHtml(this, data);
        }
        
        // A null base URL and a null history URL are passed, so the HTML is loaded as inline data
        // and decoded as UTF-8.
        wv.loadDataWithBaseURL(null, htmlToShow, "text/html", "UTF-8", null);   
    }
}
