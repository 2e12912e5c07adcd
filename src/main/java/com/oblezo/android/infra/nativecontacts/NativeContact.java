package com.oblezo.android.infra.nativecontacts;

import java.util.ArrayList;
import java.util.List;

/**
 * The NativeContact is a holder to the native contact data in the device.
 * 
 */
public class NativeContact extends NativeContactSimple {
	/**
	 * Public mutable holder; both lists start empty so callers can add to them without a null
	 * check.
	 */
	public int rawId;
	
	public String firstName;
	public String middleName;
	public String lastName;

	public List<NativeContactAdapter.PhoneNumber> phones = new ArrayList<NativeContactAdapter.PhoneNumber> () ;
	public String accountName;
	public String accountType;
	
	public List<NativeContactAdapter.Email> emails = new ArrayList<NativeContactAdapter.Email> () ;
}
