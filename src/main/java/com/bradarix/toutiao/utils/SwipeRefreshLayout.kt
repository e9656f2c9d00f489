/*
 * Extension that gives a SwipeRefreshLayout a four-color spinner and returns the same layout for
 * chaining.
 */
package com.bradarix.toutiao.utils

import android.graphics.Color
import android.support.v4.widget.SwipeRefreshLayout

fun SwipeRefreshLayout.applyTheme(): SwipeRefreshLayout {
    setColorSchemeColors(
            Color.BLUE,
            Color.GREEN,
            Color.YELLOW,
            Color.RED
    )
    return this
}
