/*
 * Application subclass that installs MultiDex when the base context attaches, before onCreate
 * runs, then passes itself to initApplication for app-wide setup.
 */
package com.bradarix.toutiao

import android.app.Application
import android.content.Context
import android.support.multidex.MultiDex

import com.bradarix.toutiao.utils.initApplication

/**
 * 应用入口
 */
class AppApplication : Application() {


    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // MultiDex兼容
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        initApplication(this)
    }


}
