/*
 * Builds the share popup from layout_pop_share_list and maps its rows to fixed indices for
 * onSelect. Each row click reports its index and then dismisses the popup through PopWindowUtils,
 * and the cancel text calls onCancel before dismissing. A null activity does nothing, and the
 * popup is shown only after every handler is attached.
 */
package com.bradarix.toutiao.utils

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.belmemex.toutiao.R
import com.bradarix.framework.popwindows.PopWindowUtils
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView

/**
 * 创建分享弹窗
 */
fun createSharePop(activity: Activity?, onSelect: (position: Int) -> Unit, onCancel: () -> Unit = {}) {
    activity?.let {
        val shareView = LayoutInflater.from(activity).inflate(R.layout.layout_pop_share_list, null)

        val shareToVX = shareView.findViewById<ViewGroup>(R.id.shareToVX)
        val shareToPYQ = shareView.findViewById<ViewGroup>(R.id.shareToPYQ)
        val shareToQQ = shareView.findViewById<ViewGroup>(R.id.shareToQQ)
        // The QQ row is hidden, so users cannot pick index 2, although its click handler is still
        // set up below.
        shareToQQ.visibility = View.GONE
        val shareToSystem = shareView.findViewById<ViewGroup>(R.id.shareToSystem)

        RxView.clicks(shareToVX).map(VoidToUnit).subscribe {
            // Index order is shareToVX 0, shareToPYQ 1, shareToQQ 2 and shareToSystem 3; callers
            // rely on these numbers.
            onSelect.invoke(0)
            // The selection callback runs before the popup is dismissed.
            PopWindowUtils.dismissPopupWindow(activity)
        }

        RxView.clicks(shareToPYQ).map(VoidToUnit).subscribe {
            onSelect.invoke(1)
            PopWindowUtils.dismissPopupWindow(activity)
        }

        RxView.clicks(shareToQQ).map(VoidToUnit).subscribe {
            onSelect.invoke(2)
            PopWindowUtils.dismissPopupWindow(activity)
        }

        RxView.clicks(shareToSystem).map(VoidToUnit).subscribe {
            onSelect.invoke(3)
            PopWindowUtils.dismissPopupWindow(activity)
        }

        val shareCancel = shareView.findViewById<TextView>(R.id.tv_cancel)
        RxView.clicks(shareCancel).map(VoidToUnit).subscribe {
            onCancel.invoke()
            PopWindowUtils.dismissPopupWindow(activity)
        }

        PopWindowUtils.initPopupWindow(true, shareView, activity)
    }
}
