/*
 * Maps an Address to and from a flat JSON object of five string keys, using the same key names
 * both ways, so a written object reads back to the same fields.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Address;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressJSON {
    /**
     * Returns null for null input.
     */
    public static Address fromJSON(JSONObject jo) throws JSONException {
        Address a = null;
        if (jo != null) {
            a = new Address();
            a.setStreet(JSONUtil.optString(jo, "street"));
            a.setCity(JSONUtil.optString(jo, "city"));
            a.setStateProvince(JSONUtil.optString(jo, "stateProvince"));
            a.setPostalCode(JSONUtil.optString(jo, "postalCode"));
            a.setCountry(JSONUtil.optString(jo, "country"));
        }
        return a;
    }

    /**
     * Returns null for a null address, so LocationJSON's putOpt leaves the key out.
     */
    public static JSONObject toJSON(Address a) throws JSONException {
        if (a == null) {
            return null;
        }
        JSONObject jo = new JSONObject();
        // putOpt skips null values, so unset fields are left out rather than written as JSON null;
        // fromJSON reads a missing key back as null.
        jo.putOpt("street", a.getStreet());
        jo.putOpt("city", a.getCity());
        jo.putOpt("stateProvince", a.getStateProvince());
        jo.putOpt("postalCode", a.getPostalCode());
        jo.putOpt("country", a.getCountry());
        return jo;
    }
}
