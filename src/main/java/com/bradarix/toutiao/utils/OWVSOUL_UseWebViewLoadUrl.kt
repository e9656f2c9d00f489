/*
 * Loads every url in the same WebView and always returns true, claiming every navigation it is
 * asked about.
 */
package com.bradarix.toutiao.utils

import android.webkit.WebView

class OWVSOUL_UseWebViewLoadUrl : OnWebViewShouldOverrideUrlLoading {
    override fun onShouldOverrideUrlLoading(webView: WebView, url: String) = let {
        webView.loadUrl(url)
        true
    }

}
