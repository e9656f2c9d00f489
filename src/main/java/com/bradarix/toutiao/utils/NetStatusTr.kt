/*
 * Turns network and API failures into user-facing strings and handles the server's login-timeout
 * code. trToMsg picks a string by exception type and hands RemoteApiException to a private
 * overload keyed by error code. checkLoginTimeOut logs out on code 30003. handleRxRetrofitError2
 * passes each error to the caller's handler first and then to checkLoginTimeOut. Every message is
 * null when the fragment has no context.
 */
package com.bradarix.toutiao.utils

import android.text.TextUtils

import cn.belmemex.toutiao.R

import com.bradarix.applibs.framework.AppBaseFragment
import com.bradarix.applibs.framework.startFragmentForResult
import com.bradarix.applibs.utils.RemoteApiException
import com.bradarix.applibs.utils.loginOut
import com.bradarix.framework.log.Log2File
import com.bradarix.toutiao.fragments.maintab.user.LoginFragment
import com.google.gson.JsonParseException

import java.io.IOException

import retrofit2.adapter.rxjava2.HttpException

fun trToMsg(fragment: AppBaseFragment, tr: Throwable): String? {
    return when (tr) {
        is JsonParseException -> fragment.context?.getString(R.string.n_s_000002)//字符串解析错误
        is HttpException -> fragment.context?.getString(R.string.n_s_000003)//网络返回错误
        is IOException -> fragment.context?.getString(R.string.n_s_000001)//网络 连接服务器异常
        is RemoteApiException -> trToMsg(fragment, tr)
        else -> {
            Log2File.w("trToMsg", tr)
            return fragment.context?.getString(R.string.n_s_000000)
        }
    }
}

fun AppBaseFragment.checkLoginTimeOut(tr: Throwable, autoLogin: Boolean = false): Boolean {
    if (tr is RemoteApiException && tr.code == 30003) {
        this.loginOut()
        if (autoLogin) {
            // 400 is the request code under which the login result comes back.
            startFragmentForResult(
                    400
                    , LoginFragment::class.java)
        }
        return true
    }
    return false
}

fun AppBaseFragment.handleRxRetrofitError2(
        tr: Throwable,
        onLoginTimeOutAutoLogin: Boolean = false,
        handler: (tr: Throwable) -> Unit = {}
) {
    this.handleRxRetrofitError(tr) {
        handler(it)
        checkLoginTimeOut(it, onLoginTimeOutAutoLogin)
    }
}

private fun trToMsg(fragment: AppBaseFragment, tr: RemoteApiException): String? {
    val code = tr.code
    val resId = fragment.context?.let {
        // getIdentifier returns 0 for a missing name; for example, code 40001 looks up the string
        // n_s_40001.
        it.resources.getIdentifier("n_s_$code", "string", it.packageName)
    }
    return if (code == 20009) {
        "${fragment.context?.getString(R.string.n_s_20009)}\n${tr.msg}"
    } else if (resId != null && resId != 0) {
        fragment.context?.getString(resId)
    } else {
        val msg = fragment.context?.getString(R.string.n_s_1_00000)
        if (!TextUtils.isEmpty(msg)) {
            // The code and detailMessage are joined with nothing between them; for example, code
            // 500 and detail ": x" insert "500: x".
            String.format(msg!!, "$code${tr.detailMessage}")
        } else {
            fragment.context?.getString(R.string.n_s_1_00000)
        }
    }
}
