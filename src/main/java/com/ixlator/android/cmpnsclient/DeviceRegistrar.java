/*
 * Declares an empty public class with no state or behavior.
 */
package com.ixlator.android.cmpnsclient;

public class DeviceRegistrar
{
}
