package com.bradarix.toutiao.utils

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * A WebView that reports its scrolling: the listener gets the new horizontal and vertical scroll
 * positions.
 */
class CustomWebView : WebView {

    private var onScrollListener: ((scrollX: Int, scrollY: Int) -> Unit)? = null

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    fun setOnScrollListener(listener: (scrollX: Int, scrollY: Int) -> Unit) {
        onScrollListener = listener
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        onScrollListener?.invoke(l, t)
    }
}
