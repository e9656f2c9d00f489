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
class AppFirstStartFragment : AppBaseFragment() {

    private var onAppFirstEnd: OnAppFirstEnd? = null

    interface OnAppFirstEnd {
        fun onAppFirstEnd()
    }

    fun setOnAppFirstEnd(onAppFirstEnd: OnAppFirstEnd) {
        this.onAppFirstEnd = onAppFirstEnd
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return TextView(context).apply {
            setText(R.string.app_frist_start_enter)
            gravity = Gravity.CENTER
            setOnClickListener { onAppFirstEnd?.onAppFirstEnd() }
        }
    }
}
