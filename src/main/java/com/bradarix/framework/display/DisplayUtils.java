/*
 * Divides pixels by screen density and adds 0.5 before truncating, so 3 px at density 2.0 gives 2.
 */
package com.bradarix.framework.display;

import android.content.Context;

public class DisplayUtils {

    /**
     * Pixels to density-independent pixels, rounded.
     */
    public static int px2dip(Context context, int pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
}
