/*
 * Callbacks for presence events, both for users watching an account and for users an account
 * watches.
 */
package com.oblezo.miniphone;

/**
 * Presence events of the phone: subscriptions of other users to the accounts' presence (server
 * side, see PresenceServer) and the presence of watched users (client side, see PresenceClient).
 */
public interface PresenceCallbacks {

	/** Why a presence server (a watcher's subscription) was removed. */
	public enum SrvSubsRemovedReason {
		/**
		 * Each value names the event that ended a watcher's subscription.
		 */
		UNSUBSCRIBBE_RECEIVED,
		NOTIFY_BAD_ANSWER,
		NOTIFY_RESPONSE_TIMEOUT,
		NOTIFY_TRANSPORT_ERROR,
		SUBSCRIPTION_EXPIRED
	}

	/** A user subscribed to the account's presence; return false to refuse. */
	boolean serverSubscriptionAdded(Account account, String userId);

	/** The watcher refreshed its subscription. */
	void serverSubscriptionUpdated(Account account, String userId);

	/**
	 * reason tells which of the events in SrvSubsRemovedReason ended the subscription.
	 */
	void serverSubscriptionRemoved(Account account, String userId, SrvSubsRemovedReason reason);

	/** A NOTIFY told the presence of a watched user (null status: the subscription ended). */
	void presenceReceived(Account account, String userId, PresenceStatus status);
}
