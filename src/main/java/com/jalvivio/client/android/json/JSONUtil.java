package com.jalvivio.client.android.json;

import java.math.BigDecimal;
import java.sql.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typed readers that, unlike JSONObject's opt methods, give null for a key that is missing or
 * holds JSON null, and for a null object. Callers test the results against null.
 */
public class JSONUtil {

    private static boolean absent(JSONObject jo, String key) {
        return jo == null || jo.isNull(key);
    }

    public static String optString(JSONObject jo, String key) {
        return absent(jo, key) ? null : jo.optString(key);
    }

    /**
     * Reads a number or a numeric string from its text form, so a string "12.50" keeps its scale.
     */
    public static BigDecimal optBigDecimal(JSONObject jo, String key) {
        return absent(jo, key) ? null : new BigDecimal(jo.optString(key));
    }

    public static Integer optInteger(JSONObject jo, String key) {
        return absent(jo, key) ? null : Integer.valueOf(jo.optInt(key));
    }

    public static Double optDouble(JSONObject jo, String key) {
        return absent(jo, key) ? null : Double.valueOf(jo.optDouble(key));
    }

    public static Boolean optBoolean(JSONObject jo, String key) {
        return absent(jo, key) ? null : Boolean.valueOf(jo.optBoolean(key));
    }

    /**
     * Reads a yyyy-MM-dd date, the form java.sql.Date.toString writes.
     */
    public static Date optDate(JSONObject jo, String key) {
        return absent(jo, key) ? null : Date.valueOf(jo.optString(key));
    }

    /**
     * Puts the value with its own JSON type (for the "typed" style) rather than as text. A null
     * value leaves the key out.
     */
    public static void putOptTyped(JSONObject jo, String key, Object value) throws JSONException {
        jo.putOpt(key, value);
    }

}
