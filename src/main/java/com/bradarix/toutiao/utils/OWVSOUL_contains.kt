/*
 * Matches when the url contains the given string, compared case-sensitively.
 */
package com.bradarix.toutiao.utils

abstract class OWVSOUL_contains(vararg prefix: String) : OWVSOUL_forPrefix(*prefix) {
    override fun check(url: String, prefix: String): Boolean = url.contains(prefix)
}
