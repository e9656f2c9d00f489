/*
 * Wraps Android SharedPreferences in Context extensions that open files in private mode, plus
 * typed helpers bound to the one file named by DEF_SP. Each getter returns the caller's default
 * when the key is absent. Each put helper opens its own editor, writes one key and applies it
 * through the support library's EditorCompat, so the matching getter sees the value at once.
 */
package com.bradarix.applibs.utils

import android.content.Context
import android.content.SharedPreferences
import android.support.v4.content.SharedPreferencesCompat

private const val DEF_SP = "_main_config_def"

/**
 * A one-argument call resolves to this extension because Context's own method also needs a mode;
 * MODE_PRIVATE restricts the file to this app.
 */
fun Context.getSharedPreferences(spName: String): SharedPreferences {
    return getSharedPreferences(spName, Context.MODE_PRIVATE)
}

fun Context.getSharedPreferencesMainDef(): SharedPreferences {
    return getSharedPreferences(DEF_SP)
}

/**
 * If the key holds a value of another type, SharedPreferences throws ClassCastException instead of
 * returning defValue, and the other typed getters behave the same way.
 */
fun Context.getSharedPreferencesMainDef_String(key: String, defValue: String?): String? {
    return getSharedPreferences(DEF_SP).getString(key, defValue)
}

fun Context.getSharedPreferencesMainDef_Boolean(key: String, defValue: Boolean): Boolean {
    return getSharedPreferences(DEF_SP).getBoolean(key, defValue)
}

fun Context.getSharedPreferencesMainDef_Float(key: String, defValue: Float): Float {
    return getSharedPreferences(DEF_SP).getFloat(key, defValue)
}

fun Context.getSharedPreferencesMainDef_Int(key: String, defValue: Int): Int {
    return getSharedPreferences(DEF_SP).getInt(key, defValue)
}

fun Context.getSharedPreferencesMainDef_Long(key: String, defValue: Long): Long {
    return getSharedPreferences(DEF_SP).getLong(key, defValue)
}

fun Context.getSharedPreferencesMainDef_putString(key: String, value: String?) {
    val editor = getSharedPreferencesMainDef().edit()
    editor.putString(key, value)
    // apply updates the in-memory copy at once and writes to disk in the background, so the call
    // does not wait and reports no write failure.
    SharedPreferencesCompat.EditorCompat.getInstance().apply(editor)
}

fun Context.getSharedPreferencesMainDef_putBoolean(key: String, value: Boolean) {
    val editor = getSharedPreferencesMainDef().edit()
    editor.putBoolean(key, value)
    SharedPreferencesCompat.EditorCompat.getInstance().apply(editor)
}

fun Context.getSharedPreferencesMainDef_putFloat(key: String, value: Float) {
    val editor = getSharedPreferencesMainDef().edit()
    editor.putFloat(key, value)
    SharedPreferencesCompat.EditorCompat.getInstance().apply(editor)
}

fun Context.getSharedPreferencesMainDef_putInt(key: String, value: Int) {
    val editor = getSharedPreferencesMainDef().edit()
    editor.putInt(key, value)
    SharedPreferencesCompat.EditorCompat.getInstance().apply(editor)
}

fun Context.getSharedPreferencesMainDef_putLong(key: String, value: Long) {
    val editor = getSharedPreferencesMainDef().edit()
    editor.putLong(key, value)
    SharedPreferencesCompat.EditorCompat.getInstance().apply(editor)
}
