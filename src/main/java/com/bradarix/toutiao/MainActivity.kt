/*
 * Runs the startup sequence for the main screen. On a fresh launch it first requests whichever of
 * READ_PHONE_STATE and WRITE_EXTERNAL_STORAGE is missing, and the permission result moves on
 * whether or not it was granted. Next it shows the agreement fragment unless a stored flag says
 * the current agreement version was accepted. Declining closes the activity, while accepting
 * stores the flag and calls showContent. showContent builds the main, splash and first-start
 * fragments and hands them to MainStart, which receives their end events. A restored activity
 * skips the permission and agreement steps and goes straight to showContent.
 */
package com.bradarix.toutiao

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.widget.FrameLayout

import cn.belmemex.toutiao.R

import com.bradarix.applibs.framework.AppBaseActivity
import com.bradarix.applibs.utils.MainStart
import com.bradarix.applibs.utils.checkPermission
import com.bradarix.applibs.utils.getSharedPreferencesMainDef_Boolean
import com.bradarix.applibs.utils.getSharedPreferencesMainDef_putBoolean
import com.bradarix.toutiao.fragments.MainFragment
import com.bradarix.toutiao.fragments.init.AppAgreementFragment
import com.bradarix.toutiao.fragments.init.AppFirstStartFragment
import com.bradarix.toutiao.fragments.init.SplashFragment
import com.umeng.analytics.MobclickAgent

class MainActivity : AppBaseActivity() {

    // <editor-fold desc="权限问题">
    private fun checkShowRequestPermissionsLoading(): Boolean {
        // True when at least one of the two permissions is missing, which makes onCreate request
        // permissions instead of going straight to the agreement step.
        return !this.checkPermission(Manifest.permission.READ_PHONE_STATE) ||
                !this.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun requestPermissionsLoading() {
        // Only the missing permissions are added, so the dialog never asks again for one already
        // granted.
        val permissions = ArrayList<String>()
        if (!this.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
            permissions.add(Manifest.permission.READ_PHONE_STATE)
        }
        if (!this.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)/*
                权限说明:
                1.手机识别码
                2.读取/写入sd卡
             */
        }
        if (permissions.size > 0) {
            // Request code 1 is the value onRequestPermissionsResult checks before continuing the
            // startup flow.
            ActivityCompat.requestPermissions(this, permissions.toTypedArray(), 1)
        }
    }

    private fun requestPermissionsLoadingCallBack() {
        // Clears the content container so the agreement or startup fragments are added to an empty
        // container.
        findViewById<FrameLayout>(R.id.content).removeAllViews()// 移除固有
        val agreementFragment = Fragment.instantiate(this, AppAgreementFragment::class.java.name) as AppAgreementFragment
        // The key includes agreementVersion, so a new version gives a new key with no stored
        // value, and the agreement is shown again even to users who accepted an older one.
        val agreementKey = "_is_agree_app_agreement" + AppAgreementFragment.agreementVersion
        agreementFragment.onAppAgreementSelectCallback = object : AppAgreementFragment.OnAppAgreementSelectCallback {
            override fun onAgreementSelected(isAgree: Boolean) {
                if (isAgree) {
                    this@MainActivity.getSharedPreferencesMainDef_putBoolean(agreementKey, true)
                    // The agreement fragment is removed before showContent adds the startup
                    // fragments to the same container. commitAllowingStateLoss does not throw if
                    // the state has already been saved.
                    supportFragmentManager.beginTransaction()
                            .remove(agreementFragment)
                            .commitAllowingStateLoss()
                    showContent(null)
                } else {
                    this@MainActivity.finish()
                }
            }
        }
        // The default of false means a first run, or a new agreement version, shows the agreement.
        val isAgree = this.getSharedPreferencesMainDef_Boolean(agreementKey, false)
        if (!isAgree) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.content, agreementFragment)
                    .commitAllowingStateLoss()
        } else {
            showContent(null)
        }
    }


    // </editor-fold>

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme_Main)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        if (savedInstanceState == null) {// 第一次启动
            if (checkShowRequestPermissionsLoading()) {
                requestPermissionsLoading()
            } else {
                requestPermissionsLoadingCallBack()
            }
        } else {
            // 被回收后启动
            findViewById<FrameLayout>(R.id.content).removeAllViews()// 移除固有
            // A recreated activity passes its saved state to MainStart so the startup fragments
            // can be rebuilt from it.
            showContent(savedInstanceState)
        }
    }

    /**
     * Assigned only in showContent, so it stays uninitialized while permissions or the agreement
     * are still pending.
     */
    lateinit var main: MainFragment

    fun showContent(savedInstanceState: Bundle?) {
        main = Fragment.instantiate(this, MainFragment::class.java.name) as MainFragment
        val splash = Fragment.instantiate(this, SplashFragment::class.java.name) as SplashFragment
        val firstStart = Fragment.instantiate(this, AppFirstStartFragment::class.java.name) as AppFirstStartFragment
        // The splash and first-start callbacks below forward their end events to this MainStart,
        // which manages the three fragments in the content container.
        val mainStart = MainStart(this, R.id.content, main, splash, firstStart, {})
        splash.onSplashEnd = object : SplashFragment.OnSplashEnd {
            override fun onSplashEnd() {
                mainStart.onSplashEnd()
            }
        }
        firstStart.setOnAppFirstEnd(object : AppFirstStartFragment.OnAppFirstEnd {
            override fun onAppFirstEnd() {
                mainStart.onFirstStartEnd()
            }
        })
        // Called only after both callbacks are set, so MainStart never starts with unwired
        // fragments.
        mainStart.onMainCreate(savedInstanceState)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1) {
            // 即使拒绝也不影响加载
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            }
            // Follows the same path as a launch where both permissions were already granted.
            requestPermissionsLoadingCallBack()
        }
    }

    override fun onBackPressed() {
        // Back presses can arrive before showContent has run, for example on the agreement screen,
        // and reading main then would throw.
        if (this::main.isInitialized) {
            if (main.isAdded) {
                if (main.isVisible) {
                    // 如果处理了, 就不返回了
                    // 即MainFragment抢占了MainActivity的onBackPressed方法
                    if (main.onBackPressedRunOnlyOneFragmentActivity()) {
                        return
                    }
                }
            }
        }
        // 当处于非MainFragment时使用
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        /*友盟*/
        MobclickAgent.onResume(this)          //统计时长
    }

    override fun onPause() {
        super.onPause()
        /*友盟*/
        MobclickAgent.onPause(this)
    }
}
