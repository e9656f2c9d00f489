package com.bradarix.toutiao.utils

/**
 * The answer of AuthTask.authV2: its resultStatus, and the fields of its result text
 * (key=value pairs joined by &). With removeBrackets the values lose the quotes around them.
 */
class AuthResult(rawResult: Map<String, String>, removeBrackets: Boolean) {

    val resultStatus: String = rawResult["resultStatus"] ?: ""
    val resultCode: String
    val authCode: String
    val alipayOpenId: String

    init {
        val fields = mutableMapOf<String, String>()
        for (pair in (rawResult["result"] ?: "").split("&")) {
            val i = pair.indexOf("=")
            if (i > 0) {
                val value = pair.substring(i + 1)
                fields[pair.substring(0, i)] = if (removeBrackets) value.removeSurrounding("\"") else value
            }
        }
        resultCode = fields["result_code"] ?: ""
        authCode = fields["auth_code"] ?: ""
        alipayOpenId = fields["alipay_open_id"] ?: ""
    }
}
