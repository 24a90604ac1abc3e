/*
 * A plain holder of one category row. Its classifyId is what the brand and model queries filter by
 * once a category is picked.
 */
package com.dravitia.model;

/**
 * An infrared device category (infrared_classify); icon is an image file name.
 */
public class InfraredClassify {

    private int classifyId;
    private String classifyName;
    private int deviceType;
    /**
     * Stored as a file name string, not as a resource id.
     */
    private String icon;

    public int getClassifyId() {
        return classifyId;
    }

    public void setClassifyId(int classifyId) {
        this.classifyId = classifyId;
    }

    public String getClassifyName() {
        return classifyName;
    }

    public void setClassifyName(String classifyName) {
        this.classifyName = classifyName;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

}
