/*
 * Holds a parsed page and moves it through a Parcel: scalar fields first, then the forms through
 * Form's own parceling, then the top anchors, bottom anchors and sections through the shared
 * writeRows/readRows pair. readFromParcel must consume exactly the order that writeToParcel
 * produced. Widgets cross as JSON text and are parsed back, so the restored Page holds new
 * JsonObject instances with the same content. Success has no getter but still round-trips.
 */
package com.cysavio.meat.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * A CMS page as WidgetBuilder builds it from the page JSON: title, type, an optional message,
 * its forms, top and bottom anchors and sections of widgets.
 */
public class Page implements Parcelable
{

    private String title;
    private String type;
    private String message;
    private boolean success;
    private List<Form> forms;
    private List<Rows> topAnchors;
    private List<Rows> bottomAnchors;
    private List<Section> sections;

    public Page() {}

    public String getTitle() {return title;}
    public void setTitle(String title) {this.title = title;}

    public String getType() {return type;}
    public void setType(String type) {this.type = type;}

    public String getMessage() {return message;}
    public void setMessage(String message) {this.message = message;}

    public void setSuccess(boolean success) {this.success = success;}

    public List<Form> getForms() {return forms;}
    public void setForms(List<Form> forms) {this.forms = forms;}

    public List<Rows> getTopAnchors() {return topAnchors;}
    public void setTopAnchors(List<Rows> anchors) {topAnchors = anchors;}

    public List<Rows> getBottomAnchors() {return bottomAnchors;}
    public void setBottomAnchors(List<Rows> anchors) {bottomAnchors = anchors;}

    public List<Section> getSections() {return sections;}
    public void setSections(List<Section> sections) {this.sections = sections;}


    /*
     * Implement Parcelable
     */


    @Override
    public int describeContents() {return 0;}

    /**
     * Lists are written as a count (-1 for null, so null comes back null) followed by their
     * items; each widget goes out as its JSON text.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(type);
        out.writeString(message);
        // Stored as 1 or 0; any other int read back means false.
        out.writeInt(success ? 1 : 0);
        // Delegates to Form.writeToParcel for each form; createTypedArrayList with Form.CREATOR
        // reads them back and turns the null-list marker into null.
        out.writeTypedList(forms);
        writeRows(out, topAnchors);
        writeRows(out, bottomAnchors);
        out.writeInt(sections == null ? -1 : sections.size());
        if (sections != null) {
            for (Section s : sections) {
                // Each section adds its own count-prefixed block of rows, e.g. two sections with 3
                // and 0 rows write 2, then 3 and three widget lists, then 0.
                writeRows(out, s.getRows());
            }
        }
    }

    public void readFromParcel(Parcel in) {
        title = in.readString();
        type = in.readString();
        message = in.readString();
        success = in.readInt() == 1;
        forms = in.createTypedArrayList(Form.CREATOR);
        topAnchors = readRows(in);
        bottomAnchors = readRows(in);
        int count = in.readInt();
        // Reset before reading so that a -1 count leaves sections null, even on a reused Page.
        sections = null;
        if (count >= 0) {
            sections = new ArrayList<Section>(count);
            for (int i = 0; i < count; i++) {
                Section s = new Section();
                s.setRows(readRows(in));
                sections.add(s);
            }
        }
    }

    private static void writeRows(Parcel out, List<Rows> rows) {
        out.writeInt(rows == null ? -1 : rows.size());
        if (rows != null) {
            for (Rows r : rows) {
                // A row with null widgets is written as a null string list, which
                // createStringArrayList reads back as null rather than as an empty list.
                ArrayList<String> widgets = null;
                if (r.widgets != null) {
                    widgets = new ArrayList<String>(r.widgets.size());
                    for (JsonObject widget : r.widgets) {
                        widgets.add(widget.toString());
                    }
                }
                out.writeStringList(widgets);
            }
        }
    }

    /**
     * Mirror of writeRows: a negative count means the list was null, and count 2 yields two Rows,
     * each holding its parsed widgets or null.
     */
    private static List<Rows> readRows(Parcel in) {
        int count = in.readInt();
        if (count < 0) {
            return null;
        }
        JsonParser parser = new JsonParser();
        List<Rows> rows = new ArrayList<Rows>(count);
        for (int i = 0; i < count; i++) {
            Rows r = new Rows();
            ArrayList<String> widgets = in.createStringArrayList();
            if (widgets != null) {
                r.widgets = new ArrayList<JsonObject>(widgets.size());
                for (String widget : widgets) {
                    // Each string came from JsonObject.toString, so it parses back to an object;
                    // text that is not a JSON object would make getAsJsonObject throw.
                    r.widgets.add(parser.parse(widget).getAsJsonObject());
                }
            }
            rows.add(r);
        }
        return rows;
    }

    public static final Parcelable.Creator<Page> CREATOR
            = new Parcelable.Creator<Page>() {
        public Page createFromParcel(Parcel in) {
            return new Page(in);
        }

        public Page[] newArray(int size) {
            return new Page[size];
        }
    };

    private Page(Parcel in) {
        readFromParcel(in);
    }

}
