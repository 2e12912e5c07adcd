/*
 * Holds one immutable block-list instruction for a user and one contact: whether calls and chat
 * are blocked, and the contact's type, phone numbers and social identity. It is built either from
 * values or from a JSONObject that uses the same eight keys. toJsonObject and toJsonString turn it
 * back into JSON, the second building the text by hand with the keys in a fixed order.
 */
package com.ixlator.android.cmmsclient.data;

import org.json.JSONException;
import org.json.JSONObject;

class BlackListManipulationInstruction extends BaseJsonObject implements Jsonable {
    private final long userId;
    private final String primaryPhoneNumber;
    private final boolean blockCall;
    private final boolean blockChat;
    private final String contactType;
    private final String alternativeIdentityPhoneNumber;
    private final String socialId;
    private final String socialType;

    BlackListManipulationInstruction(long userId,
                                     String primaryPhoneNumber,
                                     boolean blockCall,
                                     boolean blockChat,
                                     String contactType,
                                     String alternativeIdentityPhoneNumber,
                                     String socialId,
                                     String socialType) {
        this.userId = userId;
        this.primaryPhoneNumber = primaryPhoneNumber;
        this.blockCall = blockCall;
        this.blockChat = blockChat;
        this.contactType = contactType;
        this.alternativeIdentityPhoneNumber = alternativeIdentityPhoneNumber;
        this.socialId = socialId;
        this.socialType = socialType;
    }

    /**
     * This reads the same key names that toJsonObject and toJsonString write, so any rename must
     * be made in all three places.
     */
    BlackListManipulationInstruction(JSONObject json) throws JSONException {
        userId = getJsonLongValue(json, "userId");
        primaryPhoneNumber = getJsonStringValue(json, "primaryPhoneNumber");
        blockCall = getJsonBooleanValue(json, "blockCall");
        blockChat = getJsonBooleanValue(json, "blockChat");
        contactType = getJsonStringValue(json, "contactType");
        alternativeIdentityPhoneNumber = getJsonStringValue(json, "alternativeIdentityPhoneNumber");
        socialId = getJsonStringValue(json, "socialId");
        socialType = getJsonStringValue(json, "socialType");
    }

    long getUserId() {
        return userId;
    }

    String getPrimaryPhoneNumber() {
        return primaryPhoneNumber;
    }

    boolean isBlockCall() {
        return blockCall;
    }

    boolean isBlockChat() {
        return blockChat;
    }

    public String getContactType() {
        return contactType;
    }

    public String getAlternativeIdentityPhoneNumber() {
        return alternativeIdentityPhoneNumber;
    }

    public String getSocialId() {
        return socialId;
    }

    public String getSocialType() {
        return socialType;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // JSONObject.put with a null value removes the key, so a null string field is left out of
        // this object. toJsonString, by contrast, writes such a field as null.
        JSONObject json = new JSONObject();
        json.put("userId", userId);
        json.put("primaryPhoneNumber", primaryPhoneNumber);
        json.put("blockCall", blockCall);
        json.put("blockChat", blockChat);
        json.put("contactType", contactType);
        json.put("alternativeIdentityPhoneNumber", alternativeIdentityPhoneNumber);
        json.put("socialId", socialId);
        json.put("socialType", socialType);
        return json;
    }

    /**
     * String fields are written quoted and escaped, and a missing string field is written as null.
     */
    @Override
    public String toJsonString() throws JSONException {
        // userId and the two flags are written bare, as a number and true or false. Every string
        // field goes through quoted.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"userId\":").append(userId).append(",");
        sb.append("\"primaryPhoneNumber\":").append(quoted(primaryPhoneNumber)).append(",");
        sb.append("\"blockCall\":").append(blockCall).append(",");
        sb.append("\"blockChat\":").append(blockChat).append(",");
        sb.append("\"contactType\":").append(quoted(contactType)).append(",");
        sb.append("\"alternativeIdentityPhoneNumber\":").append(quoted(alternativeIdentityPhoneNumber)).append(",");
        sb.append("\"socialId\":").append(quoted(socialId)).append(",");
        sb.append("\"socialType\":").append(quoted(socialType));
        sb.append("}");
        // Every slash in the finished text, including those inside values, becomes \/, which JSON
        // readers decode back to a slash. For example, a socialId of a/b comes out as "a\/b".
        return sb.
                toString().
                replace("/", "\\/");
    }

    /**
     * Null becomes the bare literal null. Any other value is passed through the inherited
     * escapeJsonValue and wrapped in double quotes, so abc becomes "abc".
     */
    private static String quoted(String value) {
        return value == null ? "null" : "\"" + escapeJsonValue(value) + "\"";
    }

    @Override
    public String toString() {
        // This is debug text, not JSON. Strings appear in single quotes without escaping, and a
        // null field shows as 'null'.
        StringBuilder sb = new StringBuilder();
        sb.append("BlackListManipulationInstruction");
        sb.append("{userId=").append(userId);
        sb.append(", primaryPhoneNumber='").append(primaryPhoneNumber).append('\'');
        sb.append(", blockCall=").append(blockCall);
        sb.append(", blockChat=").append(blockChat);
        sb.append(", contactType='").append(contactType).append('\'');
        sb.append(", alternativeIdentityPhoneNumber='").append(alternativeIdentityPhoneNumber).append('\'');
        sb.append(", socialId='").append(socialId).append('\'');
        sb.append(", socialType='").append(socialType).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
