/*
 * Holds the C2D_MESSAGE permission name for the com.meldelix.gswfpaid package.
 */
package com.meldelix.gswfpaid;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.meldelix.gswfpaid.permission.C2D_MESSAGE";
    }
}
