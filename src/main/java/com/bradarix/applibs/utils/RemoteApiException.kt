/*
 * Runtime error carrying a numeric code and a message from a remote call.
 */
package com.bradarix.applibs.utils

class RemoteApiException(val code: Int, val msg: String, val detailMessage: String? = null, tr: Throwable? = null) : RuntimeException(msg, tr)
