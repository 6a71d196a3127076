/*
 * Converts a Perk, which carries only a code, to and from a one-key JSON object.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Perk;

import org.json.JSONException;
import org.json.JSONObject;

public class PerkJSON {
    /**
     * Returns null for null input.
     */
    public static Perk fromJSON(JSONObject jo) throws JSONException {
        Perk p = null;
        if (jo != null) {
            p = new Perk();
            p.setCode(JSONUtil.optString(jo, "code"));
        }
        return p;
    }

    /**
     * The perk must be non-null; a null code gives an empty object.
     */
    public static JSONObject toJSON(Perk p) throws JSONException {
        JSONObject jo = new JSONObject();
        jo.putOpt("code", p.getCode());
        return jo;
    }
}
