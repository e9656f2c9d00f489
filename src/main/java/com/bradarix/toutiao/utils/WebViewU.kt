/*
 * Keeps per-URL counts in a weakly keyed map, and gives a WebView default settings plus one
 * CustomWebViewClient per view, cached so that later lookups return the same client.
 * setDefSettings installs the client before fetching it, so the default URL handlers go onto the
 * instance the view uses.
 */
package com.bradarix.toutiao.utils

import android.os.Build
import android.support.v4.view.ViewGroupCompat
import android.text.TextUtils
import android.webkit.WebSettings
import android.webkit.WebView

import java.util.ArrayList
import java.util.WeakHashMap

/**
 * Keys are held weakly, so an entry can be dropped once nothing else references its key string,
 * and the count then restarts at 0.
 */
private val cacheUrls = WeakHashMap<String, Int>()

fun getUrlCount(url: String): Int {
    val count = cacheUrls.get(url)
    if(count == null) {
        cacheUrls.put(url, 0)
        return 0
    }
    return count
}

/**
 * Saves the count of the URL being left, then reads the new one. For example, ("b", "a", 3) stores
 * a→3 and returns b's count, inserting 0 if b has none. A null or empty oldUrl skips the save.
 */
fun getAndPutUrlCount(url: String, oldUrl: String?, oldCount: Int) : Int {
    if( !TextUtils.isEmpty(oldUrl) )
        putUrlCount(oldUrl!!, oldCount)
    val count = cacheUrls.get(url)
    if(count == null) {
        cacheUrls.put(url, 0)
        return 0
    }
    return count
}

fun putUrlCount(url: String, count: Int) {
    cacheUrls.put(url, count)
}

fun WebView.setDefSettings() {
    settings.javaScriptEnabled = true
    settings.useWideViewPort = true
    settings.domStorageEnabled = true
    settings.loadWithOverviewMode = true
    if (Build.VERSION.SDK_INT >= 16) {
        settings.setAllowFileAccessFromFileURLs(false)
    }
    if (Build.VERSION.SDK_INT >= 21) {
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
    }
    scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY
    if (Build.VERSION.SDK_INT >= 19) {
    }
    webChromeClient = CustomWebChromeClient()
    setCustomWebViewClient(CustomWebViewClient())
    getCustomWebViewClient().addDefOWVSOULS()
    ViewGroupCompat.setTransitionGroup(this, true)
}

val wcCache = WeakHashMap<WebView, CustomWebViewClient>()

/**
 * Creates and installs a client only when none is cached for this view. A client assigned directly
 * to webViewClient is not cached and would be replaced here.
 */
fun WebView.getCustomWebViewClient(): CustomWebViewClient{
    var client = wcCache.get(this)
    if( client == null ) {
        client = CustomWebViewClient()
        this.webViewClient = client
        wcCache.put(this, client)
    }
    return client
}

fun WebView.setCustomWebViewClient(value: CustomWebViewClient) {
    wcCache.put(this, value)
    this.webViewClient = value
}

fun createOWVSOUL_Def(): Array<OnWebViewShouldOverrideUrlLoading> {
    val owvsouls = ArrayList<OnWebViewShouldOverrideUrlLoading>()
    owvsouls.add(OWVSOUL_Tel())
    owvsouls.add(OWVSOUL_apk())
    return owvsouls.toTypedArray()
}

var oldCalculateIncome = 0
