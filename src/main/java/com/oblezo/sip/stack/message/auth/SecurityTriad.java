/*
 * Immutable holder of realm, user id and password, as ClientAuthenticationCallbacks returns it for
 * a realm.
 */
package com.oblezo.sip.stack.message.auth;

/** What authenticates a user in a realm: user id and password (for AKA, "K-OP-AMF"). */
public class SecurityTriad
{
    final String realm;
    final String userId;
    final String password;

    public SecurityTriad(String realm, String userId, String password)
    {
        this.realm = realm;
        this.userId = userId;
        this.password = password;
    }

    public String getRealm()
    {
        return realm;
    }

    public String getUserId()
    {
        return userId;
    }

    public String getPassword()
    {
        return password;
    }
}
