package com.bradarix.applibs.framework

/**
 * Bundle keys for values a submit fragment hands back through getResults.
 */
const val EXTRA_RESULT_KEY_1 = "__EXTRA_RESULT_KEY_1"
const val EXTRA_RESULT_KEY_2 = "__EXTRA_RESULT_KEY_2"
const val EXTRA_RESULT_KEY_3 = "__EXTRA_RESULT_KEY_3"
const val EXTRA_RESULT_KEY_4 = "__EXTRA_RESULT_KEY_4"
const val EXTRA_RESULT_KEY_5 = "__EXTRA_RESULT_KEY_5"
