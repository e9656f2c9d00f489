package com.bradarix.toutiao.fragments.init

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.belmemex.toutiao.R
import com.bradarix.applibs.framework.AppBaseFragment

/**
 * Shown instead of the splash on the app's very first start; one tap on the page goes on to the
 * main screen.
 */
class AppFristStartFragment : AppBaseFragment() {

    private var onAppFristEnd: OnAppFristEnd? = null

    interface OnAppFristEnd {
        fun onAppFristEnd()
    }

    fun setOnAppFristEnd(onAppFristEnd: OnAppFristEnd) {
        this.onAppFristEnd = onAppFristEnd
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return TextView(context).apply {
            setText(R.string.app_frist_start_enter)
            gravity = Gravity.CENTER
            setOnClickListener { onAppFristEnd?.onAppFristEnd() }
        }
    }
}
