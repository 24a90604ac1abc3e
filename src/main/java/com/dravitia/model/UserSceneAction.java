/*
 * Plain holder for one scene action: five int fields (device, load, action, armed and delay), each
 * exposed by a getter and setter with no validation. Device keeps lists of these for its trigger
 * and release actions.
 */
package com.dravitia.model;

public class UserSceneAction {

    private int device;

    private int load;

    private int action;

    private int armed;

    private int delay;

    public int getDevice() {
        return device;
    }

    public void setDevice(int device) {
        this.device = device;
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

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

}
