/*
 * Carries an add-to-cart Form, passes it through Parcels, and builds it from a product
 * availability JSON object through the nested Gson Deserializer. The deserializer walks online,
 * then forms, then add_to_cart, and turns that object's action and inputs into a POST Form whose
 * fields are all required.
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
import java.util.ArrayList;
import java.util.Map;

/*
 * Wraps the generic Form class with product-specific data and code
 * (the product's add-to-cart form).
 */
public class ProductForm implements Parcelable
{

    /**
     * Null when built by the no-argument constructor, which the deserializer uses when online or
     * forms is absent.
     */
    private Form form;

    public ProductForm() {}
    public ProductForm(Form f) {form = f;}

    public Form getForm() {return form;}
    public void setForm(Form f) {form = f;}


    /*
     * Implement Parcelable
     */


    @Override
    public int describeContents() {return 0;}

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(form, flags);
    }

    public void readFromParcel(Parcel in) {
        // Form's class loader is needed so the nested Form CREATOR resolves; the single parcelable
        // field keeps write and read trivially in step.
        form = in.readParcelable(Form.class.getClassLoader());
    }

    public static final Parcelable.Creator<ProductForm> CREATOR
            = new Parcelable.Creator<ProductForm>() {
        public ProductForm createFromParcel(Parcel in) {
            return new ProductForm(in);
        }

        public ProductForm[] newArray(int size) {
            return new ProductForm[size];
        }
    };

    private ProductForm(Parcel in) {
        readFromParcel(in);
    }

    public static class Deserializer implements JsonDeserializer<ProductForm>
    {

        /**
         * Absence of online or of forms is accepted and yields a ProductForm with a null form, but
         * forms without add_to_cart is rejected with JsonParseException. The Form id is always
         * addToCartForm and the method always POST, whatever the JSON says.
         */
        public ProductForm deserialize(
                JsonElement je, Type type, JsonDeserializationContext ctx)
        throws JsonParseException
        {

            ProductForm pf;

            JsonObject jo = je.getAsJsonObject();
            // root availability
            if (!jo.has("online")) {
                pf = new ProductForm();
            } else {
                // getAsJsonObject throws IllegalStateException when the value is not a JSON
                // object, for example online set to null or a string; the same holds for forms and
                // add_to_cart below.
                jo = jo.get("online").getAsJsonObject();
                if (!jo.has("forms")) {
                    pf = new ProductForm();
                } else {
                    jo = jo.get("forms").getAsJsonObject();
                    if (!jo.has("add_to_cart")) {
                        throw new JsonParseException("availability JSON object did not have availability->online->forms->add_to_cart.");
                    } else {
                        jo = jo.get("add_to_cart").getAsJsonObject();
                        Form form = new Form();
                        form.setId("addToCartForm");
                        // action and inputs are read without a has() check, so if either is
                        // missing get returns null and the chained call throws
                        // NullPointerException.
                        form.setAction(jo.get("action").getAsString());
                        form.setMethod("POST");
                        ArrayList<FormField> ff_list = new ArrayList<FormField>();
                        // Every input becomes a required field keyed by its JSON name; for example
                        // inputs {"qty":"1","id":"7"} gives two fields, qty=1 and id=7, in the
                        // object's iteration order.
                        for(Map.Entry<String, JsonElement> item : jo.get("inputs").getAsJsonObject().entrySet())
                        {
                            FormField ff = new FormField();
                            ff.setId(item.getKey());
                            ff.setRequired(true);
                            // getAsString also accepts numbers and booleans as text, but a nested
                            // object or null value throws.
                            ff.setValue(item.getValue().getAsString());
                            ff_list.add(ff);
                        }
                        form.setFields(ff_list);
                        pf = new ProductForm(form);
                    }
                }
            }

            return pf;
        }

    }

}
