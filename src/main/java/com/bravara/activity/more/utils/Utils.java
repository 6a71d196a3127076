package com.bravara.activity.more.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class Utils {
    public static JsonElement getJsonElementFromPath(JsonObject json, String path) {

        JsonElement result = null;
        JsonObject currentObject = json;

        if ( json != null && path != null ) {

            String[] segments = path.split("/");
            for ( int i = 0; i < segments.length && currentObject != null; i++ ) {

                String  segment = segments[i];
                boolean lastElement = i == segments.length - 1;

                if ( currentObject.has(segment) ) {

                    if (lastElement) {
                        result = currentObject.get(segment);
                    } else if (currentObject.get(segment).isJsonObject()) {
                        currentObject = currentObject.get(segment).getAsJsonObject();
                    } else {
                        // Path runs through a non-object element, so it cannot be followed.
                        currentObject = null;
                    }
                } else {
                    // This object not here.  and path is wrong.
                    currentObject = null;
                }
            }
        }
        return result;
    }

    public static JsonArray getJsonArrayFromPath(JsonObject json, String path) {

        JsonArray result = null;
        JsonElement je = getJsonElementFromPath(json, path);
        if ( je != null && je.isJsonArray() ) {
            result = je.getAsJsonArray();
        }
        return result;
    }

    public static JsonObject getJsonObjectFromPath(JsonObject json, String path) {

        JsonObject result = null;
        JsonElement je = getJsonElementFromPath(json, path);
        if ( je != null && je.isJsonObject() ) {
            result = je.getAsJsonObject();
        }
        return result;
    }

    /** Returns the JsonElement at the spec'd key as a String if possible.  If it is a non primitive
     * Json Element it returns the toString of the element.  Empty values give null.
     */
    public static String getJsonAsString(JsonObject json, String key) {
        String val = null;
        if ( json != null && key != null ) {
            JsonElement je = json.get(key);
            if ( je != null && !je.isJsonNull() ) {

                if ( je.isJsonPrimitive() ) {
                    val = je.getAsString();
                } else {
                    val = je.toString();
                }
                if ( val != null && val.length() <= 0 ) val = null;
            }
        }
        return val;
    }
}
