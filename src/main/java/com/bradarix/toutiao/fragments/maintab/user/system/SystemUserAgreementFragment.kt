/*
 * Reuses WebViewFragment's layout and web view setup, and sets the agreement string as the title.
 * It then loads a fixed agreement page after passing the URL through addSystemParamsAndSign.
 */
package com.bradarix.toutiao.fragments.maintab.user.system

import android.os.Bundle
import android.view.View

import cn.belmemex.toutiao.R

import com.bradarix.applibs.utils.addSystemParamsAndSign
import com.bradarix.toutiao.fragments.webview.WebViewFragment
import com.bradarix.toutiao.utils.CustomWebView

class SystemUserAgreementFragment : WebViewFragment() {

    override fun getTitleResOnRunOnlyOneFragmentActivity(): Int {
        return R.string.agreement_title
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This must follow super.onViewCreated so the default web view settings are applied before
        // loading.
        getView()!!.findViewById<CustomWebView>(R.id.webView)
            .loadUrl(addSystemParamsAndSign("http://newsapp.example/views/yuexinwen/xuke.html"))
    }

}
