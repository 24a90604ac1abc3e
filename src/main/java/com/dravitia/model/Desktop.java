/*
 * A plain holder of one favourite's fields. The meaning of address depends on type, so the two
 * must be read together.
 */
package com.dravitia.model;

/**
 * A home-page favourite. type 1 is a device, 2 a system scene and 3 a user scene, and address
 * holds that device's or scene's id.
 */
public class Desktop {

    /**
     * The favourite's own id, distinct from address.
     */
    private int id;
    private String name;
    /**
     * Values outside 1 to 3 are not rejected here.
     */
    private int type;
    private int address;
    private int action;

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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

}
