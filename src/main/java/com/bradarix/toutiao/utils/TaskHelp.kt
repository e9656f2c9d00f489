/*
 * Sends the user from a task to a screen chosen by task.goType. The decade of the code (10s, 20s,
 * 30s, 40s) picks a group. A few exact codes open a specific fragment through startFragment, and
 * every other code in that decade falls back to one controller call for the group.
 */
package com.bradarix.toutiao.utils

import com.bradarix.applibs.framework.startFragment
import com.bradarix.toutiao.entity.task.Task
import com.bradarix.toutiao.fragments.maintab.TaskFragment
import com.bradarix.toutiao.fragments.maintab.user.InviteFragment
import com.bradarix.toutiao.fragments.maintab.user.SettingFragment
import com.bradarix.toutiao.fragments.webview.WebViewFragment

fun TaskFragment.goTask(task: Task) {
    // A goType below 10 or above 49 matches no branch, so the call does nothing.
    when (task.goType) {
        in 10..19 -> when (task.goType) {
            10 -> controller.goIndex()
            else -> controller.goIndex()
        }
        in 20..29 -> when (task.goType) {
            20 -> controller.goVideo()
            else -> controller.goVideo()
        }
        in 30..39 -> when (task.goType) {
            30 -> startFragment(InviteFragment::class.java)
            // A null option or url is passed on as a null EXTRA_URL.
            31 -> startFragment(WebViewFragment::class.java) { putString(WebViewFragment.EXTRA_URL, task.option?.url) }
            else -> controller.goTask()
        }
        in 40..49 -> when (task.goType) {
            40 -> startFragment(SettingFragment::class.java)
            41 -> startFragment(SettingFragment::class.java)
            42 -> startFragment(SettingFragment::class.java)
            43 -> startFragment(SettingFragment::class.java)
            else -> controller.goMine()
        }
    }
}
