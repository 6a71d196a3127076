/*
 * Holds the two generated permission name strings for the com.bravara package as constants.
 */
package com.bravara;

/** AUTO-GENERATED FILE.  DO NOT MODIFY. */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.bravara.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.bravara.permission.MAPS_RECEIVE";
    }
}
