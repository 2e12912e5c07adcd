/*
 * A plain data holder for one address-book number that moves between JSON and Java objects. The
 * JSONObject constructor reads six keys through the BaseJsonObject getters, and toJsonObject
 * writes the same six keys back, so the two must keep their key names in step. Java serialization
 * also carries every field except the selection mark, because that field is transient.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One phone number of the native address book, sent to the server to learn which numbers belong
 * to application users ("hasApp" in the reply). "selected" is the screen's own mark and is not sent.
 */
public class BNativeAddressBookEntry extends BaseJsonObject implements Jsonable, Serializable {

    private String uid;

    private String phoneNumber;

    private String displayName;

    private long photoId;

    private long contactId;

    private boolean hasApp;

    /**
     * Being transient, this is skipped by Java serialization, so a deserialized entry always
     * starts unselected. toJsonObject also leaves it out, so no copy of an entry keeps the mark.
     */
    private transient boolean selected;

    public BNativeAddressBookEntry() {
    }

    /**
     * Each field comes from the key of the same name. What a missing or mistyped key yields is
     * decided by the BaseJsonObject getters, not here.
     */
    public BNativeAddressBookEntry(JSONObject jsonObject) {
        uid = getJsonStringValue(jsonObject, "uid");
        phoneNumber = getJsonStringValue(jsonObject, "phoneNumber");
        displayName = getJsonStringValue(jsonObject, "displayName");
        photoId = getJsonLongValue(jsonObject, "photoId");
        contactId = getJsonLongValue(jsonObject, "contactId");
        hasApp = getJsonBooleanValue(jsonObject, "hasApp");
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getPhotoId() {
        return photoId;
    }

    public void setPhotoId(long photoId) {
        this.photoId = photoId;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public boolean isHasApp() {
        return hasApp;
    }

    public void setHasApp(boolean hasApp) {
        this.hasApp = hasApp;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        // Only the identifying fields and hasApp are printed. photoId and contactId are left out,
        // so two entries of one contact that differ only there print alike.
        return "NativeAddressBookEntry{uid='" + uid + "', phoneNumber='" + phoneNumber + "', displayName='"
            + displayName + "', hasApp=" + hasApp + '}';
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("uid", uid);
        jsonObject.put("phoneNumber", phoneNumber);
        jsonObject.put("displayName", displayName);
        jsonObject.put("photoId", photoId);
        jsonObject.put("contactId", contactId);
        jsonObject.put("hasApp", hasApp);
        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        // A new JSONObject is built on every call, so the string always reflects the current field
        // values.
        return toJsonObject().toString();
    }
}
