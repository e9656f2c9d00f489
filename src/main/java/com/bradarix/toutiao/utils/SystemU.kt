/*
 * Adds system actions to MineFragment: emptying the app cache folder, checking for updates through
 * SystemService, opening the app's market listing, and opening the agreement and about screens.
 * The functions share no state and can be called in any order.
 */
package com.bradarix.toutiao.utils

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import cn.belmemex.toutiao.R
import com.bradarix.applibs.framework.startFragment
import com.bradarix.applibs.utils.callNetData
import com.bradarix.applibs.utils.createServices
import com.bradarix.applibs.utils.observeOnAndroidMain
import com.bradarix.applibs.utils.showToast
import com.bradarix.toutiao.dialog.hideProgress
import com.bradarix.toutiao.dialog.showProgress
import com.bradarix.toutiao.fragments.maintab.MineFragment
import com.bradarix.toutiao.fragments.maintab.user.system.SystemAboutFragment
import com.bradarix.toutiao.fragments.maintab.user.system.SystemUserAgreementFragment
import com.bradarix.toutiao.httpapis.SystemService

fun MineFragment.clearSystemCache() {
    // Only the entries inside cacheDir are removed, not the folder itself; if listFiles returns
    // null, nothing is deleted. Delete results are ignored, so the toast shows even if a delete
    // fails.
    context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    showToast(R.string.mine_fun_clear_ok_toast)
}

fun MineFragment.checkSystemUpdate() {
    // Progress is shown before the request and hidden after results reach the main thread. Errors
    // are logged and shown as a toast when a message can be built.
    createServices(SystemService::class.java).showProgress(this).callNetData { it.checkUpdate() }.observeOnAndroidMain().hideProgress(this).subscribe(
            {
                showCheckUpdate(this, it);
            },
            {
                handleRxRetrofitError1(it)
            }
    )
}

fun MineFragment.goAppStoreScore() {
    try {
        // The market scheme plus the package name targets this app's own store listing.
        val uri = Uri.parse("market://details?id=" + context.packageName)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // NEW_TASK opens the store in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    } catch (e: Exception) {
        // If no app handles the market URI, startActivity throws and a short toast is shown
        // instead.
        Toast.makeText(context, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show()
    }
}

fun MineFragment.goUserAgreement() {
    startFragment(SystemUserAgreementFragment::class.java)
}

fun MineFragment.goSystemAbout() {
    startFragment(SystemAboutFragment::class.java)
}
