/*
 * Keeps the login token in a private preferences file together with the time it was saved, and
 * caches both the token and a logged-in flag in process-wide variables. Logging in or out updates
 * the cache and the preferences, then sends a local broadcast with the new state. Every read first
 * compares the saved time with TOKEN_TIME_OUT_TIME and logs out once that span has passed. The
 * AppBaseFragment functions forward to the Context versions through the fragment's context.
 */
package com.bradarix.applibs.utils

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.content.SharedPreferencesCompat
import android.text.TextUtils

import com.bradarix.applibs.framework.AppBaseFragment

import java.util.Date

// Token lifetime in milliseconds
private const val TOKEN_TIME_OUT_TIME = 889032704

private const val CONFIG_SP = "_config_sp"
private const val CONFIG_SP_TOKEN = "_config_sp_t"
private const val CONFIG_SP_TOKEN_CREATE_TIME = "_config_sp_t_c_t"

private fun Context.getSP(): SharedPreferences {
    return getSharedPreferences(CONFIG_SP, Context.MODE_PRIVATE)
}

private fun Context.checkLoginTimeOut() {
    val nowTime = Date().time
    // With no saved time the default is the current time, so the difference is 0 and the missing
    // entry never expires.
    val createTime = getSP().getLong(CONFIG_SP_TOKEN_CREATE_TIME, nowTime)
    if (nowTime - createTime > TOKEN_TIME_OUT_TIME) {
        loginOut()
    }
}

/**
 * Once true, this stays true until loginOut resets it; isLogined reads preferences only while it
 * is false.
 */
private var isLoginedC: Boolean = false
fun Context.isLogined(): Boolean {
    checkLoginTimeOut()
    if (!isLoginedC) {
        isLoginedC = !TextUtils.isEmpty(getLoginToken())
    }
    return isLoginedC
}

private var tokenC = ""

fun Context.getLoginToken(): String {
    checkLoginTimeOut()
    return if (!TextUtils.isEmpty(tokenC)) {
        tokenC
    } else {
        tokenC = getSP().getString(CONFIG_SP_TOKEN, "")
        tokenC
    }
}

/**
 * An empty token counts as logging out. The save uses apply, so the write finishes in the
 * background while the caches already hold the new token.
 */
fun Context.logined(token: String) {
    if (TextUtils.isEmpty(token)) {
        loginOut()
    } else {
        isLoginedC = true
        tokenC = token
        val edit = getSP().edit()
        edit.putString(CONFIG_SP_TOKEN, token)
        edit.putLong(CONFIG_SP_TOKEN_CREATE_TIME, Date().time)
        SharedPreferencesCompat.EditorCompat.getInstance().apply(edit)

        val bc = Intent()
        bc.action = BROADCAST_ACTION_LOGIN_STATE_CHANGE
        bc.putExtra(EXTRA_NAME_LOGIN_STATE_CHANGE_IS_LOGIN, true)
        bc.putExtra(EXTRA_NAME_LOGIN_STATE_CHANGE_TYPE, "LOGIN")
        bc.putExtra(EXTRA_NAME_LOGIN_STATE_CHANGE_LOGIN_TOKEN, token)
        LocalBroadcastManager.getInstance(this).sendBroadcast(bc)
    }
}

fun Context.loginOut() {
    isLoginedC = false
    tokenC = ""
    // commit writes synchronously, unlike the apply used when logging in. The logout broadcast
    // carries no token extra.
    getSP().edit().remove(CONFIG_SP_TOKEN).remove(CONFIG_SP_TOKEN_CREATE_TIME).commit()

    val bc = Intent()
    bc.action = BROADCAST_ACTION_LOGIN_STATE_CHANGE
    bc.putExtra(EXTRA_NAME_LOGIN_STATE_CHANGE_IS_LOGIN, false)
    bc.putExtra(EXTRA_NAME_LOGIN_STATE_CHANGE_TYPE, "LOGOUT")
    LocalBroadcastManager.getInstance(this).sendBroadcast(bc)
}

const val BROADCAST_ACTION_LOGIN_STATE_CHANGE = "BROADCAST_ACTION_LOGIN_STATE_CHANGE"
const val EXTRA_NAME_LOGIN_STATE_CHANGE_IS_LOGIN = "EXTRA_NAME_LOGIN_STATE_CHANGE_IS_LOGIN"
const val EXTRA_NAME_LOGIN_STATE_CHANGE_TYPE = "EXTRA_NAME_LOGIN_STATE_CHANGE_TYPE"
const val EXTRA_NAME_LOGIN_STATE_CHANGE_LOGIN_TOKEN = "EXTRA_NAME_LOGIN_STATE_CHANGE_LOGIN_TOKEN"

fun AppBaseFragment.isLogined(): Boolean {
    return context?.isLogined() ?: false
}

fun AppBaseFragment.getLoginToken(): String {
    return context?.getLoginToken() ?: ""
}

fun AppBaseFragment.loginOut() {
    context.loginOut()
}

fun AppBaseFragment.convert2SecurityPwd(pwd: String): String {
    return md5Encode(pwd)
}
