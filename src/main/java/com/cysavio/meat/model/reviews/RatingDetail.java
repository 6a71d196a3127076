package com.cysavio.meat.model.reviews;

/**
 * One rating filled by Gson, e.g. {"title":"Taste","value":4.5,"min":1,"max":5}. The value may
 * be fractional; min and max bound the scale.
 */
public class RatingDetail {

    private String title;
    private float value;
    private int min;
    private int max;

    public String getTitle() {return title;}

    public float getValue() {return value;}

    public int getMin() {return min;}

    public int getMax() {return max;}

}
