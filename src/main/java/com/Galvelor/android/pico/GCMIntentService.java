/*
 * Makes the shared GCMIntentService available in this package without changing it.
 */
package com.Galvelor.android.pico;

public class GCMIntentService extends com.oblezo.android.pico.GCMIntentService {
}
