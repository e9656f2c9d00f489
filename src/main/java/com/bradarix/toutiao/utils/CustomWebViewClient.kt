/*
 * Routes WebView navigation through a chain of OnWebViewShouldOverrideUrlLoading handlers.
 * shouldOverrideUrlLoading asks the registered list in insertion order and stops at the first
 * handler that returns true. If none does, it tries one optional final handler, and only then
 * falls back to WebViewClient. Handlers should be added before navigation starts, and they stay
 * for the client's lifetime.
 */
package com.bradarix.toutiao.utils

import android.webkit.WebView
import android.webkit.WebViewClient

import com.bradarix.applibs.utils.addSystemParamsAndSign

open class CustomWebViewClient : WebViewClient() {

    private val owvsouls = arrayListOf<OnWebViewShouldOverrideUrlLoading>()

    fun addWebViewShouldOverrideUrlLoading(owvsoul: OnWebViewShouldOverrideUrlLoading) {
        owvsouls.add(owvsoul)
    }

    /**
     * The parameter shadows the list field, so the field has to be reached through this.
     */
    fun addWebViewShouldOverrideUrlLoading(vararg owvsouls: OnWebViewShouldOverrideUrlLoading) {
        owvsouls.forEach {
            this.owvsouls.add(it)
        }
    }

    /**
     * Adds the defaults to the list on every call, so calling this twice registers duplicates.
     */
    fun addDefOWVSOULS() {
        setFinalLastWebViewShouldOverrideUrlLoading(OWVSOUL_UseWebViewLoadUrl())
        createOWVSOUL_Def().forEach {
            addWebViewShouldOverrideUrlLoading(it)
        }
    }

    private var finalLastWebViewShouldOverrideUrlLoading: OnWebViewShouldOverrideUrlLoading? = null

    fun setFinalLastWebViewShouldOverrideUrlLoading(finalLastWebViewShouldOverrideUrlLoading: OnWebViewShouldOverrideUrlLoading) {
        this.finalLastWebViewShouldOverrideUrlLoading = finalLastWebViewShouldOverrideUrlLoading
    }

    /**
     * Replaces any earlier final handler with one that reloads the url after passing it through
     * addSystemParamsAndSign.
     */
    fun defFinalLastWebViewShouldOverrideUrlLoading() {
        setFinalLastWebViewShouldOverrideUrlLoading(object : OnWebViewShouldOverrideUrlLoading {
            override fun onShouldOverrideUrlLoading(webView: WebView, url: String) = let {
                webView.loadUrl(addSystemParamsAndSign(url))
                true
            }
        })
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        owvsouls.forEach {
            if (it.onShouldOverrideUrlLoading(view, url))
                return true
        }
        finalLastWebViewShouldOverrideUrlLoading?.also {
            if (it.onShouldOverrideUrlLoading(view, url))
                return true
        }
        return super.shouldOverrideUrlLoading(view, url)
    }

}
