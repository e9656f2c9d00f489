/*
 * Declares one string constant, exposed to Java through class AppBaseActivityKt.
 */
@file:JvmName("AppBaseActivityKt")

package com.bradarix.applibs.framework

const val EXTRA_KEY_ON_ENTERS_SHOW_MSG = "_EXTRA_KEY_ON_ENTERS_SHOW_MSG";
