/*
 * Keeps a static list of the app's activities, guarded by the class lock, that finishAll, clearAll
 * and appIsRunning walk; isAppOnForeground instead asks the system for the running processes. An
 * activity stays in the list until clearAll or finishAll removes it.
 */
package com.dravitia.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open activities of the app, each added in its onCreate, so they can all be closed at once.
 */
public class ActivityUtils {

    private static final List<Activity> activities = new ArrayList<Activity>();

    public static synchronized void addAct(Activity activity) {
        // Activity does not override equals, so contains compares identity and adding the same
        // activity twice keeps one entry.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    /**
     * Finishes every activity kept here and empties the list.
     */
    public static synchronized void finishAll() {
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Cleared after the loop, not inside it, since removing while iterating would throw
        // ConcurrentModificationException.
        activities.clear();
    }

    /**
     * Drops the activities that have finished, so the list holds only the open ones. MainAct calls
     * this on every resume; the activities still open stay, so finishAll can close them.
     */
    public static synchronized void clearAll() {
        // Walks from the end, so removing index i does not shift the entries still to be checked.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).isFinishing()) {
                activities.remove(i);
            }
        }
    }

    /**
     * True while one of the app's activities is open, in front or behind.
     */
    public static synchronized boolean appIsRunning(Context context) {
        // context is not read; the answer comes only from the kept list.
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True while the app's process is the one in front of the user.
     */
    public static boolean isAppOnForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only a process named exactly as the package counts, so a separate process of the app
            // named with a suffix after a colon is not matched.
            if (packageName.equals(process.processName)
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
