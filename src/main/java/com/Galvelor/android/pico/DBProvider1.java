/*
 * Declares a DBProvider subclass in this package and adds nothing to what it inherits.
 */
package com.Galvelor.android.pico;

import com.oblezo.android.pico.DBProvider;

public class DBProvider1 extends DBProvider {
}
