/*
 * Immutable record of one address book phone number matched to an application user. It carries the
 * native and E.164 forms of the number, the primary number, the user id, and flags that block
 * calls and chat. It is built either positionally or from a JSONObject. The JSON constructor uses
 * the same eight keys that toJsonObject and toJsonString write, so either output can be read back
 * by it.
 */
package com.ixlator.android.cmmsclient.data;

import org.json.JSONException;
import org.json.JSONObject;

class ApplicationUserAddressBookEntry extends BaseJsonObject implements Jsonable {

    private final int nativeEntryId;

    private final String nativePhoneNumber;

    private final String e164PhoneNumber;

    private final boolean isPrimaryNumber;

    private final String primaryPhoneNumber;

    private final long userId;

    private final boolean blockCall;

    private final boolean blockChat;

    /**
     * Three String and three boolean parameters sit next to each other, so swapping two of the
     * same type still compiles; call sites must keep this exact order.
     */
    ApplicationUserAddressBookEntry(
            int nativeEntryId,
            String nativePhoneNumber,
            String e164PhoneNumber,
            boolean isPrimaryNumber,
            String primaryPhoneNumber,
            long userId,
            boolean blockCall,
            boolean blockChat) {

        this.nativeEntryId = nativeEntryId;
        this.nativePhoneNumber = nativePhoneNumber;
        this.e164PhoneNumber = e164PhoneNumber;
        this.isPrimaryNumber = isPrimaryNumber;
        this.primaryPhoneNumber = primaryPhoneNumber;
        this.userId = userId;
        this.blockCall = blockCall;
        this.blockChat = blockChat;
    }

    ApplicationUserAddressBookEntry(JSONObject json) throws JSONException {

        // These keys must match, character for character, the ones written by toJsonObject and
        // toJsonString for the round trip to work.
        this.nativeEntryId = getJsonIntValue(json, "nativeEntryId");
        this.nativePhoneNumber = getJsonStringValue(json, "nativePhoneNumber");
        this.e164PhoneNumber = getJsonStringValue(json, "e164PhoneNumber");
        this.isPrimaryNumber = getJsonBooleanValue(json, "isPrimaryNumber");
        this.primaryPhoneNumber = getJsonStringValue(json, "primaryPhoneNumber");
        this.userId = getJsonLongValue(json, "userId");
        this.blockCall = getJsonBooleanValue(json, "blockCall");
        this.blockChat = getJsonBooleanValue(json, "blockChat");
    }

    int getNativeEntryId() {
        return nativeEntryId;
    }

    String getNativePhoneNumber() {
        return nativePhoneNumber;
    }

    String getE164PhoneNumber() {
        return e164PhoneNumber;
    }

    boolean isPrimaryNumber() {
        return isPrimaryNumber;
    }

    String getPrimaryPhoneNumber() {
        return primaryPhoneNumber;
    }

    public long getUserId() {
        return userId;
    }

    public boolean isBlockCall() {
        return blockCall;
    }

    public boolean isBlockChat() {
        return blockChat;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {

        JSONObject json = new JSONObject();

        // org.json drops a key whose value is null, so a null phone number is missing from this
        // object, while toJsonString still writes that key.
        json.put("nativeEntryId", nativeEntryId);
        json.put("nativePhoneNumber", nativePhoneNumber);
        json.put("e164PhoneNumber", e164PhoneNumber);
        json.put("isPrimaryNumber", isPrimaryNumber);
        json.put("primaryPhoneNumber", primaryPhoneNumber);
        json.put("userId", userId);
        json.put("blockCall", blockCall);
        json.put("blockChat", blockChat);

        return json;
    }

    @Override
    public String toJsonString() {

        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // Numbers and booleans are appended bare, without quotes, and every field except the last
        // is followed by a comma. For example, nativeEntryId 7, userId 42 and blockChat false give
        // {"nativeEntryId":7,…,"userId":42,"blockCall":…,"blockChat":false}.
        sb.append("\"nativeEntryId\":").append(nativeEntryId).append(",");
        // String fields have quotes, backslashes and control characters escaped when inserted;
        // slashes are escaped at the end.
        sb.append("\"nativePhoneNumber\":\"").append(escapeJsonValue(nativePhoneNumber)).append("\",");
        sb.append("\"e164PhoneNumber\":\"").append(escapeJsonValue(e164PhoneNumber)).append("\",");
        sb.append("\"isPrimaryNumber\":").append(isPrimaryNumber).append(",");
        sb.append("\"primaryPhoneNumber\":\"").append(escapeJsonValue(primaryPhoneNumber)).append("\",");
        sb.append("\"userId\":").append(userId).append(",");
        sb.append("\"blockCall\":").append(blockCall).append(",");
        sb.append("\"blockChat\":").append(blockChat);
        sb.append("}");

        // A nativePhoneNumber of 030/123 comes out as "030\/123".
        return sb.toString().replace("/", "\\/");
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ApplicationUserAddressBookEntry");
        sb.append("{nativeEntryId=").append(nativeEntryId);
        // Strings are wrapped in single quotes, so a null field shows as 'null'.
        sb.append(", nativePhoneNumber='").append(nativePhoneNumber).append('\'');
        sb.append(", e164PhoneNumber='").append(e164PhoneNumber).append('\'');
        sb.append(", isPrimaryNumber=").append(isPrimaryNumber);
        sb.append(", primaryPhoneNumber='").append(primaryPhoneNumber).append('\'');
        sb.append(", userId=").append(userId);
        sb.append(", blockCall=").append(blockCall);
        sb.append(", blockChat=").append(blockChat);
        sb.append('}');
        return sb.toString();
    }
}
