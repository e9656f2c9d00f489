/*
 * Shows the portal's video page in a WebView and keeps all link navigation inside that WebView.
 * onViewCreated first moves the toolbar_content layout into the toolbar after setAB. It then
 * configures the WebView and installs a client with two hooks. The page-finished hook calls
 * showABC. The URL hook reloads portal links with system parameters and a signature added, and
 * loads any other link unchanged. The up arrow follows the WebView's history: showABC passes
 * canGoBack to showAB after each page load and each back step, and back presses walk that history
 * before reaching the base class.
 */
package com.bradarix.toutiao.fragments.maintab

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.RelativeLayout
import android.support.v7.widget.Toolbar
import cn.belmemex.toutiao.R
import com.bradarix.applibs.framework.AppBaseActivity
import com.bradarix.applibs.utils.addSystemParamsAndSign
import com.bradarix.applibs.utils.getUrlHost
import com.bradarix.applibs.utils.getUrlParams
import com.bradarix.applibs.utils.setAB
import com.bradarix.toutiao.fragments.MainTabBaseFragment
import com.bradarix.toutiao.utils.CustomWebViewClient
import com.bradarix.toutiao.utils.OnWebViewShouldOverrideUrlLoading
import com.bradarix.toutiao.utils.getCustomWebViewClient
import com.bradarix.toutiao.utils.setCustomWebViewClient
import com.bradarix.toutiao.utils.setDefSettings

class    VideosFragment:MainTabBaseFragment(){
    override fun onCreateView(
            inflater: LayoutInflater?,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? =layoutInflater.inflate(R.layout.fragment_videos,container,false)

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //欺骗设置AB把自己放到toolbar中
        val toolBarContent =requireView().findViewById<RelativeLayout>(R.id.toolbar_content)
        (toolBarContent.parent as ViewGroup).removeView(toolBarContent)
        this.setAB(requireView().findViewById<Toolbar>(R.id.toolbar), false)
        requireView().findViewById<Toolbar>(R.id.toolbar).addView(toolBarContent)
        (requireView().findViewById<WebView>(R.id.webView)).setDefSettings()
        (requireView().findViewById<WebView>(R.id.webView)).setCustomWebViewClient(object : CustomWebViewClient(){
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Skipped once the fragment's view is gone, because showABC reads it through
                // requireView.
                if (this@VideosFragment.view != null)
                    showABC()
            }
        })
        (requireView().findViewById<WebView>(R.id.webView)).getCustomWebViewClient().setFinalLastWebViewShouldOverrideUrlLoading(object : OnWebViewShouldOverrideUrlLoading{
            override fun onShouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
                Log.d("Url",url)
                //处理url中的参数
                val params = getUrlParams(url)
                val host = getUrlHost(url)
                // Only hosts starting with the portal prefix get addSystemParamsAndSign, and each
                // of the three branches loads that signed URL.
                if (host.startsWith("http://portal.example/")) {//站内链接
                    val urlc = addSystemParamsAndSign(url)
                    if (url.startsWith("http://portal.example/news/cat")) {//如果是新闻列表
                        webView.loadUrl(urlc)
                    } else if (params.containsKey("category") && !params.containsKey("newsid")) {//如果是直接进入的分类
                        webView.loadUrl(urlc)
                    } else {//普通新闻或者主动跳入的分类
                        webView.loadUrl(urlc)
                    }
                } else {
                    // Links to other hosts are loaded exactly as given, without added parameters
                    // or signature.
                    webView.loadUrl(url)
                }
                // Returns true for every URL, because each branch has already called loadUrl
                // itself.
                return true
            }
        })
        var url="http://portal.example/video"
        // The start page is signed the same way as in-portal links before it is loaded.
        url= addSystemParamsAndSign(url)
        Log.d("URL",url)
        requireView().findViewById<WebView>(R.id.webView).loadUrl(url)
    }

    override fun onBackPressedRunOnlyOneFragmentActivity(): Boolean {
        // If the WebView has history, the back press steps back in it, refreshes the up arrow and
        // returns true to consume the event; otherwise the base class handles it.
        return if (requireView().findViewById<WebView>(R.id.webView) == null)
            super.onBackPressedRunOnlyOneFragmentActivity()
        else if (requireView().findViewById<WebView>(R.id.webView).canGoBack()) {
            requireView().findViewById<WebView>(R.id.webView).goBack()
            showABC()
            true
        } else
            super.onBackPressedRunOnlyOneFragmentActivity()
    }

    /**
     * On the first loaded page canGoBack is false, so the up arrow is hidden; after following one
     * link it is true and the arrow is shown.
     */
    fun showABC() {
        //显示AB
        if (requireView().findViewById<WebView>(R.id.webView) != null)
            showAB(requireView().findViewById<WebView>(R.id.webView).canGoBack())
    }

    fun showAB(isShow: Boolean) {
        // Does nothing when the fragment is detached, when the host is not an AppBaseActivity, or
        // when it has no support action bar.
        if (activity != null && activity is AppBaseActivity)
            (activity as AppBaseActivity).supportActionBar?.setDisplayHomeAsUpEnabled(isShow)
    }
}
