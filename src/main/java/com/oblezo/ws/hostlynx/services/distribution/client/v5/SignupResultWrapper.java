/*
 * Empty subclass of the base signup result, used as the return type of signup.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BSignupResultWrapper;

@SuppressWarnings({"UnusedDeclaration"})
public class SignupResultWrapper extends BSignupResultWrapper
{

}
