/*
 * Immutable value for one commercial push message: every field is set once by the constructor and
 * is only read back through the getters, so an instance never changes after it is built.
 */
package com.oblezo.android.notification;

/**
 * A commercial (marketing) push message, kept as JSON in Prefs2 PEF.COMMERCIAL_MESSAGE until its
 * notification is tapped.
 */
public class CommercialMessageObject {

	/**
	 * The source kind of a message; CommercialMessageUtils passes it through unchanged from its
	 * caller.
	 */
	public static enum CommercialMessageType {
		BEZEQ, OTHER
	}

	private CommercialMessageType commercialMessageType;
	private String id;
	private String action;
	private String msg;
	private String title;
	private String url;

	public CommercialMessageObject(CommercialMessageType commercialMessageType, String id, String action, String msg,
			String title, String url) {
		this.commercialMessageType = commercialMessageType;
		this.id = id;
		this.action = action;
		this.msg = msg;
		this.title = title;
		this.url = url;
	}

	public CommercialMessageType getCommercialMessageType() {
		return commercialMessageType;
	}

	public String getId() {
		return id;
	}

	public String getAction() {
		return action;
	}

	public String getMsg() {
		return msg;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String toString() {
		// The text lists msg after title, which is not field order; CommercialMessageUtils writes
		// this text to the debug log.
		return "CommercialMessageObject [type=" + commercialMessageType + ", id=" + id + ", action=" + action
				+ ", title=" + title + ", msg=" + msg + ", url=" + url + "]";
	}
}
