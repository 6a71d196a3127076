package com.cysavio.meat.model;

import java.util.List;

/**
 * A section of a page, holding its rows of widgets.
 */
public class Section {

    private List<Rows> rows;

    public List<Rows> getRows() {return rows;}
    public void setRows(List<Rows> rows) {this.rows = rows;}

}
