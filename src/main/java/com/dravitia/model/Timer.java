/*
 * Describes one scheduled gateway action as a mutable bean: type decides what address names, hour
 * and minute give the time of day, weekday the days, and enabled whether it fires. No setter
 * checks a range, so nothing here keeps hour within 0–23 or minute within 0–59.
 */
package com.dravitia.model;

/**
 * A gateway timer. type 1 addresses a device, 2 a system scene and 3 a user scene by id.
 * -1 in load, action and armed means "not set"; weekday is a 7-bit mask, bit 64 Sunday down to
 * bit 1 Saturday.
 */
public class Timer {

    private int id;
    private String name;
    private int type;
    private int address;
    /**
     * Since -1 marks an unset value, a real load, action or armed value of -1 cannot be told apart
     * from "not set".
     */
    private int load;
    private int action;
    private int armed;
    private int hour;
    private int minute;
    /**
     * Mask example: Monday to Friday is 32 + 16 + 8 + 4 + 2 = 62, every day is 127, and 0 selects
     * no day at all.
     */
    private int weekday;
    private boolean enabled;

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

    public int getLoad() {
        return load;
    }

    public void setLoad(int load) {
        this.load = load;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getArmed() {
        return armed;
    }

    public void setArmed(int armed) {
        this.armed = armed;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getWeekday() {
        return weekday;
    }

    public void setWeekday(int weekday) {
        this.weekday = weekday;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
