package com.cysavio.meat;

import android.os.Bundle;

import com.cysavio.toolkit.util.BasicUtil;
import com.google.gson.JsonObject;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Action method tags as they appear in the "method" field of action JSON. Each constant maps to
 * one exact, case-sensitive string.
 */
public enum ActionMethodTypes {
    
    PUSH("push"), 
    RELOAD("reload"),
    POP("pop"),
    POP_ROOT("pop-root"), // pop to root
    TAB("tab"),
    MODAL("modal"),
    DISMISS("dismiss"),
    PAGE("page"),
    WIDGET("widget"),

    // things for the TAB_BAR / NAV_BAR actions
    TAB_SHOW("tab-show"),
    BADGE_UPDATE("badge-update"),
    BADGE_ADD("badge-add"),
    BADGE_SUBTRACT("badge-subtract"),
    HIDE("hide"),
    SHOW("show"),
    SET_ITEMS("setItems"),

    /** Any value that is not in this list **/
    UNKNOWN("com.bbmeat.framework.unkowntype");
    
    private final String tag;
    
    /**
     * Built once at class load from every constant's tag. Tags must stay unique, or a later
     * constant replaces an earlier one in the map.
     */
    private static final Map<String, ActionMethodTypes> lookupTag = new HashMap<String, ActionMethodTypes>();
    static {
        for (ActionMethodTypes e : EnumSet.allOf(ActionMethodTypes.class)) {
            lookupTag.put(e.tag, e);
        }
    }

    private ActionMethodTypes(String tag) {
        this.tag = tag;
    }

    /**
     * Gets the Enum from the Actual JSON Object
     */
    public static ActionMethodTypes fromJson(JsonObject json) {
        // A missing, empty or unrecognized "method" value yields UNKNOWN, so this never returns
        // null.
        final ActionMethodTypes at;
        if (!json.has("method")) {
            at = UNKNOWN;
        } else {
            final String method = json.get("method").getAsString();
            if (BasicUtil.empty(method)) {
                at = UNKNOWN;
            } else {
                at = getFromLabel(method);
                if (at == null) {
                    return UNKNOWN;
                } else {
                    return at;
                }
            }
        }
        return at;
    }
    
    /**
     * Gets the action method type from the Bundle
     * 
     * @param bundle
     * @return the action method type, or null if there wasn't one
     */
    public static ActionMethodTypes getFromBundle(Bundle bundle) {
        if (!bundle.containsKey(AppConstants.ACTION_METHOD_TYPE))
            return null;
        
        // The stored value must be an ActionMethodTypes, since it is read back as a Serializable
        // and cast.
        return (ActionMethodTypes) bundle.getSerializable(AppConstants.ACTION_METHOD_TYPE);
    }
    
    /**
     * Gets the Enum from the text label embedded in the JSON
     */
    public static ActionMethodTypes getFromLabel(String tag) {
        // Returns null for any tag that no constant carries.
        return lookupTag.get(tag);
    }
}
