/*
 * Converts dp to an int pixel count; for example, 3 dp at density 1.5 is 4.5, which rounds to 5.
 */
package com.dravitia.utils;

import android.content.Context;

public class DisplayUtil {

    /**
     * dp to whole pixels, rounded.
     */
    public static int dip2px(Context context, float dp) {
        return Math.round(Pixels.dipToPixels(context, dp));
    }
}
