/*
 * Declares a mutable, app-wide map from integer task type to a text label.
 */
package com.bradarix.toutiao.utils

val taskTypes: MutableMap<Int, String> = mutableMapOf<Int, String>()
