/*
 * Carries a status update made of a body, a target and an optional target social id. It is built
 * from values or from JSON and serialized back either as a JSONObject or as a string. Both
 * serializers omit the social id when it is null.
 */
package com.ixlator.android.cmmsclient.data;

import org.json.JSONException;
import org.json.JSONObject;

class SocialStatusUpdateRequest extends BaseJsonObject implements Jsonable {

	private final String body;
	private final String target;
	private final String targetSocialId;

	SocialStatusUpdateRequest(String body, String target, String targetSocialId) {
		this.body = body;
		this.target = target;
		this.targetSocialId = targetSocialId;
	}

	SocialStatusUpdateRequest(JSONObject json) throws JSONException {
		body = getJsonStringValue(json, "body");
		target = getJsonStringValue(json, "target");
		targetSocialId = getJsonStringValue(json, "targetSocialId");
	}

	String getBody() {
		return body;
	}

	String getTarget() {
		return target;
	}

	public String getTargetSocialId() {
		return targetSocialId;
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject json = new JSONObject();
		// A null body or target drops that key, since org.json's put removes a key given null.
		json.put("body", body);
		json.put("target", target);
		if (targetSocialId != null)
			json.put("targetSocialId", targetSocialId);
		return json;
	}

	@Override
	public String toJsonString() throws JSONException {

		// Quotes, backslashes and control characters in values are escaped. Slashes are
		// escaped afterwards as "\/".
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"body\":\"").append(escapeJsonValue(body)).append("\",");
		sb.append("\"target\":\"").append(escapeJsonValue(target)).append("\"");
		// Example: body "a/b", target "x" and no id give {"body":"a\/b","target":"x"}.
		if (targetSocialId != null)
			sb.append(",\"targetSocialId\":\"").append(escapeJsonValue(targetSocialId)).append("\"");
		sb.append("}");
		return sb.toString().replace("/","\\/");
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("SocialStatusUpdateRequest");
		sb.append("{body='").append(body).append('\'');
		sb.append(", target='").append(target).append('\'');
		sb.append(", targetSocialId='").append(targetSocialId).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
