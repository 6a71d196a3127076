package com.cysavio.toolkit.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Small static helpers shared by the toolkit and the apps built on it.
 */
public class BasicUtil {

    private BasicUtil() {}

    /**
     * True for null and for "no content": a string that is blank after trimming, an empty
     * collection, JSON null, an empty JSON array or object, or a blank JSON string. Any other
     * object (a Throwable, a model object...) only counts as empty when it is null.
     */
    public static boolean empty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return obj.toString().trim().length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof JsonElement) {
            JsonElement je = (JsonElement) obj;
            if (je.isJsonNull()) {
                return true;
            }
            if (je.isJsonArray()) {
                return ((JsonArray) je).size() == 0;
            }
            if (je.isJsonObject()) {
                return ((JsonObject) je).entrySet().isEmpty();
            }
            return je.getAsJsonPrimitive().isString() && empty(je.getAsString());
        }
        return false;
    }

    /**
     * Builds XML elements from a map, one element per key with the value as its text. A nested
     * map becomes nested elements, e.g. {a:1, b:{c:"x"}} gives <a>1</a><b><c>x</c></b> (entry
     * order follows the map). Text is escaped; no XML declaration is added.
     */
    public static String xmlFromMap(HashMap<String, Object> map) {
        return xmlFromEntries(map);
    }

    private static String xmlFromEntries(Map<?, ?> map) {
        StringBuilder xml = new StringBuilder();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object value = entry.getValue();
            xml.append('<').append(entry.getKey()).append('>');
            if (value instanceof Map) {
                xml.append(xmlFromEntries((Map<?, ?>) value));
            } else if (value != null) {
                xml.append(value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
            }
            xml.append("</").append(entry.getKey()).append('>');
        }
        return xml.toString();
    }

}
