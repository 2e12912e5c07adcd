/*
 * Holds a contact's id, name, photo row id and favorite flag, and routes favorite changes and
 * photo loading through the shared NativeContactAdapter instance.
 */
package com.oblezo.android.infra.nativecontacts;

/**
 * Class holds basic contact information
 */
public class NativeContactSimple {
	
	public long    id;
    public String  displayName;
    public long    photoId;
    public boolean favorite;

    private byte[] photo;

    public String xmppJid;

    public NativeContactSimple()
	{
        
	}
	public void setFavoriteEnabled(boolean isFavorite)
	{
		NativeContactAdapter.getInstance().setFavoriteEnabled(id, isFavorite);
	}

	/**
	 * Loads the photo once by photoId and caches it. A null result is not cached, so the next call
	 * queries again.
	 */
	public byte[] getPhoto(){
		if(photo == null)
			photo = NativeContactAdapter.getInstance().getPhotobyId(photoId);
		return photo;
	}
}
