/*
 * Mutable holder for the account that is signed in: the name and password as entered, the group
 * that sets its rights, and the session id returned for it; nothing here checks or clears them.
 */
package com.dravitia.model;

/**
 * The logged-in user, held by DraviTiaApp. Its sessionId is the HTTP session of every later call.
 */
public class User {

    private String name;
    /**
     * 1 is the super admin, 2 an admin, any other value a normal user.
     */
    private int group;
    /**
     * Stays null until setSessionId is called.
     */
    private String sessionId;
    /**
     * Plain text; callers hash it with StringUtil.md5 before sending it.
     */
    private String password;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

}
