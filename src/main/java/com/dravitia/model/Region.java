/*
 * A plain id-and-name pair. Other classes refer to a region by its id, so the name can change
 * without touching them.
 */
package com.dravitia.model;

/**
 * A region (area) of the system settings. Device.region holds its id.
 */
public class Region {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
