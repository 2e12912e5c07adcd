/*
 * Parses a social contacts reply into two lists, contacts who use the application and contacts who
 * do not, and writes them back out as JSON. The constructor fills both lists once from the
 * "applicationUsers" and "nonApplicationUsers" keys and accepts either a single object or an array
 * for each. The getters expose read-only views. The two serializers render the lists either as a
 * JSONObject or as a hand-built string.
 */
package com.ixlator.android.cmmsclient.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialContactsResponse extends BaseJsonObject implements Jsonable {

	/**
	 * Filled only by the constructor and never reassigned, so views returned by the getters always
	 * show these entries.
	 */
	private final List<SocialApplicationContact> applicationUsers = new ArrayList<SocialApplicationContact>();
	private final List<SocialContact> nonApplicationUsers = new ArrayList<SocialContact>();

	/**
	 * A missing key leaves its list empty, and a single JSON object yields one entry. Any other
	 * non-null value must be a JSONArray whose every element is an object, or the cast or
	 * getJSONObject fails.
	 */
	SocialContactsResponse(JSONObject json) throws JSONException {
		Object applicationUsersObject = getObjectValue(json, "applicationUsers");
		if (applicationUsersObject != null) {
			if (applicationUsersObject instanceof JSONObject) {
				JSONObject applicationUserJsonObject = (JSONObject) applicationUsersObject;
				SocialApplicationContact socialApplicationContact = new SocialApplicationContact(applicationUserJsonObject);
				applicationUsers.add(socialApplicationContact);
			} else {
				JSONArray applicationUsersJsonArray = (JSONArray) applicationUsersObject;
				for (int i = 0; i < applicationUsersJsonArray.length(); i++) {
					JSONObject applicationUserJsonObject = applicationUsersJsonArray.getJSONObject(i);
					SocialApplicationContact socialApplicationContact = new SocialApplicationContact(applicationUserJsonObject);
					applicationUsers.add(socialApplicationContact);
				}
			}
		}

		Object nonApplicationUsersObject = getObjectValue(json, "nonApplicationUsers");
		if (nonApplicationUsersObject != null) {
			if (nonApplicationUsersObject instanceof JSONObject) {
				JSONObject nonApplicationUserJsonObject = (JSONObject) nonApplicationUsersObject;
				SocialContact socialContact = new SocialContact(nonApplicationUserJsonObject);
				nonApplicationUsers.add(socialContact);
			} else {
				JSONArray nonApplicationUsersJsonArray = (JSONArray) nonApplicationUsersObject;
				for (int i = 0; i < nonApplicationUsersJsonArray.length(); i++) {
					JSONObject nonApplicationUserJsonObject = nonApplicationUsersJsonArray.getJSONObject(i);
					SocialContact socialContact = new SocialContact(nonApplicationUserJsonObject);
					nonApplicationUsers.add(socialContact);
				}
			}
		}
	}

	/**
	 * Returns a read-only view backed by the internal list, so callers cannot add or remove
	 * entries.
	 */
	public List<SocialApplicationContact> getApplicationUsers() {
		return Collections.unmodifiableList(applicationUsers);
	}

	public List<SocialContact> getNonApplicationUsers() {
		return Collections.unmodifiableList(nonApplicationUsers);
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject json = new JSONObject();
		writeList(json, "applicationUsers", applicationUsers);
		writeList(json, "nonApplicationUsers", nonApplicationUsers);
		return json;
	}

	@Override
	public String toJsonString() throws JSONException {
		StringBuilder sb = new StringBuilder();
		boolean noPropertiesWritten = true;
		sb.append("{");
		// Empty lists are left out, so with both lists empty the result is "{}". The comma is
		// written only when application users came first. Example: no application users and one
		// other contact gives {"nonApplicationUsers":[...]}.
		if (!applicationUsers.isEmpty()) {
			sb.append("\"applicationUsers\":").append(jsonCollectionStr(applicationUsers, true));
			noPropertiesWritten = false;
		}
		if (!nonApplicationUsers.isEmpty()) {
			if (!noPropertiesWritten) {
				sb.append(",");
			}
			sb.append("\"nonApplicationUsers\":").append(jsonCollectionStr(nonApplicationUsers, true));
		}
		sb.append("}");
		// Every slash in the finished string, including those inside values, becomes "\/", which
		// JSON readers decode back to "/".
		return sb.toString().replace("/","\\/");
	}


	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("SocialContactsResponse");
		sb.append("{applicationUsers=").append(applicationUsers);
		sb.append(", nonApplicationUsers=").append(nonApplicationUsers);
		sb.append('}');
		return sb.toString();
	}


}
