/*
 * Shows a short toast from a string resource; like any Toast, it must be called on a thread with a
 * Looper.
 */
package com.dravitia.utils;

import android.content.Context;
import android.widget.Toast;

public class WarnUtils {

    /**
     * Shows the string resource resId as a short toast.
     */
    public static void toast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
