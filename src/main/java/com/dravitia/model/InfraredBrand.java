/*
 * A plain holder of one brand row: its id, its name, the category it belongs to through
 * classifyId, and a spell text.
 */
package com.dravitia.model;

/**
 * An infrared brand of one category (infrared_brand).
 */
public class InfraredBrand {

    private int brandId;
    private String brandName;
    /**
     * Matches InfraredClassify.classifyId; the add screen asks for brands by this id.
     */
    private int classifyId;
    private String spell;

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

    public int getClassifyId() {
        return classifyId;
    }

    public void setClassifyId(int classifyId) {
        this.classifyId = classifyId;
    }

    public void setSpell(String spell) {
        this.spell = spell;
    }

}
