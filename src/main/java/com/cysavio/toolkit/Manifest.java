/*
 * Holds permission name constants in a nested permission class, read as Manifest.permission.
 */
package com.cysavio.toolkit;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.bravara.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.bravara.permission.MAPS_RECEIVE";
    }
}
