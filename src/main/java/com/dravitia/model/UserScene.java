/*
 * Mutable holder for one user-made scene; items is kept as the very list passed to setItems, so a
 * change made through getItems shows in the scene too, and a null list stays null.
 */
package com.dravitia.model;

import java.util.List;

/**
 * A scene the user made: its actions run in the order of items.
 */
public class UserScene {

    private int id;
    private String name;
    private long icon;
    private List<UserSceneAction> items;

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

    public long getIcon() {
        return icon;
    }

    public void setIcon(long icon) {
        this.icon = icon;
    }

    public List<UserSceneAction> getItems() {
        return items;
    }

    public void setItems(List<UserSceneAction> items) {
        this.items = items;
    }

}
