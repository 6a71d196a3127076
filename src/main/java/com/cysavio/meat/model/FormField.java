package com.cysavio.meat.model;

/**
 * One field of a Form: its id (the request parameter name), its current value and whether the
 * page marks it required.
 */
public class FormField {

    private String id;
    private String value;
    private boolean required;

    public String getId() {return id;}
    public void setId(String id) {this.id = id;}

    public String getValue() {return value;}
    public void setValue(String value) {this.value = value;}

    public boolean isRequired() {return required;}
    public void setRequired(boolean required) {this.required = required;}

}
