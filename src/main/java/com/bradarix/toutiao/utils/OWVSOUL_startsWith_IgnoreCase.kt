/*
 * Case-insensitive prefix matcher for OWVSOUL_forPrefix that matches when the URL starts with a
 * prefix.
 */
package com.bradarix.toutiao.utils

abstract class OWVSOUL_startsWith_IgnoreCase(vararg prefix: String) : OWVSOUL_forPrefix(*prefix) {
    override fun check(url: String, prefix: String): Boolean {
        return url.toLowerCase().startsWith(prefix.toLowerCase())
    }
}
