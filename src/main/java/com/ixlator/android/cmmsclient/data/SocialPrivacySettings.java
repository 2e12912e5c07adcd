/*
 * Holds a pair of privacy strings, visibility and permission requirement, built either from given
 * values or from a JSON object, and converts them back to JSON as an object or as a string.
 */
package com.ixlator.android.cmmsclient.data;

import org.json.JSONException;
import org.json.JSONObject;

class SocialPrivacySettings extends BaseJsonObject implements Jsonable {

	private final String visibility;
	private final String permissionRequirement;

	SocialPrivacySettings(String visibility, String permissionRequirement) {
		this.visibility = visibility;
		this.permissionRequirement = permissionRequirement;
	}

	SocialPrivacySettings(JSONObject json) throws JSONException {
		visibility = getJsonStringValue(json, "visibility");
		permissionRequirement = getJsonStringValue(json, "permissionRequirement");
	}

	public String getVisibility() {
		return visibility;
	}

	public String getPermissionRequirement() {
		return permissionRequirement;
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject json = new JSONObject();
		// With org.json, putting a null value removes the key, so a null field is absent from the
		// object.
		json.put("visibility", visibility);
		json.put("permissionRequirement", permissionRequirement);
		return json;
	}

	@Override
	public String toJsonString() throws JSONException {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		// Both keys are always written, each value wrapped in quotes as it stands. Slashes are
		// then escaped as "\/".
		sb.append("\"visibility\":\"").append(visibility).append("\",");
		sb.append("\"permissionRequirement\":\"").append(permissionRequirement).append("\"");
		sb.append("}");
		return sb.toString().replace("/","\\/");
	}

	@Override
	public String toString() {

		final StringBuilder sb = new StringBuilder();
		sb.append("SocialIdentity");
		sb.append("{visibility=").append(visibility);
		sb.append(", permissionRequirement='").append(permissionRequirement).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
