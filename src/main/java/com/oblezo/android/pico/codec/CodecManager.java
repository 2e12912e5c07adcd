package com.oblezo.android.pico.codec;

import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the manager for audio codecs options.<br>
 * The audio codecs source is CMS.
 */
public class CodecManager {
	private static final String TAG = "CodecManager";
	private static CodecManager instance;
	// codecs coming from CMS
	public List<CodecRow> codecsDefalut = new ArrayList<CodecRow>();
	public List<CodecRow> codecsWifi = new ArrayList<CodecRow>();
	public List<CodecRow> codecs3g = new ArrayList<CodecRow>();
	
	
	/**
	 * Gets the single instance of CodecManager.
	 *
	 * @return single instance of CodecManager
	 */
	public static CodecManager getInstance(){
		// Not synchronized; two threads calling this at the same time could each build an
		// instance.
		if(instance == null){
			instance = new CodecManager();
		}
		return instance;
	}
	
	/**
	 * Constructor.
	 * Try to loading previously saved codecs options, or get them from CMS.
	 */
	private CodecManager(){
		//loads the codecs from preference or get them from CMS
		if(!loadCodecs()){
			
			// Runs only when nothing was saved; all codecs from the login configuration start
			// enabled. A missing configuration leaves all three lists empty.
			BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
			if(clrw==null){
				Log.e(TAG, "setCodecsForCms(): CombinedLoginResultWrapper is null!");
				return;
			}
			BSimplifiedBasicClientConfiguration clientConfiguration = clrw.getCc();
			if(clientConfiguration==null){
				Log.e(TAG, "setCodecsForCms(): SimplifiedBasicClientConfiguration is null!");
				return;
			}
			List<BCodec> codecs = clientConfiguration.getCp();
			if (codecs != null) {
				for (BCodec tmp : codecs) {
					codecsDefalut.add(new CodecRow(tmp, true));
				}
			}
			codecs = clientConfiguration.getCpWifi();
			if (codecs != null) {
				for (BCodec tmp : codecs) {
					codecsWifi.add(new CodecRow(tmp, true));
				}
			}
			codecs = clientConfiguration.getCp3G();
			if (codecs != null) {
				for (BCodec tmp : codecs) {
					codecs3g.add(new CodecRow(tmp, true));
				}
			}
		}
	}

	
	public class CodecRow{
		public BCodec codec;
		private boolean isEnabled;
		
		
		public void setEnable(boolean isEnabled){
			this.isEnabled = isEnabled;
		}
		
		public boolean isEnabled(){
			return isEnabled;
		}
		
		public CodecRow(BCodec codec, boolean isEnabled){
			this.codec = codec;
			this.isEnabled = isEnabled;
		}
	}
	

	/**
	 * Gets the enabled codecs for default network type.
	 *
	 * @return the codecs
	 */
	public List<BCodec> getCodecsDefault(){
		List<BCodec> codecs = new ArrayList<BCodec>();
		for (CodecRow codec : codecsDefalut) {
			if(codec.isEnabled){
				codecs.add(codec.codec);
			}
		}
		return codecs;
	}

	/**
	 * Gets the enabled codecs for Wifi network type.
	 *
	 * @return the codecs
	 */
	public List<BCodec> getCodecsWifi(){
		List<BCodec> codecs = new ArrayList<BCodec>();
		for (CodecRow codec : codecsWifi) {
			if(codec.isEnabled){
				codecs.add(codec.codec);
			}
		}
		return codecs;
	}

	/**
	 * Gets the enabled codecs for 3G network type.
	 *
	 * @return the codecs
	 */
	public List<BCodec> getCodecs3g(){
		List<BCodec> codecs = new ArrayList<BCodec>();
		for (CodecRow codec : codecs3g) {
			if(codec.isEnabled){
				codecs.add(codec.codec);
			}
		}
		return codecs;
	}

	/**
	 * Saves the codecs to preference.
	 */
	public void saveCodecs(){
		// The three lists are joined with "@" in the order default, Wifi, 3G; loadCodecs reads
		// them back by position, so this order must not change.
		String value = getListAsString(codecsDefalut);
		value += "@"+getListAsString(codecsWifi);
		value += "@"+getListAsString(codecs3g);
		Prefs2.setString(Prefs2.PF.CODECS, value);
	}
	
	/**
	 * Loads the saved codecs from preference, sets the codecs.
	 *
	 * @return true, if successful
	 */
	public boolean loadCodecs(){
		String value = Prefs2.getString(Prefs2.PF.CODECS);
		if(value!=null){
			// Expects exactly three parts; a saved value with fewer "@" sections makes the later
			// index throw.
			String[] params = value.split("@");
			// The loaded lists replace the field lists, so any CodecRow held from before loading
			// no longer belongs to this manager.
			codecsDefalut = parseListFromString(params[0]);
			codecsWifi= parseListFromString(params[1]);
			codecs3g = parseListFromString(params[2]);
			return true;
		}
		return false;
	}
	
	/**
	 * Gets the codec list as string for preference.
	 *
	 * @param list the codecs list
	 * @return the list of codecs as string
	 */
	private String getListAsString(List<CodecRow> list) {
		String value = "";
		
		for (CodecRow codec : list) {
			// Each row is written as cdc&pt&ptm&pr,enabled# so a codec name holding "&", ",", "#"
			// or "@" would break parsing. A missing pr is written as the text "null".
			value += codec.codec.getCdc()+"&" + codec.codec.getPt() + "&"+codec.codec.getPtm()+"&"+(codec.codec.getPr()==null?"null":codec.codec.getPr());
			value +=","+codec.isEnabled+"#";
		}
		if(value.equals("")){
			// An empty list is stored as "X" so the saved string always keeps three "@" parts;
			// parseListFromString turns "X" back into an empty list.
			value = "X";
		}
		return value;
	}

	/**
	 * Parse list from codecs string.
	 *
	 * @param value the codec list as string
	 * @return the list of codecs
	 */
	private List<CodecRow> parseListFromString(String value) {
		List<CodecRow> list = new ArrayList<CodecRow>();
		if(!value.equals("X")){
			String[] codecs = value.split("#") ;
			for (int j = 0; j < codecs.length; j++) {
				String[] params = codecs[j].split(",");
				// params2 must hold four fields: cdc, pt, ptm and pr; pt and ptm must parse as
				// integers or the load throws.
				String[] params2 = params[0].split("&");
				BCodec codec = new BCodec();
				String cdc = params2[0].trim();
				int pt = Integer.parseInt( params2[1].trim());
				int ptm = Integer.parseInt( params2[2].trim());
				String pr = params2[3].trim();
				
				codec.setCdc(cdc);
				codec.setPt(pt);
				codec.setPtm(ptm);
				// The text "null" means pr was absent on save, so pr is left unset rather than
				// stored as that text.
				if(!pr.equals("null"))
				codec.setPr(pr);
				// Anything other than "true" (ignoring case) reads as disabled.
				boolean isEnable = Boolean.valueOf(params[1]);
				CodecRow cRow = new CodecRow(codec, isEnable);
				list.add(cRow);
			}
		}
		
		return list;
	}
	
	/**
	 * Reset the saved preference.
	 */
	public void reset(){
		// Clearing the stored value makes the next loadCodecs return false, so a new instance
		// takes its codecs from the login configuration.
		Prefs2.setString(Prefs2.PF.CODECS, null);
	}
}
