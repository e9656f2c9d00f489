/*
 * Case-sensitive prefix matcher for OWVSOUL_forPrefix that matches URLs starting with a prefix.
 */
package com.bradarix.toutiao.utils

abstract class OWVSOUL_startsWith(vararg prefix: String) : OWVSOUL_forPrefix(*prefix) {
    override fun check(url: String, prefix: String): Boolean {
        return url.startsWith(prefix)
    }
}
