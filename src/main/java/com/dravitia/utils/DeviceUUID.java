/*
 * Creates a random UUID on first use and returns the stored one ever after; the method locks on
 * the class, so two first calls cannot each write a different id.
 */
package com.dravitia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public class DeviceUUID {

    /**
     * One id for this install: made on the first call and kept in the default preference "uuid",
     * which the cloud URLs and MainAct read too.
     */
    public static synchronized String getMyUUID(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String uuid = preferences.getString("uuid", "");
        if (StringUtil.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            // commit writes to disk before returning, so the id is saved before any caller sees
            // it.
            preferences.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }
}
