package com.bradarix.toutiao.fragments.maintab.user.setting

import com.bradarix.applibs.framework.AppBaseFragment

/**
 * The Alipay account page; SettingFragment keeps its row hidden.
 */
class SettingAccountZFBFragment : AppBaseFragment()
