package com.bravara.model.cms;

/**
 * The part every CMS instance has: when it is shown. Both dates are strings in the form
 * "EEE, dd MMM yyyy HH:mm:ss Z", e.g. "Wed, 01 Jan 2014 00:00:00 -0800", which CmsManager parses.
 */
public class MCmsInstance {

    private String startDate;

    private String endDate;

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }
}
