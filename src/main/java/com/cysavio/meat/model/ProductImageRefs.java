/*
 * Holds a product's full-size image reference and two thumbnail references, copies them through a
 * Parcel as three strings in a fixed order, and builds them from JSON with the nested
 * Deserializer. Thumbnails are optional in the JSON; without them both thumbnail fields stay null.
 */
package com.cysavio.meat.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ProductImageRefs implements Parcelable
{

    /**
     * The deserializer always sets full; the two thumbnail fields may be null.
     */
    private String full;
    private String thumbLarge;
    private String thumbSmall;

    public ProductImageRefs() {}
    public ProductImageRefs(String full, String thumb_large, String thumb_small) {
        this.full = full;
        this.thumbLarge = thumb_large;
        this.thumbSmall = thumb_small;
    }

    public String getFull() {return full;}
    public void setFull(String s) {full = s;}

    public String getThumbLarge() {return thumbLarge;}
    public void setThumbLarge(String s) {thumbLarge = s;}

    public String getThumbSmall() {return thumbSmall;}
    public void setThumbSmall(String s) {thumbSmall = s;}


    /*
     * Implement Parcelable
     */


    @Override
    public int describeContents() {return 0;}

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // writeString accepts null and readString returns it as null, so missing thumbnails
        // survive a round trip; the order must match readFromParcel.
        out.writeString(full);
        out.writeString(thumbLarge);
        out.writeString(thumbSmall);
    }

    public void readFromParcel(Parcel in) {
        full = in.readString();
        thumbLarge = in.readString();
        thumbSmall = in.readString();
    }

    public static final Parcelable.Creator<ProductImageRefs> CREATOR
            = new Parcelable.Creator<ProductImageRefs>() {
        public ProductImageRefs createFromParcel(Parcel in) {
            return new ProductImageRefs(in);
        }

        public ProductImageRefs[] newArray(int size) {
            return new ProductImageRefs[size];
        }
    };

    private ProductImageRefs(Parcel in) {
        readFromParcel(in);
    }


    /*
     * Custom Deserializer
     * The JSON object keeps the thumbnails in a nested "thumbs" object that
     * doesn't match this object's fields directly.
     */
    public static class Deserializer implements JsonDeserializer<ProductImageRefs>
    {

        /**
         * full must be present in every case; when thumbs is present, both large and small must be
         * too, otherwise get returns null and getAsString throws NullPointerException. For example
         * {"full":"a.jpg"} gives (a.jpg, null, null), while
         * {"full":"a.jpg","thumbs":{"large":"b.jpg"}} throws.
         */
        public ProductImageRefs deserialize(
                JsonElement je, Type type, JsonDeserializationContext ctx)
        throws JsonParseException
        {
            JsonObject jo = je.getAsJsonObject();

            JsonObject jo_thumb = null;
            if(jo.has("thumbs")) {
                // A thumbs value that is not an object, such as JSON null, makes getAsJsonObject
                // throw IllegalStateException.
                jo_thumb = jo.get("thumbs").getAsJsonObject();
            }

            return (jo_thumb != null) ?
            new ProductImageRefs(
                    jo.get("full").getAsString(),
                    jo_thumb.get("large").getAsString(),
                    jo_thumb.get("small").getAsString()
            ) : new ProductImageRefs(
                    jo.get("full").getAsString(),
                    null,
                    null
            );
        }
    }

}
