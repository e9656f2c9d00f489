/*
 * Shows the order page by calling showPB and then loading a fixed URL into the inherited
 * CustomWebView. The title comes from mall_order, and everything else comes from WebViewFragment.
 */
package com.bradarix.toutiao.fragments.maintab.user

import android.os.Bundle
import android.view.View
import cn.belmemex.toutiao.R
import com.bradarix.toutiao.fragments.webview.WebViewFragment
import com.bradarix.toutiao.utils.CustomWebView

class OrderFragment : WebViewFragment() {
    override fun getTitleResOnRunOnlyOneFragmentActivity(): Int = R.string.mall_order

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showPB()
        getView()!!.findViewById<CustomWebView>(R.id.webView).loadUrl("http://app.example/api/myOrder")
    }
}
