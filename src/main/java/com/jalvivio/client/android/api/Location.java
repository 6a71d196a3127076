/*
 * Describes one store location: a name and code identify it, and a nested Address and free-text
 * opening hours describe it. Latitude, longitude and distance are boxed doubles that stay null
 * when absent.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * A store location. distance is only set in answers to a nearby-locations search.
 */
public class Location implements Serializable {

    private static final long serialVersionUID = 1L;
    private String name;
    private String code;
    private Address address;
    /**
     * Kept as given; nothing here parses it into times.
     */
    private String hoursOfOperation;
    /**
     * These are boxed, so unboxing a missing coordinate, as in double lat = loc.getLatitude(),
     * throws NullPointerException; check for null first.
     */
    private Double latitude;
    private Double longitude;
    private Double distance;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Returns the nested Address itself, so edits made through it change this location.
     */
    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public String getHoursOfOperation() {
        return hoursOfOperation;
    }

    public void setHoursOfOperation(String hoursOfOperation) {
        this.hoursOfOperation = hoursOfOperation;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

}
