/*
 * Case-insensitive prefix matcher for OWVSOUL_forPrefix that matches when the URL ends with a
 * prefix.
 */
package com.bradarix.toutiao.utils

abstract class OWVSOUL_endsWith_IgnoreCase(vararg prefix: String) : OWVSOUL_forPrefix(*prefix) {
    override fun check(url: String, prefix: String): Boolean {
        return url.toLowerCase().endsWith(prefix.toLowerCase())
    }
}
