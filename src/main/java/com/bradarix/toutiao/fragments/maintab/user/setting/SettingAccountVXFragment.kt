package com.bradarix.toutiao.fragments.maintab.user.setting

import com.bradarix.applibs.framework.AppBaseFragment

/**
 * The WeChat account page; SettingFragment keeps its row hidden.
 */
class SettingAccountVXFragment : AppBaseFragment()
