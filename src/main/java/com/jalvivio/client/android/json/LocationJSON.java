/*
 * Maps a store location, including its nested address handled by AddressJSON, to and from JSON.
 * fromJSON returns null for a null object, and toJSON writes each field with putOpt, so null
 * values leave their keys out.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Location;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationJSON {
    public static Location fromJSON(JSONObject jo) throws JSONException {
        Location l = null;
        if (jo != null) {
            l = new Location();
            l.setName(JSONUtil.optString(jo, "name"));
            l.setCode(JSONUtil.optString(jo, "code"));
            // optJSONObject returns null when "address" is missing or is not an object, and that
            // null is passed on to AddressJSON.
            l.setAddress(AddressJSON.fromJSON(jo.optJSONObject("address")));
            l.setHoursOfOperation(JSONUtil.optString(jo, "hoursOfOperation"));
            l.setLatitude(JSONUtil.optDouble(jo, "latitude"));
            l.setLongitude(JSONUtil.optDouble(jo, "longitude"));
            l.setDistance(JSONUtil.optDouble(jo, "distance"));
        }
        return l;
    }

    public static JSONObject toJSON(Location l) throws JSONException {
        JSONObject jo = new JSONObject();
        jo.putOpt("name", l.getName());
        jo.putOpt("code", l.getCode());
        jo.putOpt("address", AddressJSON.toJSON(l.getAddress()));
        jo.putOpt("hoursOfOperation", l.getHoursOfOperation());
        // org.json rejects NaN and infinite numbers, so such a coordinate or distance makes put
        // throw JSONException.
        jo.putOpt("latitude", l.getLatitude());
        jo.putOpt("longitude", l.getLongitude());
        jo.putOpt("distance", l.getDistance());
        return jo;
    }
}
