/*
 * Carries the outcome of one DAO call as a plain mutable holder: code tells the caller whether to
 * read object or show message, and nothing here checks that the three fields agree.
 */
package com.dravitia.model;

/**
 * A DAO result. code 0 means failure, 1 success, any other value the server's error id;
 * message is the text to show and object the result on success.
 */
public class Response<T> {

    private int code;
    private String message;
    private T object;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getObject() {
        return object;
    }

    public void setObject(T object) {
        this.object = object;
    }

}
