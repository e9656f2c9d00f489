/*
 * Shows the portal's QA page in the inherited WebView layout under the task_can_make_money_title
 * title, calling showPB before loading the signed URL.
 */
package com.bradarix.toutiao.fragments.maintab.task

import android.os.Bundle
import android.view.View
import cn.belmemex.toutiao.R
import com.bradarix.applibs.utils.addSystemParamsAndSign
import com.bradarix.toutiao.fragments.webview.WebViewFragment
import com.bradarix.toutiao.utils.CustomWebView

/**
 * 可赚金币
 *
 */
class CanMakeMoneyFragment:WebViewFragment(){
    override fun getTitleResOnRunOnlyOneFragmentActivity(): Int {
        return R.string.task_can_make_money_title
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showPB()
        requireView().findViewById<CustomWebView>(R.id.webView).loadUrl(addSystemParamsAndSign("http://portal.example/views/app/qa/index.html"))
    }
}
