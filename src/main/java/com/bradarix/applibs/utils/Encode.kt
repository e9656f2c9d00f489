package com.bradarix.applibs.utils

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * HMAC-SHA256 of text with the secret, as lowercase hex.
 */
fun sha256_HMAC(secret: String, text: String): String {
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
    return toHex(mac.doFinal(text.toByteArray(Charsets.UTF_8)))
}

/**
 * MD5 of text, as lowercase hex.
 */
fun md5Encode(text: String): String {
    return toHex(MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8)))
}

private fun toHex(bytes: ByteArray): String {
    val sb = StringBuilder()
    for (b in bytes) sb.append(String.format("%02x", b))
    return sb.toString()
}
