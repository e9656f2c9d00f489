/*
 * Checks a Version for an installable update and, if there is one, shows a dialog whose update
 * button starts the download and reports the result through onSelect. The version!! calls are
 * reached only after checkNoNewVersion has returned false, which means version is non-null.
 */
package com.bradarix.toutiao.utils

import android.support.v7.app.AlertDialog
import android.text.TextUtils

import cn.belmemex.toutiao.R

import com.bradarix.applibs.framework.AppBaseFragment
import com.bradarix.applibs.utils.showToast
import com.bradarix.framework.version.VersionUtil
import com.bradarix.toutiao.entity.Version

fun showCheckUpdate(fragment: AppBaseFragment, version: Version?, onSelect: ((sw: Boolean, force: Boolean, id: Long)-> Unit)? = null) {
    if( checkNoNewVersion(version)){
        fragment.showToast(R.string.version_no_new)
    }else{

        val builder = AlertDialog.Builder(fragment.context)
            .setTitle(R.string.version_update_tip)
            .setMessage(fragment.context.getString(R.string.version_update_tip_msg, version?.newVersion, version?.note))
            .setPositiveButton(R.string.version_update_update_btn) { _, _ ->
                val id = VersionUtil.doDownLoadNewVersion(fragment.context, version!!.downloadUrl)
                onSelect?.invoke(true, version.isForceUpdate, id)
            }
        // A forced update gets no cancel button. The cancel path reports false with an id of -1.
        if (!version!!.isForceUpdate) {
            builder.setNegativeButton(R.string.version_update_cancel_btn) { _, _ -> onSelect?.invoke(false, version.isForceUpdate, -1) }
        }
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }
}

fun checkNoNewVersion(version: Version?) : Boolean {
    // Returns true when there is no Version, when its has-new flag is false, or when its download
    // URL is null or empty.
    return (version == null) || (!version.isHasNew) || TextUtils.isEmpty(version.downloadUrl)
}
