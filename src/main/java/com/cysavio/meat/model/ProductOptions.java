/*
 * Keeps a product's options as a string-to-string map, parcels that map as a single value, and
 * fills it from a flat JSON object through the nested Deserializer.
 */
package com.cysavio.meat.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class ProductOptions implements Parcelable
{

    private HashMap<String, String> optionMap;

    public ProductOptions()
    {
        // Starting with an empty map lets the deserializer put into getOptionMap without a null
        // check.
        optionMap = new HashMap<String, String>();
    }

    public HashMap<String, String> getOptionMap() {return optionMap;}
    public void setOptionMap(HashMap<String, String> map) {optionMap = map;}


    /*
     * Implement Parcelable
     */

    @Override
    public int describeContents() {return 0;}

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeMap(optionMap);
    }

    public void readFromParcel(Parcel in) {
        // readHashMap builds a fresh map using the given loader; a map written as null reads back
        // as null.
        optionMap = in.readHashMap(ProductOptions.class.getClassLoader());
    }

    public static final Parcelable.Creator<ProductOptions> CREATOR
            = new Parcelable.Creator<ProductOptions>() {
        public ProductOptions createFromParcel(Parcel in) {
            return new ProductOptions(in);
        }

        public ProductOptions[] newArray(int size) {
            return new ProductOptions[size];
        }
    };

    private ProductOptions(Parcel in) {
        readFromParcel(in);
    }

    public static class Deserializer implements JsonDeserializer<ProductOptions>
    {

        public ProductOptions deserialize(
                JsonElement je, Type type, JsonDeserializationContext ctx)
        throws JsonParseException
        {
            ProductOptions po = new ProductOptions();
            // Every top-level member becomes one entry, with its value converted by getAsString.
            // For example {"size":"L","qty":2} gives size=L and qty=2, while an object or null
            // value throws.
            for(Map.Entry<String, JsonElement> option : je.getAsJsonObject().entrySet())
            {
                po.getOptionMap().put(option.getKey(), option.getValue().getAsString());
            }
            return po;
        }

    }
}
