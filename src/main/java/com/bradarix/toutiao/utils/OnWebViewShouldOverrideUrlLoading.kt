/*
 * Callback contract for deciding whether a WebView URL load is intercepted; implementations must
 * be Serializable.
 */
package com.bradarix.toutiao.utils

import android.webkit.WebView
import java.io.Serializable

interface OnWebViewShouldOverrideUrlLoading : Serializable {
    //true表示拦截链接 false表示不拦截
    fun onShouldOverrideUrlLoading(webView: WebView, url: String): Boolean
}
