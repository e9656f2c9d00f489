/*
 * Opens the phone dialer for tel: urls instead of letting the WebView load them.
 */
package com.bradarix.toutiao.utils

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.widget.Toast

import cn.belmemex.toutiao.R

/**
 * 打开拨号界面
 */
class OWVSOUL_Tel : OWVSOUL_startsWith_IgnoreCase("tel:") {
    override fun checkedTrue(webView: WebView, url: String, prefix: String) {
        // For example, "tel:12345" splits into ["tel", "12345"]; anything after a second colon is
        // dropped, and an empty number does nothing.
        val strAry = url.split(":")
        if (strAry.size > 1 && !strAry[1].isEmpty()) {
            val callTo = strAry[1]
            val callToUri = Uri.parse("tel:$callTo")
            val intent = Intent(Intent.ACTION_DIAL, callToUri)
            try {
                webView.context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(webView.context, R.string.txt_no_dial_app, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
