/*
 * Gives each main tab a controller through which it can ask its host to switch tabs, by index or
 * by one of the named shortcuts.
 */
package com.bradarix.toutiao.fragments

import com.bradarix.applibs.framework.AppBaseFragment

abstract class MainTabBaseFragment : AppBaseFragment() {

    /**
     * Set only by regController, so reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var controller: MainTabController
        private set

    interface MainTabController {
        fun goTabIndex(index: Int)     //0.首页 1.视频  2.任务 3.我的

        fun goIndex() {
            goTabIndex(0)
        }

        fun goVideo() {
            goTabIndex(1)
        }

        fun goTask() {
            goTabIndex(2)
        }

        fun goMine() {
            goTabIndex(3)
        }
    }

    fun regController(controller: MainTabController) {
        this.controller = controller
    }
}
