/*
 * Shows the news tab as a WebView that loads a start page passed through addSystemParamsAndSign.
 * Every link the page tries to open goes through a callback registered on the custom client.
 * Category listings are reloaded in place with the signed URL, and other links open
 * NewsDetailsFragment with the raw URL. Back presses walk the WebView history before falling
 * through to the base fragment.
 */
package com.bradarix.toutiao.fragments.maintab

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.RelativeLayout

import cn.belmemex.toutiao.R

import com.bradarix.applibs.framework.startFragment
import com.bradarix.applibs.utils.addSystemParamsAndSign
import com.bradarix.applibs.utils.getUrlHost
import com.bradarix.applibs.utils.getUrlParams
import com.bradarix.applibs.utils.setAB
import com.bradarix.toutiao.fragments.MainTabBaseFragment
import com.bradarix.toutiao.fragments.maintab.news.NewsDetailsFragment
import com.bradarix.toutiao.utils.OnWebViewShouldOverrideUrlLoading
import com.bradarix.toutiao.utils.getCustomWebViewClient
import com.bradarix.toutiao.utils.setDefSettings

class Index_Fragment : MainTabBaseFragment() {
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_index_, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbarContent = requireView().findViewById<RelativeLayout>(R.id.toolbar_content)
        (toolbarContent.parent as ViewGroup).removeView(toolbarContent)
        val toolbar: Toolbar = requireView().findViewById(R.id.toolbar)
        toolbar.addView(toolbarContent)
        setAB(toolbar)

        //处理webview
        requireView().findViewById<WebView>(R.id.webView).setDefSettings()
        // Returning true from this callback tells the client the URL was handled, so the WebView
        // does not load the original link itself.
        requireView().findViewById<WebView>(R.id.webView).getCustomWebViewClient().setFinalLastWebViewShouldOverrideUrlLoading(object : OnWebViewShouldOverrideUrlLoading{
            override fun onShouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
                Log.d("Url",url)
                val uriParams=getUrlParams(url)
                // Only URLs whose getUrlHost result has this prefix are candidates for in-place
                // loading; anything else goes straight to the details screen.
                if(getUrlHost(url).startsWith("http://news.example/")){
                    val urlc=addSystemParamsAndSign(url)
                    if(url.startsWith("http://news.example/news/cat")){
                        webView.loadUrl(urlc)
                    }else if(uriParams.containsKey("category")&&!uriParams.containsKey("newsid")){
                        webView.loadUrl(urlc)
                    }else{
                        // The details fragment receives the original url, not urlc, so any added
                        // parameters are left for that screen to handle.
                        startFragment(NewsDetailsFragment::class.java){
                            putString("url",url)
                        }
                    }
                }else{
                    startFragment(NewsDetailsFragment::class.java){
                        putString("url",url)
                    }
                }
                return true
            }
        })
        // The start page is built the same way as reloaded links, so every page loaded here into
        // this WebView passes through addSystemParamsAndSign.
        val url=addSystemParamsAndSign("http://news.example?hide_top_title=true")
        Log.d("URL",url)
        requireView().findViewById<WebView>(R.id.webView).loadUrl(url)

    }

    /**
     * Consumes the back press only while the WebView has history to return to. Once it is at its
     * first page, the call is delegated to the base class.
     */
    override fun onBackPressedRunOnlyOneFragmentActivity(): Boolean {
        val wv:WebView?=requireView().findViewById(R.id.webView)
        if(wv!=null&&wv.canGoBack()) {
            wv.goBack()
            return true
        }
        return super.onBackPressedRunOnlyOneFragmentActivity()
    }
}
