package com.cysavio.meat.model;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * A group of widgets of a page, each the widget's JSON object (its "type" picks the builder).
 */
public class Rows {

    public List<JsonObject> widgets;

    public void setWidgets(List<JsonObject> widgets) {this.widgets = widgets;}

}
