/*
 * Decides which fragment the main activity shows at launch: a one-time first-run fragment until
 * onFirstStartEnd records it as done, otherwise a splash fragment once per process, otherwise the
 * main fragment directly. The caller runs onMainCreate when the activity is created and later
 * calls onSplashEnd or onFirstStartEnd. Each of these removes the intro fragment, reveals main and
 * runs onStartMain. The top-level isFirstStart flag is shared by all instances and is cleared once
 * the intro ends.
 */
package com.bradarix.applibs.utils

import android.content.Context
import android.os.Bundle
import android.support.annotation.IdRes
import android.support.v4.app.Fragment
import android.support.v4.content.SharedPreferencesCompat
import android.support.v7.app.AppCompatActivity

/**
 * Lives as long as the process, so an activity created fresh again in the same process skips the
 * splash.
 */
var isFirstStart = true

internal class MainStart(private val mainAct: AppCompatActivity
                         , @IdRes private val contentRes: Int
                         , private val main: Fragment
                         , private val splashStart: Fragment
                         , private val appFirstStart: Fragment
                         , private val onStartMain: () -> Unit
                         , private val autoShowActionBar: Boolean = false) {

    private val sp = mainAct.getSharedPreferences("_main_config_a", Context.MODE_PRIVATE)

    private val TAG_MAIN = "_main"
    private val TAG_SPLASH = "_splash"
    private val TAG_APP_FIRST = "_appFirst"

    fun onMainCreate(savedInstanceState: Bundle?) {
        var isStartMain = true
        val ft = mainAct.supportFragmentManager.beginTransaction()

        // Example: on first install this reads true, so main is added hidden under appFirstStart
        // and onStartMain waits for onFirstStartEnd. A later launch in a new process reads false
        // while isFirstStart is still true, so the splash shows instead.
        val isAppFirst = sp.getBoolean("_isFirst", true)
        if (isAppFirst) {
            isStartMain = false
        }

        if (isFirstStart) {
            isStartMain = false
        }

        if (savedInstanceState == null) {
            ft.add(contentRes, main, TAG_MAIN)

            if (autoShowActionBar) {
                if (isAppFirst) {
                    mainAct.supportActionBar?.hide()
                } else {
                    if (isFirstStart) {
                        mainAct.supportActionBar?.hide()
                    } else {
                        mainAct.supportActionBar?.show()
                    }
                }
            }

            if (isAppFirst) {
                ft.hide(main)
                        .add(contentRes, appFirstStart, TAG_APP_FIRST)
                        .show(appFirstStart)
            } else {
                if (isFirstStart) {
                    ft.hide(main)
                            .add(contentRes, splashStart, TAG_SPLASH)
                            .show(splashStart)
                }
            }
        } else {
            // On restore the fragment manager recreates the fragments itself. If the process was
            // restarted, the flag is cleared here and onStartMain runs at once, unless the
            // first-run flag is still set.
            if (isFirstStart) {
                isFirstStart = false
                isStartMain = !isAppFirst
            }
        }

        if (isStartMain) {
            onStartMain()
        }

        ft.commitAllowingStateLoss()
    }

    fun onSplashEnd() {
        isFirstStart = false
        mainAct.supportFragmentManager.beginTransaction()
                .remove(splashStart)
                .show(main)
                .commitAllowingStateLoss()

        if (autoShowActionBar) {
            mainAct.supportActionBar?.show()
        }

        onStartMain()
    }

    fun onFirstStartEnd() {
        val editor = sp.edit()
        editor.putBoolean("_isFirst", false)
        SharedPreferencesCompat.EditorCompat.getInstance().apply(editor)
        isFirstStart = false
        mainAct.supportFragmentManager.beginTransaction()
                .remove(appFirstStart)
                .show(main)
                .commitAllowingStateLoss()

        if (autoShowActionBar) {
            mainAct.supportActionBar?.show()
        }

        onStartMain()
    }
}
