/*
 * Holds the package's C2D_MESSAGE permission name as a constant.
 */
package com.oblezo.android.pico;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.oblezo.android.pico.permission.C2D_MESSAGE";
    }
}
