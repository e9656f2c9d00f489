/*
 * Sets up application-wide services in one pass. It stores the app for applicationRetrofit, starts
 * file logging, and starts the crash handler with a callback built with a null argument. It then
 * registers OnlyOneFragmentActivity as the default single-fragment host and runs initOther.
 * Finally it enables UMConfigure logging and initializes it for phone devices.
 */
package com.bradarix.toutiao.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle

import com.bradarix.applibs.utils.applicationRetrofit
import com.bradarix.framework.appcrash.AppCrashRestartHandler
import com.bradarix.framework.appcrash.OnAppCrashLog2FileCallBack
import com.bradarix.framework.log.Log2File
import com.bradarix.toutiao.framework.OnlyOneFragmentActivity
import com.umeng.commonsdk.UMConfigure

fun initApplication(app: Application) {
    applicationRetrofit = app
    Log2File.init(app)
    AppCrashRestartHandler.getInstance().init(app)
            .setOnAppCrashCallBack(OnAppCrashLog2FileCallBack(null))

    com.bradarix.applibs.framework.OnlyOneFragmentActivity.regDefOnlyFragmentActivity(OnlyOneFragmentActivity::class.java)

    initOther(app)

    UMConfigure.setLogEnabled(true)
    UMConfigure.init(app, UMConfigure.DEVICE_TYPE_PHONE, "UMENG_APPKEY_PLACEHOLDER")

    // Every override below is empty, so registering these callbacks changes no activity behaviour.
    app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
        override fun onActivityPaused(activity: Activity?) {

        }

        override fun onActivityResumed(activity: Activity?) {

        }

        override fun onActivityStarted(activity: Activity?) {

        }

        override fun onActivityDestroyed(activity: Activity?) {
        }

        override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {}

        override fun onActivityStopped(activity: Activity?) {
        }

        override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
        }

    })
}
