/*
 * Hands .apk urls to an external app through an ACTION_VIEW intent instead of loading them in the
 * WebView.
 */
package com.bradarix.toutiao.utils

import android.content.Intent
import android.net.Uri
import android.webkit.WebView

class OWVSOUL_apk : OWVSOUL_endsWith_IgnoreCase(".apk") {
    override fun checkedTrue(webView: WebView, url: String, prefix: String) {
        //外部应用中打开
        webView.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
