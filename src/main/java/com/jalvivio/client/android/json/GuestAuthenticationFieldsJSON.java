package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.GuestAuthenticationFields;

import org.json.JSONException;
import org.json.JSONObject;

public class GuestAuthenticationFieldsJSON {
    /**
     * putOpt leaves out every field that is not set, so only the fields the caller gave are sent.
     */
    public static JSONObject toJSON(GuestAuthenticationFields gaf) throws JSONException {
        JSONObject jo = new JSONObject();
        jo.putOpt("username", gaf.getUsername());
        jo.putOpt("password", gaf.getPassword());
        jo.putOpt("printedCardNumber", gaf.getPrintedCardNumber());
        jo.putOpt("registrationCode", gaf.getRegistrationCode());
        return jo;
    }
}
