/*
 * Builds an AuthenticationMethod from JSON by copying its array of field names, in order, into a
 * new list.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.AuthenticationMethod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationMethodJSON {
    /**
     * Returns null for null input. Reads "fields", the array of field names the method needs.
     */
    public static AuthenticationMethod fromJSON(JSONObject jo) throws JSONException {
        AuthenticationMethod am = null;
        if (jo != null) {
            am = new AuthenticationMethod();
            JSONArray fieldArray = jo.optJSONArray("fields");
            if (fieldArray != null) {
                List<String> fields = new ArrayList<String>();
                // The list is attached before it is filled. A missing array leaves fields null,
                // while an empty array gives an empty list.
                am.setFields(fields);
                for (int i = 0; i < fieldArray.length(); i++)
                    fields.add(fieldArray.getString(i));
            }
        }
        return am;
    }
}
