/*
 * Holds one contact as a plain data object: ids, name parts, company, account and lists of phones,
 * emails and addresses that NativeContactInsertEdit writes to the provider. The photo bytes are
 * loaded lazily through NativeContactAdapter by photoId, and getDisplayName falls back to the
 * first phone, then the first email, then "Unknown". nameEdited tells the writer whether the
 * structured name row has to be rewritten.
 */
package com.oblezo.android.dbcontacttest;

import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;

import java.util.ArrayList;
import java.util.List;

public class NativeContactObject implements Comparable<NativeContactObject> {

	protected long contactId;
	/**
	 * The raw contact id is what editContact and update use for every row they write; it stays 0
	 * unless setRawId is called.
	 */
	private long rawId;
	protected long photoId;
	protected boolean favorite;
	protected String displayName;
	protected String namePrefix;
	protected String nameGiven;
	protected String nameMiddle;
	protected String nameFamily;
	protected String nameSuffix;
	protected String nickName;
	protected String company;
	protected String companytitle;
	protected String groupName;
	protected String phoneticName;
	/**
	 * Cache filled by the first getPhoto call that returns a non-null result.
	 */
	private byte[] photo;
	private String accountName;
	private String accountType;
	
	/**
	 * The lists start empty, but the full constructor replaces phones and emails with whatever it
	 * is given, null included, while addresses keeps its empty list.
	 */
	protected List<NativePhoneNumber> phones = new ArrayList<NativePhoneNumber>();
    protected List<NativeEmail> emails = new ArrayList<NativeEmail>();
    private List<NativeAddress> addresses = new ArrayList<NativeAddress>();

    /**
     * Defaults to false, in which case update leaves the stored name row untouched.
     */
    public boolean nameEdited;

    public NativeContactObject() {

	}

	/**
	 * Sets neither rawId, photoId, favorite nor the account fields, so they keep their default
	 * values until their setters are called.
	 */
	public NativeContactObject(long contactId, String displayName,
			String namePrefix, String nameGiven, String nameMiddle,
			String nameFamily, String nameSuffix, String nickName, String company,
			String companyTitle, String groupName, String phoneticName, List<NativePhoneNumber> phones,
			List<NativeEmail> emails) {
		super();
		this.contactId = contactId;
		this.displayName = displayName;
		this.namePrefix = namePrefix;
		this.nameGiven = nameGiven;
		this.nameMiddle = nameMiddle;
		this.nameFamily = nameFamily;
		this.nameSuffix = nameSuffix;
		this.nickName = nickName;
		this.company = company;
		this.companytitle = companyTitle;
		this.groupName = groupName;
		this.phoneticName = phoneticName;
		this.phones = phones;
		this.emails = emails;
	}

    /**
     * Only null is treated as not loaded, so a lookup that keeps returning null is repeated on
     * every call.
     */
    public byte[] getPhoto() {
        if(photo == null)
            photo = NativeContactAdapter.getInstance().getPhotobyId(this.photoId);
        return photo;
    }

    public void addPhone(NativePhoneNumber phoneObejct) {
        if(phoneObejct == null) return;
        if(phones == null)
            phones = new ArrayList<NativePhoneNumber>();
        phones.add(phoneObejct);
    }

    /**
     * typeStr must be non-null for the phone to be added, but only type and number are stored.
     */
    public void addPhone(int type, String typeStr, String number) {
        if(null == typeStr || null == number ) return;
        if(phones == null)
            phones = new ArrayList<NativePhoneNumber>();
        phones.add(
                new NativePhoneNumber(
                        type,
                        number
                )
        );
    }

    public boolean hasPhones() {
        return (phones != null && phones.size() > 0 );
    }

	public long getContactId() {
		return contactId;
	}

	public long getRawId() {
		return rawId;
	}

	public void setRawId(long rawId) {
		this.rawId = rawId;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public void setPhotoId(long photoId) {
		this.photoId = photoId;
	}

	public long getPhotoId() {
		return photoId;
	}

	public boolean getFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

    /**
     * An empty value, null or the literal "null null" is replaced, and the replacement is stored,
     * so later calls return it without recomputing. For example, with no name, no phones and one
     * email, the display name becomes that email. Both phones and emails must be non-null here.
     */
    public String getDisplayName() {
        if (displayName == null || displayName.equals("") || displayName.equals("null null")) {
            if (!getPhones().isEmpty()) {
                displayName = getPhones().get(0).getNumber();
            }
            else if (!getEmails().isEmpty()) {
                displayName = getEmails().get(0).getEmail();
            }
            else {
                displayName = "Unknown";
            }
        }
        return displayName;
    }

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getNamePrefix() {
		return namePrefix;
	}

	public void setNamePrefix(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	public String getNameGiven() {
		return nameGiven;
	}

	public void setNameGiven(String nameGiven) {
		this.nameGiven = nameGiven;
	}

	public String getNameMiddle() {
		return nameMiddle;
	}

	public void setNameMiddle(String nameMiddle) {
		this.nameMiddle = nameMiddle;
	}

	public String getNameFamily() {
		return nameFamily;
	}

	public void setNameFamily(String nameFamily) {
		this.nameFamily = nameFamily;
	}

	public String getNameSuffix() {
		return nameSuffix;
	}

	public void setNameSuffix(String nameSuffix) {
		this.nameSuffix = nameSuffix;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getCompanytitle() {
		return companytitle;
	}

	public void setCompanytitle(String companytitle) {
		this.companytitle = companytitle;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getPhoneticName() {
		return phoneticName;
	}

	public void setPhoneticName(String phoneticName) {
		this.phoneticName = phoneticName;
	}

    public List<NativePhoneNumber> getPhones() {
		return phones;
	}

	public void setPhones(List<NativePhoneNumber> phones) {
		this.phones = phones;
	}

	public List<NativeEmail> getEmails() {
		return emails;
	}

	public void setEmails(List<NativeEmail> emails) {
		this.emails = emails;
	}

	public List<NativeAddress> getAddresses() {
		return addresses;
	}

	public void setAddresses(List<NativeAddress> addresses) {
		this.addresses = addresses;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}
	
	@Override
	public String toString() {
		return "NativeContactObject [contactId=" + contactId + ", rawId="
				+ rawId + ", photoId=" + photoId + ", favorite=" + favorite
				+ ", displayName=" + displayName + ", namePrefix=" + namePrefix
				+ ", nameGiven=" + nameGiven + ", nameMiddle=" + nameMiddle
				+ ", nameFamily=" + nameFamily + ", nameSuffix=" + nameSuffix
				+ ", nickName=" + nickName + ", company=" + company
				+ ", companytitle=" + companytitle + ", groupName=" + groupName
				+ ", phoneticName=" + phoneticName + ", accountName="
				+ accountName + ", accountType=" + accountType + ", phones="
				+ phones + ", emails=" + emails + "]";
	}

	/**
	 * Orders by contactId alone, using comparison rather than subtraction so that ids far apart,
	 * such as Long.MIN_VALUE and 1, still order correctly; for example, 5 against 9 gives -1.
	 */
	@Override
	public int compareTo(NativeContactObject another) {
		// Objects with the same contactId compare as 0.
		if (this.contactId != another.contactId)
			return this.contactId < another.contactId ? -1 : 1;
		return 0;
	}
	
}
