/*
 * Picks a right-to-left variant of each layout when the current language is in rtlLanguages, and
 * after inflating rewrites the text and hint of textview, edittext, checkbox and button elements
 * through getString and PicoUtils.replaceKeyPhrasesWithAppInfo. getResources returns a lazily
 * built CustomResource, so all lookups in this activity go through it. setContentView(int) picks
 * the layout, inflates it, installs it and only then runs handleStrings, which needs the views
 * attached for findViewById.
 */
package com.oblezo.android.pico;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.widget.TextView;

import com.oblezo.android.pico.resource.CustomResource;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.mvutil.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class BaseLangFileActivity extends BaseActionBarActivity {
	
	private static final String TAG = "BaseLangFileActivity";
	/**
	 * Compared against the lower-cased current language ID.
	 */
	private static String[] rtlLanguages = { "iw" , "he" , "ar"};
	private CustomResource customResource;
	/**
	 * -1 until setContentView(int) has run.
	 */
	private int layoutViewId = -1;
	public static final String RTL_LAYOUT_SUFFIX = "_rtl";
	
	private enum LayoutViewType {
		TEXT_VIEW,
		EDIT_TEXT,
		CHECK_BOX,
		BUTTON
	}
	private enum LayoutViewTextType {
		TEXT,
		HINT,
		NONE
	}
	

	@Override
	protected void onResume() {
		super.onResume();	
	}
	
	@Override
	public Resources getResources() {
		// Built once from the base assets, metrics and configuration; later calls return the same
		// instance.
		if (customResource == null) {
			customResource = new CustomResource(super.getAssets(),
									super.getResources().getDisplayMetrics(),
									super.getResources().getConfiguration());
		}
		return customResource;
	}
	
	@Override
	public void setContentView(int layoutResID) {
		layoutViewId = getCorrectLayout(layoutResID);
		View view = View.inflate(this, layoutViewId, null);
		setContentView(view);
		// Runs after the view is installed so findViewById can find the parsed IDs.
		handleStrings(layoutViewId);
	}
	
	public static int getCorrectLayout(int layoutResID) {
		
		if(checkIfRTLView()){
			Log.d(TAG , "change layout to rtl layout if posible");
			layoutResID = changeIfRTLView(layoutResID);
		}
		return layoutResID;
	}

	public static boolean checkIfRTLView() {
		try {
			// Any exception while reading the language leaves the layout left-to-right.
			String currentLang = ResourceManager.getInstance().getCurrentSto().getLanguageID();
			String isLangRTL;
			for(String language : rtlLanguages){
				isLangRTL = language;
				if(isLangRTL.equals(currentLang.toLowerCase())){
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	private static int changeIfRTLView(int layoutResID) {
		
		try {
			
			String layoutKey =  ResourceManager.getInstance().getRLayoutKey(layoutResID);

			if(layoutKey == null || layoutKey.equals("")){
				return layoutResID; 
			}
			
			// A layout keyed "main" looks up "main_rtl"; 0 means no such layout and the original
			// ID is kept.
			int rLayoutValue = ResourceManager.getInstance().getRLayoutValue(layoutKey + RTL_LAYOUT_SUFFIX);
			if(rLayoutValue != 0){
				Log.d(TAG , "changed layout to rtl layout");
				layoutResID = rLayoutValue;
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return layoutResID;
	}
	
	public void handleStrings(int layoutResID){
		// The same layout XML is parsed again through customResource to read the string
		// references.
		XmlResourceParser parser = getResources().getXml(layoutResID);
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlResourceParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlResourceParser.START_TAG:
						String elementType = parser.getName().toLowerCase();
						// Only these four tag names are handled; other elements are skipped,
						// though their children are still visited because the loop walks every
						// event.
						if(elementType.equals("textview") || elementType.equals("edittext") || elementType.equals("checkbox") || elementType.equals("button")){
							int objectID = 0;
							int textStringID = 0;
							int hintStringID = 0;
							for (int i = 0; i < parser.getAttributeCount(); i++) {
								String attName = parser.getAttributeName(i).toLowerCase();
								// get object android id
								if(attName.equals("id")){
									// -1 is returned when the attribute is not a resource
									// reference, and values at or below 0 are skipped later.
									objectID = parser.getAttributeResourceValue(i, -1);
								}
								
								// get android string key id
								if(attName.equals("text")){
									textStringID = parser.getAttributeResourceValue(i, -1);
								}
								
								// get android string key id
								if(attName.equals("hint")){
									hintStringID = parser.getAttributeResourceValue(i, -1);
								}
								
							}
							
							handleStrings(LayoutViewType.TEXT_VIEW,objectID,textStringID,hintStringID);
						}
						break;
						
					case XmlResourceParser.END_TAG:
						break;
				}
			
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			// Parse errors become a RuntimeException; the parser is closed in finally either way.
			throw new RuntimeException("Cannot parse XML");
		} catch (IOException e) {
			throw new RuntimeException("Cannot parse XML");
		} finally {
			parser.close();
		}
		
	}
	
	private void handleStrings(LayoutViewType layoutViewType,int objectID,int stringID,int hintID){
		
		try {
			
			// IDs that are absent (0) or not references (-1) are ignored.
			if(objectID > 0){
				final View objectView =  findViewById(objectID);
				if(stringID > 0){
					String updatedText = getString(stringID);
					updatedText = PicoUtils.replaceKeyPhrasesWithAppInfo(updatedText);
					((TextView)objectView).setText(updatedText);
				}
				if(hintID > 0){
					String updatedText = getString(hintID);
					updatedText = PicoUtils.replaceKeyPhrasesWithAppInfo(updatedText);
					((TextView)objectView).setHint(updatedText);
				}
				
			}
		} catch (Exception e) {
			// A view that is missing or not a TextView is logged and skipped without affecting the
			// others.
			Log.e(TAG, "bla " + e);
		}
		
	}

}
