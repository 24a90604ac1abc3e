/*
 * Plain mutable holder for one gateway scene, filled field by field through its setters; no value
 * is checked, so a negative time or a null name is kept as given.
 */
package com.dravitia.model;

/**
 * A system scene of the gateway. time is how many seconds it takes to run, 0 when unknown.
 */
public class SystemScene {

    private int id;
    private String name;
    private int time;
    private long icon;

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

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public long getIcon() {
        return icon;
    }

    public void setIcon(long icon) {
        this.icon = icon;
    }

}
