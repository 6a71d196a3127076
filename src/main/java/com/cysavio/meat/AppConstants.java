package com.cysavio.meat;

/**
 * Keys and defaults shared across the framework. The key strings are written into bundles and
 * intents, so changing one loses values stored under the old string.
 */
public class AppConstants {
    
    public final static String APP_PREFS = "com.cysavio.meat.Preferences";
    public final static String APP_URL_KEY = "base_url";

    
    /**
     * Bundle keys holding Serializable enums: an ActionType under ACTION_TYPE and an
     * ActionMethodTypes under ACTION_METHOD_TYPE.
     */
    public final static String ACTION_TYPE = "com.cysavio.meat.actiontype";
    public final static String ACTION_METHOD_TYPE = "com.cysavio.meat.actionmethodtype";
    public static final String FORM_MULTI_PART = "com.cysavio.meat.form.multi.part";
    
    public final static String PAGE_URL = "com.cysavio.meat.pageframent.url";
    
    public final static String APP_MENU_JSON = "com.cysavio.meat.APP_MENU_JSON";
    public final static String APP_MENU_BUNDLE = "com.cysavio.meat.APP_MENU_BUNDLE";
    
    public static final String APP_MENU_RESULT_CODE = "com.cysavio.meat.APP_MENU_RESULT_CODE";
    
    public static final String CALLBACK_COMPONENT_REQUEST = "com.cysavio.meat.CALLBACK_PAGE_REQUEST";

    
    /**
     * A boolean set to true in the options bundle by a RELOAD navigation.
     */
    public static final String NAVIGATION_RELOAD = "com.cysavio.meat.NAVIGATION_RELOAD";
    
    /**
     * Default maximum http cache size in mb.
     */
    public final static int DEFAULT_HTTP_CACHE_MB = 10;
    
    /**
     * Default network socket timeout in ms.
     */
    public final static int DEFAULT_NETWORK_TIMEOUT_MS = 400000;
    
    // IOS Image Scaling constants:
    /** iOS device max width **/
    public final static float IOS_DEVICE_WIDTH = 320f;
    /** iOS device max height **/
    public final static float IOS_DEVICE_HEIGHT = 455f;
    /** The max size to scale images to **/
    public final static int IOS_MAX_SIZE = 500;
}
