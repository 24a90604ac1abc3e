/*
 * Adapts the platform receiver to a callback. onReceive forwards each intent as it is, without
 * checking its action, so the filter given at registration decides what arrives.
 */
package com.dravitia.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Local receiver of com.dravitia.action.sceneAdd, sent after a scene is saved: it hands each
 * broadcast to its listener, so the scene page can rebuild.
 */
public class AddSceneBradcastReceiver extends BroadcastReceiver {

    public interface AddSceneBradcastListener {
        void filterBradcastEvent(Intent intent);
    }

    /**
     * Set once in the constructor; every broadcast goes to it.
     */
    private final AddSceneBradcastListener listener;

    public AddSceneBradcastReceiver(AddSceneBradcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.filterBradcastEvent(intent);
    }
}
