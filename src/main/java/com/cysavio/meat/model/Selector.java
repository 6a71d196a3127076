package com.cysavio.meat.model;

import java.util.List;

/**
 * An entry of the page's "selectors" array, filled by Gson: a name and its option values. A
 * Select widget with an id such as "size_Select" shows the values of the selector "size".
 */
public class Selector {

    private String name;
    private List<String> values;

    public String getName() {return name;}

    public List<String> getValues() {return values;}

}
