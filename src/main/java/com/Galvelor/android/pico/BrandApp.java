/*
 * Application class for this package; all of its behavior comes unchanged from PhApp.
 */
package com.Galvelor.android.pico;

import com.oblezo.android.pico.PhApp;

public class BrandApp extends PhApp {
}
