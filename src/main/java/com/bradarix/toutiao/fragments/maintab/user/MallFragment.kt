/*
 * Shows the shop page in the inherited CustomWebView and adds a menu with two entries. One entry
 * opens MallWithdrawalsZFBFragment. The other only shows a fixed "not supported yet" toast.
 */
package com.bradarix.toutiao.fragments.maintab.user

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import cn.belmemex.toutiao.R
import com.bradarix.applibs.framework.startFragment
import com.bradarix.applibs.utils.showToast
import com.bradarix.toutiao.fragments.maintab.user.mall.MallWithdrawalsZFBFragment
import com.bradarix.toutiao.fragments.webview.WebViewFragment
import com.bradarix.toutiao.utils.CustomWebView

class MallFragment : WebViewFragment() {
    override fun getTitleResOnRunOnlyOneFragmentActivity(): Int = R.string.mall

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showPB()
        getView()!!.findViewById<CustomWebView>(R.id.webView).loadUrl("http://app.example/api/shop")
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_mall_n, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        item?.apply {
            when (itemId) {
                R.id.menu_mall_zfb -> {
                    startFragment(MallWithdrawalsZFBFragment::class.java)
                }
                // Nothing happens beyond the toast, and the item stays in the menu.
                R.id.menu_mall_vx->{
                    this@MallFragment.showToast("暂不支持")
                }
            }

        }
        // The method returns whatever the superclass returns, for the two handled items as well.
        return super.onOptionsItemSelected(item)
    }
}
