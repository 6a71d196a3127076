package com.bravara.model.cms;

import java.util.List;

/**
 * One slot of a CMS group: its template name and its instances. Gson fills the instances as plain
 * MCmsInstance; CmsManager replaces them with the template's class.
 */
public class MCmsItem {

    private String template;

    private List<MCmsInstance> instances;

    public String getTemplate() {
        return template;
    }

    public List<MCmsInstance> getInstances() {
        return instances;
    }
}
