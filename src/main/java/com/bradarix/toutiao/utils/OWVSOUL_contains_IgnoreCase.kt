/*
 * Matches substrings after lowercasing both the url and the pattern, so letter case is ignored.
 */
package com.bradarix.toutiao.utils

abstract class OWVSOUL_contains_IgnoreCase(vararg prefix: String) : OWVSOUL_forPrefix(*prefix) {
    override fun check(url: String, prefix: String): Boolean = url.toLowerCase().contains(prefix.toLowerCase())
}
