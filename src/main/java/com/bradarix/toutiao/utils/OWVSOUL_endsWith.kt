/*
 * Matches when the url ends with the given suffix, compared case-sensitively.
 */
package com.bradarix.toutiao.utils

abstract class OWVSOUL_endsWith(vararg prefix: String) : OWVSOUL_forPrefix(*prefix) {

    override fun check(url: String, prefix: String): Boolean = url.endsWith(prefix)

}
