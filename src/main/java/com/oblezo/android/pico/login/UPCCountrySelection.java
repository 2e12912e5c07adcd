/*
 * Runs a three-step country picker. Step one shows a next button, step two lists the domains
 * fetched from the server, and step three shows the picked country with back and confirm buttons.
 * Next runs GetDomainTask, which fills the list and moves to step two. Tapping a row stores it in
 * currentCountrySelectionRow and opens step three. Confirm runs RetrieveStringsTask, which
 * downloads and parses the language file for that country, saves the domain and opens the login
 * screen. The back key walks the steps backwards, and failures from either task go to
 * handelLoginCMSResult.
 */
package com.oblezo.android.pico.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.CountrySelectionRow;
import com.oblezo.android.pico.listadapter.UPCCountrySelectionAdapter;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.resource.XmlParser;
import com.oblezo.android.pico.ui.ErrorHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.integration.client.v2.AvailableDomainsResultWrapperV2;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.IntegrationDomain;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.manager.CmsWrapper;

import java.util.HashMap;
import java.util.List;

public class UPCCountrySelection extends BasePicoActivity{
	/**
	 * The lowercased country code is appended to this prefix to look up a flag drawable by name,
	 * so a code "DE" looks up "country_selection_de".
	 */
	public static final String COUNTRY_IMAGE_PREFIX="country_selection_";
	public static final String COUNTRY_SELECTION="country_selection";
	public static final String COUNTRY_SELECTION_LIST="country_selection_list";
	
	private static final String TAG="UPCCountrySelection";
	
	/**
	 * Each value matches one of the stage1..stage3 layouts, and showStage keeps exactly one of
	 * them visible.
	 */
	private enum CountrySelectionStage{STAGE1,STAGE2,STAGE3};

	/**
	 * Kept so onKeyDown knows which step the back key returns from.
	 */
	CountrySelectionStage currentStage=CountrySelectionStage.STAGE1;
	/**
	 * Set only by the list click handler, and step three is shown only from there, so confirm
	 * always has a row to read here.
	 */
	CountrySelectionRow currentCountrySelectionRow;
	/**
	 * Replaced each time GetDomainTask succeeds.
	 */
	List<IntegrationDomain> countrySelectionList;
	
	View stage1,stage2,stage3;
	TextView countrySelectedName;
	ImageView countrySelectedPicture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		enableTitleBarAction=false;
		setContentView(R.layout.upc_country_selection);
		initGUI();
		// The three stage views must already be found, since showStage sets the visibility of all
		// of them.
		showStage(CountrySelectionStage.STAGE1);
	}

	private void initGUI() {
		stage1 = findViewById(R.id.linearLayout_stage1);
		stage2 = findViewById(R.id.linearLayout_stage2);
		stage3 = findViewById(R.id.linearLayout_stage3);
		initStage1GUI();
		// Step two is not built here because its rows need server data. Step three views are found
		// first because the step two click handler writes into them.
		initStage3GUI();
	}

	private void initStage1GUI() {
		Button countrySelectNext = (Button)findViewById(R.id.upc_country_select_next_button);
		countrySelectNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new GetDomainTask().execute();
			}
		});
	}

	/**
	 * Elements are iterated as Object because the list may hold either IntegrationDomain objects
	 * or HashMaps keyed by countryCode, countryName and domainName. Each call builds a fresh
	 * adapter.
	 */
	private void initStage2GUI() {
		ListView listView = (ListView)findViewById(R.id.upc_select_your_country_lv);
		UPCCountrySelectionAdapter adapter = new UPCCountrySelectionAdapter(this,R.id.upc_select_your_country_lv,R.layout.upc_country_selection_row);
		String cc=null;
		String cn=null;
		String dn=null;
		for (Object obj : countrySelectionList) {
			if(obj instanceof IntegrationDomain){
				IntegrationDomain integrationDomain=((IntegrationDomain)obj);
				cc = integrationDomain.getCountryCode();
				cn = integrationDomain.getCountryName();
				dn = integrationDomain.getDomainName();

			}else if(obj instanceof HashMap){
				HashMap hash=((HashMap)obj);
				cc = hash.get("countryCode").toString();
				cn = hash.get("countryName").toString();
				dn = hash.get("domainName").toString();
			}
			
			// Fall back to a generic icon when no flag drawable exists for the country
			int countryDrawable=ResourceManager.getInstance().getRDrawableValue(COUNTRY_IMAGE_PREFIX+cc.toLowerCase());
			if (countryDrawable==0){
				countryDrawable=R.drawable.active;
			}

			// The click handler later reads the name and drawable id back from the
			// CountrySelectionRow built here.
			adapter.addListRow(cn,dn,countryDrawable);
		}
		adapter.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The chosen row's country ID is what RetrieveStringsTask sends to the server.
				currentCountrySelectionRow =(CountrySelectionRow) parent.getItemAtPosition(position);
				countrySelectedName.setText(currentCountrySelectionRow.getCountryName());
				countrySelectedPicture.setBackgroundDrawable(getResources().getDrawable(currentCountrySelectionRow.getCountryImage()));
				showStage(CountrySelectionStage.STAGE3);
			}
		});
	}

	private void initStage3GUI() {
		countrySelectedName = (TextView)findViewById(R.id.upc_country_selected_name_tv);
		countrySelectedPicture = (ImageView)findViewById(R.id.upc_country_selected_picture_iv);
		Button countrySelectedBack = (Button)findViewById(R.id.upc_country_selected_back_button);
		countrySelectedBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showStage(CountrySelectionStage.STAGE2);
			}
		});

		Button countrySelectedConfirm = (Button) findViewById(R.id.upc_country_selected_confirm_button);
		countrySelectedConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new RetrieveStringsTask().execute();
			}
		});
	}

	/**
	 * Shows a non-cancelable progress dialog, fetches a token and then the domain list off the UI
	 * thread, and reacts to the result back on the UI thread.
	 */
	private class GetDomainTask extends AsyncTask<Void, Void, Void>
	{
		private AvailableDomainsResultWrapperV2 adrw;
		private ProgressDialog pd;
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// Domains are requested only when the token call succeeds. Otherwise adrw stays null
			// and is reported as a failure.
			if(LoginManager.performGetToken())
				adrw=CmsWrapper.getAvailableDomains();
			
			return null;
		}
	
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if(pd!=null)
			{
				// Errors from closing the dialog are swallowed so the result handling below still
				// runs.
				try{pd.cancel();}catch(Exception e){}
			}

			// Null covers both a failed token and an absent domain result.
			if(adrw==null)
			{
				handelLoginCMSResult(0);
			}
			else
			{
				countrySelectionList=adrw.getAvailableDomain();
				initStage2GUI();
				showStage(CountrySelectionStage.STAGE2);
			}
		}
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd=new ProgressDialog(UPCCountrySelection.this);
			pd.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
			pd.setTitle(getResources().getString(R.string.progress_dialog_connection_title));
			pd.setCancelable(false);
			pd.show();	
		}
	}

	/**
	 * Same dialog and thread pattern as GetDomainTask, but it downloads the string resources for
	 * the confirmed country.
	 */
	private class RetrieveStringsTask extends AsyncTask<Void, Void, Void>
	{
		private ClientLanguageResourceResultWrapper clrrw;
		private ProgressDialog pd;
		
		@Override
		protected Void doInBackground(Void... params) {
			// Sends the picked country ID, the current language ID, the platform name, the current
			// resource version as text and the XML file name.
			clrrw=CmsWrapper.getClientLanguageResource(currentCountrySelectionRow.getCountryID(),ResourceManager.getInstance().getLanguageID(),"Android",String.valueOf(ResourceManager.getInstance().getVersion()),XmlParser.xmlfileName);
			return null;
		}
	
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if(pd!=null)
			{
				try{pd.cancel();}catch(Exception e){}
			}
			// Only NONE counts as success, and any other reason is shown as a connection error.
			if(clrrw.getFailureReason()==LanguageResourceFailureReason.NONE)
			{
				XmlParser xmlParser=new XmlParser();
				Log.d(TAG, "New language file from server, language: "+clrrw.getLanguageCode()+" version: "+clrrw.getLanguageVerion());
				xmlParser.parse(clrrw.getLanguageCode());
				// The country ID is stored as the domain. The login screen then starts with
				// strings_retrieved set, and finish removes this screen from the back stack.
				Prefs.setDomain(currentCountrySelectionRow.getCountryID());
				Intent intent=new Intent(UPCCountrySelection.this, UPCLoginActivity.class);
				intent.putExtra("strings_retrieved", true);
				startActivity(intent);
				finish();
			}
			else
			{	
				handelLoginCMSResult(0);
			}
		}
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd=new ProgressDialog(UPCCountrySelection.this);
			pd.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
			pd.setTitle(getResources().getString(R.string.progress_dialog_connection_title));
			pd.setCancelable(false);
			pd.show();
		}
	}

	/**
	 * Records the stage for onKeyDown. Hidden stages use GONE, so they take no layout space.
	 */
	private void showStage(CountrySelectionStage countrySelectionStage) {
		currentStage=countrySelectionStage;
		switch (countrySelectionStage) {
			case STAGE1:
				stage1.setVisibility(View.VISIBLE);
				stage2.setVisibility(View.GONE);	
				stage3.setVisibility(View.GONE);
				break;
			case STAGE2:
				stage1.setVisibility(View.GONE);
				stage2.setVisibility(View.VISIBLE);	
				stage3.setVisibility(View.GONE);
				break;
			case STAGE3:
				stage1.setVisibility(View.GONE);
				stage2.setVisibility(View.GONE);	
				stage3.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The back key is always consumed (returns true) and moves one step back. Other keys go to the
	 * superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue=true;  
		if(keyCode==KeyEvent.KEYCODE_BACK){
			switch (currentStage) {
				case STAGE1:
					// From the first step there is nothing to return to, so back closes the
					// application.
					BasePicoStart.closeApplication(true);
					break;
				case STAGE2:
					showStage(CountrySelectionStage.STAGE1);
					break;
				case STAGE3:
					showStage(CountrySelectionStage.STAGE2);
					break;
				default:
					break;
			}
		}else
	       retValue=super.onKeyDown(keyCode, event);  
	
		return retValue;
	}
	
	/**
	 * Both tasks pass 0. The no-internet handler is tried first, and the generic connection error
	 * is shown only when that handler returns false.
	 */
	private void handelLoginCMSResult(int res){
		UPCLoginActivity.LoginCMSResult r=UPCLoginActivity.LoginCMSResult.findValue(res);
		
		// every result is reported as a connection problem on this screen
		switch (r) {
			default:
				if(!ErrorHandler.handleNoInternetError(this))
					ErrorHandler.handleConnectionError(this);
			break;
		}
	}
}
