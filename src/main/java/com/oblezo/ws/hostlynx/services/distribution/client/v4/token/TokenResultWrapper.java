/*
 * Empty subclass that keeps the base token fields and JSON methods. Only its implicit no-argument
 * constructor exists, because constructors are not inherited.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4.token;

import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;

@SuppressWarnings({"UnusedDeclaration"})
public class TokenResultWrapper extends BTokenResultWrapper
{

}
