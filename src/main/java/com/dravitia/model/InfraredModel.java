/*
 * A plain holder of one model row. It carries its category and brand both as ids and as names, so
 * a list can show category, brand and model without further lookups.
 */
package com.dravitia.model;

/**
 * An infrared remote model (infrared_model); isUser 1 marks a model the user has added.
 */
public class InfraredModel {

    private int modelId;
    private String modelName;
    private int classifyId;
    /**
     * InfraredModelUserActivity joins classifyName, brandName and modelName for each row of its
     * list.
     */
    private String classifyName;
    private int brandId;
    private String brandName;
    /**
     * Stored as an int; nothing in this class interprets it.
     */
    private int region;
    /**
     * Holds the flag as an int. The add screen writes 1 to the database through updateIsUserModel,
     * not through this setter.
     */
    private int isUser;
    private int deviceType;

    public int getModelId() {
        return modelId;
    }

    public void setModelId(int modelId) {
        this.modelId = modelId;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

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

    public int getBrandId() {
        return brandId;
    }

    public void setBrandId(int brandId) {
        this.brandId = brandId;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public int getRegion() {
        return region;
    }

    public void setRegion(int region) {
        this.region = region;
    }

    public void setIsUser(int isUser) {
        this.isUser = isUser;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

}
