/*
 * Holds one page form (id, submission method, target action and its fields) and carries it through
 * a Parcel. writeToParcel and readFromParcel must follow the same order: three strings, a field
 * count, then for each field its id, value and a 1/0 required flag. CREATOR rebuilds a Form
 * through the private Parcel constructor, and getFieldsMap gives lookup by id over the live field
 * list.
 */
package com.cysavio.meat.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A form of a page: submitting it sends its fields with the given method to the action url.
 */
public class Form implements Parcelable
{

    private String id;
    private String method;
    private String action;
    private List<FormField> fields;

    public Form() {}

    public String getId() {return id;}
    public void setId(String id) {this.id = id;}

    public String getMethod() {return method;}
    public void setMethod(String method) {this.method = method;}

    public String getAction() {return action;}
    public void setAction(String action) {this.action = action;}

    public List<FormField> getFields() {return fields;}
    public void setFields(List<FormField> fields) {this.fields = fields;}

    /**
     * The fields keyed by id, built on each call; the FormField objects are the form's own.
     */
    public Map<String, FormField> getFieldsMap() {
        Map<String, FormField> map = new HashMap<String, FormField>();
        if (fields != null) {
            for (FormField ff : fields) {
                // With duplicate ids the later field wins, so the map can hold fewer entries than
                // the list; a null id becomes the null key.
                map.put(ff.getId(), ff);
            }
        }
        return map;
    }


    /*
     * Implement Parcelable
     */


    @Override
    public int describeContents() {return 0;}

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A null field list is written as count -1 so it comes back null.
        out.writeString(id);
        out.writeString(method);
        out.writeString(action);
        out.writeInt(fields == null ? -1 : fields.size());
        if (fields != null) {
            for (FormField ff : fields) {
                out.writeString(ff.getId());
                out.writeString(ff.getValue());
                // Required travels as an int, 1 for true and 0 for false, and is read back by
                // comparing with 1.
                out.writeInt(ff.isRequired() ? 1 : 0);
            }
        }
    }

    /**
     * Must read exactly what writeToParcel wrote, in the same order; a mismatch shifts every later
     * read.
     */
    public void readFromParcel(Parcel in) {
        id = in.readString();
        method = in.readString();
        action = in.readString();
        int count = in.readInt();
        // Cleared first so that a reused Form keeps no fields from an earlier read when the parcel
        // holds -1.
        fields = null;
        if (count >= 0) {
            fields = new ArrayList<FormField>(count);
            for (int i = 0; i < count; i++) {
                FormField ff = new FormField();
                ff.setId(in.readString());
                ff.setValue(in.readString());
                ff.setRequired(in.readInt() == 1);
                fields.add(ff);
            }
        }
    }

    public static final Parcelable.Creator<Form> CREATOR
            = new Parcelable.Creator<Form>() {
        public Form createFromParcel(Parcel in) {
            return new Form(in);
        }

        public Form[] newArray(int size) {
            return new Form[size];
        }
    };

    private Form(Parcel in) {
        readFromParcel(in);
    }

}
