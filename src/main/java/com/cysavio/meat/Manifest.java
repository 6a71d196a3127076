/*
 * Groups two permission name constants under a nested permission class for reference as
 * Manifest.permission fields.
 */
package com.cysavio.meat;

public final class Manifest {
    public static final class permission {
    	public static final String C2D_MESSAGE = "com.bravara.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.bravara.permission.MAPS_RECEIVE";
    }
}
