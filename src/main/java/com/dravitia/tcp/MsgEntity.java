/*
 * Pairs outgoing bytes with the Handler to answer; both are final and set once in the constructor,
 * and the array is kept as given, not copied.
 */
package com.dravitia.tcp;

import android.os.Handler;

/**
 * One message queued on NioSocketClient: the bytes to write and the handler told the result.
 */
public class MsgEntity {

    private final byte[] bytes;
    private final Handler handler;

    public MsgEntity(byte[] bytes, Handler handler) {
        this.bytes = bytes;
        this.handler = handler;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public Handler getHandler() {
        return handler;
    }
}
