/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.galveno.aflatum;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.galveno.aflatum.permission.C2D_MESSAGE";
    }
}
