/*
 * Holds one postal address as five independent text fields. None of them is checked, formatted or
 * required, so any may be null or empty.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * A street address, as nested in a Location.
 */
public class Address implements Serializable {

    private static final long serialVersionUID = 1L;
    private String street;
    private String city;
    private String stateProvince;
    /**
     * Kept as text, so codes with leading zeros or letters survive as given; for example, 02134
     * stays 02134 rather than becoming 2134.
     */
    private String postalCode;
    /**
     * Free text; nothing here fixes whether it holds a country name or a code.
     */
    private String country;

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStateProvince() {
        return stateProvince;
    }

    public void setStateProvince(String stateProvince) {
        this.stateProvince = stateProvince;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

}
