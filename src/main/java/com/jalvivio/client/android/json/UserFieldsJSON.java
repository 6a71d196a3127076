/*
 * Converts a user's profile, contact, login and custom fields between JSON and UserFields.
 * fromJSON returns null for a null object and reads each key through JSONUtil helpers, using typed
 * helpers for optIn and the two dates. toJSON marks its output with "style": "strings" and writes
 * each value either as a string or not at all.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.UserFields;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFieldsJSON {
    public static UserFields fromJSON(JSONObject jo) throws JSONException {
        UserFields uf = null;
        if (jo != null) {
            uf = new UserFields();
            uf.setOptIn(JSONUtil.optBoolean(jo, "optIn"));
            uf.setSalutation(JSONUtil.optString(jo, "salutation"));
            uf.setFirstName(JSONUtil.optString(jo, "firstName"));
            uf.setLastName(JSONUtil.optString(jo, "lastName"));
            uf.setCompanyName(JSONUtil.optString(jo, "companyName"));
            uf.setEmail(JSONUtil.optString(jo, "email"));
            uf.setAddress1(JSONUtil.optString(jo, "address1"));
            uf.setAddress2(JSONUtil.optString(jo, "address2"));
            uf.setCity(JSONUtil.optString(jo, "city"));
            uf.setStateProvince(JSONUtil.optString(jo, "stateProvince"));
            uf.setPostalCode(JSONUtil.optString(jo, "postalCode"));
            uf.setPhone(JSONUtil.optString(jo, "phone"));
            uf.setFax(JSONUtil.optString(jo, "fax"));
            uf.setMobilePhone(JSONUtil.optString(jo, "mobilePhone"));
            uf.setDateOfBirth(JSONUtil.optDate(jo, "dateOfBirth"));
            uf.setAnniversaryDate(JSONUtil.optDate(jo, "anniversaryDate"));
            uf.setCountry(JSONUtil.optString(jo, "country"));
            uf.setPasswordHintQuestion(JSONUtil.optString(jo, "passwordHintQuestion"));
            uf.setPasswordHintAnswer(JSONUtil.optString(jo, "passwordHintAnswer"));
            uf.setCustom1(JSONUtil.optString(jo, "custom1"));
            uf.setCustom2(JSONUtil.optString(jo, "custom2"));
            uf.setCustom3(JSONUtil.optString(jo, "custom3"));
            uf.setCustom4(JSONUtil.optString(jo, "custom4"));
            uf.setCustom5(JSONUtil.optString(jo, "custom5"));
            uf.setCustom6(JSONUtil.optString(jo, "custom6"));
            uf.setUsername(JSONUtil.optString(jo, "username"));
            uf.setPassword(JSONUtil.optString(jo, "password"));
        }
        return uf;
    }

    public static JSONObject toJSON(UserFields uf) throws JSONException {
        JSONObject jo = new JSONObject();
        // The "strings" style sets this payload apart from AccountFieldsJSON's "typed" one, and
        // every value below is a string or is left out.
        jo.put("style", "strings");
        // A null optIn leaves the key out; otherwise its toString text is sent, so this value is
        // never a JSON boolean here.
        jo.putOpt("optIn", uf.getOptIn() == null ? null : uf.getOptIn().toString());
        jo.putOpt("salutation", uf.getSalutation());
        jo.putOpt("firstName", uf.getFirstName());
        jo.putOpt("lastName", uf.getLastName());
        jo.putOpt("companyName", uf.getCompanyName());
        jo.putOpt("email", uf.getEmail());
        jo.putOpt("address1", uf.getAddress1());
        jo.putOpt("address2", uf.getAddress2());
        jo.putOpt("city", uf.getCity());
        jo.putOpt("stateProvince", uf.getStateProvince());
        jo.putOpt("postalCode", uf.getPostalCode());
        jo.putOpt("phone", uf.getPhone());
        jo.putOpt("fax", uf.getFax());
        jo.putOpt("mobilePhone", uf.getMobilePhone());
        // Dates are sent as the text from their toString, so whatever reads this payload must
        // accept that form. A null date leaves the key out.
        jo.putOpt("dateOfBirth", uf.getDateOfBirth() == null ? null : uf.getDateOfBirth().toString());
        jo.putOpt("anniversaryDate", uf.getAnniversaryDate() == null ? null : uf.getAnniversaryDate().toString());
        jo.putOpt("country", uf.getCountry());
        jo.putOpt("passwordHintQuestion", uf.getPasswordHintQuestion());
        jo.putOpt("passwordHintAnswer", uf.getPasswordHintAnswer());
        jo.putOpt("custom1", uf.getCustom1());
        jo.putOpt("custom2", uf.getCustom2());
        jo.putOpt("custom3", uf.getCustom3());
        jo.putOpt("custom4", uf.getCustom4());
        jo.putOpt("custom5", uf.getCustom5());
        jo.putOpt("custom6", uf.getCustom6());
        // Username and password are written like any other string field and are left out only when
        // null.
        jo.putOpt("username", uf.getUsername());
        jo.putOpt("password", uf.getPassword());
        return jo;
    }
}
