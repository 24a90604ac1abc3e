/*
 * Reads and writes one boolean flag in the default shared preferences and reads manifest meta-data
 * by key; setBind writes with commit, so the flag is on disk when it returns.
 */
package com.dravitia.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class BaiduUtils {

    /**
     * Default preference that holds whether this install is bound to Baidu push.
     */
    private static final String BIND_FLAG = "baidu_bind_flag";

    public static boolean hasBind(Context context) {
        // Before any setBind the flag reads as false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(BIND_FLAG, false);
    }

    public static void setBind(Context context, boolean flag) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(BIND_FLAG, flag).commit();
    }

    /**
     * The value of the application's meta-data named key in the manifest, or null when it has none.
     */
    public static String getMetaValue(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // getString also returns null when the key is absent or its value is not a string, for
            // example a number written unquoted in the manifest.
            return metaData == null ? null : metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
