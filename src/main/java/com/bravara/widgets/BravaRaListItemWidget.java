/*
 * Holds one list entry read from a Gson JsonObject. Each field comes from the key of the same
 * name, and target comes from the nested action object. A missing key makes get return null, so
 * the following getAsString call throws.
 */
package com.bravara.widgets;

import com.google.gson.JsonObject;

public class BravaRaListItemWidget {

    public int id;
    public String name;
    public String startDate;
    public String endDate;
    public String country;
    public boolean hasUserVisited;
    public String image;
    public boolean isFlavor;
    // taken from item: { action: { target: "" } }
    public String target;


    public BravaRaListItemWidget(JsonObject jo) {
        // The value is read as a string first, so both 12 and "12" parse to 12; any non-numeric
        // text throws NumberFormatException.
        id = Integer.valueOf(jo.get("id").getAsString());
        name = jo.get("name").getAsString();
        startDate = jo.get("startDate").getAsString();
        endDate = jo.get("endDate").getAsString();
        country = jo.get("country").getAsString();
        // Boolean.valueOf gives true only for "true" in any case; any other text, such as "1" or
        // "yes", gives false.
        hasUserVisited = Boolean.valueOf(jo.get("hasUserVisited").getAsString());
        image = jo.get("image").getAsString();
        isFlavor = Boolean.valueOf(jo.get("isFlavor").getAsString());
        target = jo.getAsJsonObject("action").get("target").getAsString();

    }
}
