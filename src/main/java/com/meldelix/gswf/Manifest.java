/*
 * Holds the package-qualified C2D_MESSAGE permission name as a constant for code to reference.
 */
package com.meldelix.gswf;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.meldelix.gswf.permission.C2D_MESSAGE";
    }
}
