/*
 * Hosts a CustomWebView screen that callers open with arguments or that subclasses extend.
 * onViewCreated applies default settings and the client's URL-override behaviour, optionally
 * attaches a progress bar, then loads EXTRA_URL. That URL is signed with addSystemParamsAndSign
 * only when it targets the app's own host. Back presses move back through the web history before
 * reaching the host activity. The menu's close item finishes the parent activity outright.
 */
package com.bradarix.toutiao.fragments.webview

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar

import cn.belmemex.toutiao.R

import com.bradarix.applibs.framework.AppBaseSubmitFragment
import com.bradarix.applibs.utils.addSystemParamsAndSign
import com.bradarix.toutiao.utils.CustomWebChromeClient
import com.bradarix.toutiao.utils.CustomWebView
import com.bradarix.toutiao.utils.getCustomWebViewClient
import com.bradarix.toutiao.utils.setDefSettings

open class WebViewFragment : AppBaseSubmitFragment() {

    companion object {
        /**
         * These are argument keys; a missing EXTRA_IS_SHOW_PB reads as true and a missing
         * EXTRA_URL reads as null.
         */
        val EXTRA_IS_SHOW_PB = "EXTRA_IS_SHOW_PB"
        val EXTRA_URL = "EXTRA_URL"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is never called and the close item does not appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_webview, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getView()!!.findViewById<CustomWebView>(R.id.webView).setDefSettings()

        getView()!!.findViewById<CustomWebView>(R.id.webView)
                .getCustomWebViewClient().defFinalLastWebViewShouldOverrideUrlLoading()


        // The value is null only when there is no arguments bundle, and in that case no progress
        // bar is attached.
        val isShowPB = arguments?.getBoolean(EXTRA_IS_SHOW_PB, true)

        var url = arguments?.getString(EXTRA_URL, null)

        //显示progressBar了
        if (isShowPB != null && isShowPB) {
            showPB()
        }

        // A null or empty URL loads nothing, leaving the page to subclasses; the null check below
        // only narrows the type for the compiler.
        if (!TextUtils.isEmpty(url)) {
            if (url ==null){
                throw NullPointerException()
            }
            // URLs on any other host load exactly as given, without system parameters or
            // signature.
            if (url.startsWith("http://newsapp.example/")){
                url = addSystemParamsAndSign(url)
            }
            getView()!!.findViewById<CustomWebView>(R.id.webView).loadUrl(url)
        }
    }

    /**
     * Returns true when the web view consumed the press by going back one page. Otherwise the base
     * class decides, so the screen closes only once the web history is exhausted.
     */
    override fun onBackPressedRunOnlyOneFragmentActivity(): Boolean {
        return if (getView()!!.findViewById<CustomWebView>(R.id.webView)==null) {
            super.onBackPressedRunOnlyOneFragmentActivity()
        } else {
            if (getView()!!.findViewById<CustomWebView>(R.id.webView).canGoBack()) {
                getView()!!.findViewById<CustomWebView>(R.id.webView).goBack()
                true
            } else {
                super.onBackPressedRunOnlyOneFragmentActivity()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_web_view, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Close finishes the hosting activity immediately, whatever web history remains.
        return if (item?.itemId == R.id.menu_close) {
            tryFinishParentActRunOnlyOneFragmentActivity()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Replaces the chrome client with one that drives the pB bar, then repeats the client setup.
     * For example, progress 40 shows the bar at 40 of 100, and 100 hides it.
     */
    protected fun showPB(){
        getView()!!.findViewById<CustomWebView>(R.id.webView)
            .webChromeClient = object : CustomWebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                when {
                    // The safe calls let callbacks that arrive after the view is destroyed do
                    // nothing instead of crashing.
                    newProgress == 100 -> this@WebViewFragment.getView()?.findViewById<ProgressBar>(R.id.pB)
                        ?.visibility = View.GONE
                    else -> {
                        this@WebViewFragment.getView()?.findViewById<ProgressBar>(R.id.pB)?.max = 100
                        this@WebViewFragment.getView()?.findViewById<ProgressBar>(R.id.pB)?.progress = newProgress
                        this@WebViewFragment.getView()?.findViewById<ProgressBar>(R.id.pB)
                            ?.visibility = View.VISIBLE
                    }
                }
            }
        }



        getView()!!.findViewById<CustomWebView>(R.id.webView)
            .getCustomWebViewClient().defFinalLastWebViewShouldOverrideUrlLoading()
    }

}
