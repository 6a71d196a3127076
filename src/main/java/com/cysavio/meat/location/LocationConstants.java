package com.cysavio.meat.location;

/**
 * Contains constants used by the BBLocationManager and related classes
 */
public class LocationConstants {
    public static int DEFAULT_SEARCH_RADIUS = 10;                             //default search radius
    /**
     * 10 / 2 = 5. Computed once at class load, so later changes to DEFAULT_SEARCH_RADIUS do not
     * update it.
     */
    public static int MAX_DISTANCE = DEFAULT_SEARCH_RADIUS / 2;               //max distance to a previous location before being considered a new location.
    /**
     * 60000 ms × 15 = 900,000 ms.
     */
    public static long MAX_TIME = 60000 * 15;                                 //15 minutes
    public static boolean USE_GPS_WHEN_ACTIVITY_VISIBILE = false;            //Use GPS when Activity is visible.

    /**
     * These actions must match the intents BBLocationManager broadcasts and filters.
     */
    public static String ACTIVE_LOCATION_UPDATE_PROVIDER_DISABLED = "com.bbmeat.active_location_update_provider_disabled";
    public static String ACTIVE_LOCATION_UPDATE = "com.bbmeat.active_location_update";
    public static String PASSIVE_LOCATION_UPDATE = "com.bbmeat.passive_location_update";
}
