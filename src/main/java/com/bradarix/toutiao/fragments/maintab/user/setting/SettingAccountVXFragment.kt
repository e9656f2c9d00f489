/*
 * Builds its whole view in code from one string resource, with no layout, input or network call.
 */
package com.bradarix.toutiao.fragments.maintab.user.setting

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.belmemex.toutiao.R
import com.bradarix.applibs.framework.AppBaseFragment

/**
 * The WeChat account page; SettingFragment keeps its row hidden.
 */
class SettingAccountVXFragment : AppBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is created from the fragment's context, and its text is centred both ways.
        return TextView(context).apply {
            setText(R.string.setting_account_vx_title)
            gravity = Gravity.CENTER
        }
    }
}
