/*
 * Exposes this package's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.Galvelor.android.pico;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.Galvelor.android.pico.permission.C2D_MESSAGE";
    }
}
