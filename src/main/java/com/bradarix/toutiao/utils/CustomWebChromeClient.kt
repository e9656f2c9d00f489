/*
 * Replaces the WebView's JavaScript alert and confirm dialogs with AlertDialogs. Back and outside
 * touches cannot close these dialogs, so only a button settles the page's JsResult. Both handlers
 * return true, which tells the WebView the dialog is handled here.
 */
package com.bradarix.toutiao.utils

import android.app.AlertDialog
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView

open class CustomWebChromeClient : WebChromeClient() {

    override fun onJsAlert(
        view: WebView?, url: String?, message: String?, result: JsResult?
    ): Boolean {

        val context = view!!.context
        try {
            val builder = AlertDialog.Builder(context)

            builder.setTitle("温馨提示")
            builder.setMessage(message)
            builder.setPositiveButton(android.R.string.ok) { dialog, which -> result!!.confirm() }
            builder.setCancelable(false)
            builder.create()
            builder.show()

        } catch (e: Exception) {
            // If building or showing the dialog fails, the result is cancelled so the script stops
            // waiting.
            result?.cancel()
        }

        return true
    }

    override fun onJsConfirm(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {

        val context = view!!.context
        try {
            val builder = AlertDialog.Builder(context)

            builder.setTitle("请选择")
            builder.setMessage(message)
            builder.setPositiveButton(android.R.string.ok) { dialog, which -> result?.confirm() }

            // Cancel sits on the neutral button. Either button settles the confirm as true or
            // false.
            builder.setNeutralButton(android.R.string.cancel) { dialog, which -> result?.cancel() }

            builder.setCancelable(false)
            builder.create()
            builder.show()
        } catch (e: Exception) {
            result?.cancel()
        }

        return true
    }


}
