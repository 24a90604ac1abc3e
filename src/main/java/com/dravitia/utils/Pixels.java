/*
 * Scales dp by the display's density through TypedValue; for example, 16 dp at density 2.0 is 32.0
 * pixels, returned unrounded.
 */
package com.dravitia.utils;

import android.content.Context;
import android.util.TypedValue;

public class Pixels {

    /**
     * dp to pixels at the screen's density.
     */
    public static float dipToPixels(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
